package com.ss.android.newmedia;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.ss.android.common.AppContext;
import com.ss.android.common.app.AppHooks;
import com.ss.android.common.update.UpdateHelper;
import com.ss.android.sdk.SpipeCore;
import com.ss.android.sdk.app.SpipeData;

/**
 * The application: names the app to the libraries and, at start, sets up the app data, the
 * sdk app id, SpipeData, the hooks the screens and services call, and the update helper.
 */
public abstract class NewMediaApplication extends Application implements AppContext, AppHooks.InitHook {

    protected final String mAppName;
    protected final String mSdkAppId;
    protected final String mFeedbackKey;

    protected NewMediaApplication(String appName, String sdkAppId, String feedbackKey) {
        mAppName = appName;
        mSdkAppId = sdkAppId;
        mFeedbackKey = feedbackKey;
    }

    /**
     * Creates this app's data; called once, in onCreate.
     */
    protected abstract BaseAppData getAppData();

    @Override
    public void onCreate() {
        super.onCreate();
        // SpipeData reads the app id when it is created.
        SpipeCore.setAppId(mSdkAppId);
        SpipeData.init();

        // getAppData is called only here, and the instance is set before any hook can reach it.
        BaseAppData appData = getAppData();
        BaseAppData.setInstance(appData);
        // The app data receives the screens' lifecycle calls.
        AppHooks.setActivityLifeCycleHook(appData);
        AppHooks.setInitHook(this);

        UpdateHelper.init(this);
    }

    @Override
    public void tryInit(Context context) {
        BaseAppData.inst().tryInit(context);
    }

    @Override
    public Context getContext() {
        // The application context, which outlives any screen.
        return this;
    }

    @Override
    public String getAppName() {
        return mAppName;
    }

    @Override
    public String getVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // With null, ToolUtils leaves app_version out of the API parameters.
            return null;
        }
    }

    /**
     * The channel the app was published on, from the manifest's UMENG_CHANNEL meta-data.
     */
    @Override
    public String getChannel() {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares none. The channel is then null and left
            // out of the API parameters.
            if (info.metaData != null) {
                return info.metaData.getString("UMENG_CHANNEL");
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return null;
    }

    @Override
    public String getDeviceId_2() {
        return SpipeData.instance().getDeviceId(this);
    }

    @Override
    public String getFeedbackAppKey() {
        return mFeedbackKey;
    }
}
