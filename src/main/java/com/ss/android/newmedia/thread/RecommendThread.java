/*
 * Downloads the app component list by GET for a given screen type and decodes it into Banner
 * objects for a Handler, normally a RecommendHandler. The constructor fixes the URL. run fetches
 * it and either posts WHAT_ERROR or calls parseJSon, which sends the banners and the raw reply
 * together in one bundle. getScreenType chooses the screen_type value from the device density.
 */
package com.ss.android.newmedia.thread;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import com.ss.android.common.thread.AbstractThread;
import com.ss.android.common.thread.ThreadConstants;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.ToolUtils;
import com.ss.android.newmedia.BaseAppData;
import com.ss.android.newmedia.data.Banner;

import java.util.ArrayList;

public class RecommendThread extends AbstractThread {
    private String mUrl = "";
    protected String mJsonStr;
    public static final String SCREEN_LDPI = "android_ldpi";
    public static final String SCREEN_MDPI = "android_mdpi";
    public static final String SCREEN_HDPI = "android_hdpi";
    
    public static String DISPLAY_BANNER = "banner";
    public static String DISPLAY_LIST = "list";

    /**
     * This list is handed to Banner.decode and then put into the bundle, so it holds whatever
     * decode placed in it.
     */
    ArrayList<Banner> data = new ArrayList<Banner>();

    public RecommendThread(Handler handler, String appName, String screenType) {
        super(handler);
        
        // With screenType "android_mdpi" the URL ends in ?screen_type=android_mdpi, followed by &
        // and the common parameters when those are non-null.
        mUrl = "http://i.service.example/service/3/app_components/?screen_type=" + screenType;
        String commonApiParams = ToolUtils.getCommonApiParams(BaseAppData.inst().getAppContext());
		if (commonApiParams != null) {
			mUrl += "&" + commonApiParams;
		}
    }

    @Override
    public void run() {
        super.setUrl(mUrl);
        try {
            String response = super.executeGet();
            if (!isSuccessful(response)) {
                mHandler.sendEmptyMessage(ThreadConstants.WHAT_ERROR);
            } else {
                parseJSon(response);
            }
        } catch (Exception e) {
            Logger.d("RecommendThread", "exception: " + e);
            mHandler.sendEmptyMessage(ThreadConstants.WHAT_ERROR);
        }
    }

    protected void parseJSon(String response) {
        mJsonStr = response;
        
        boolean ret = false;
        try {
            // An exception thrown by decode leaves ret false, so it is reported like a failed
            // decode, as WHAT_ERROR.
            ret = Banner.decode(response, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        if(!ret) {
            mHandler.sendEmptyMessage(ThreadConstants.WHAT_ERROR);
            return;
        } else {
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("data", data);
            bundle.putString(RecommendHandler.BUNDLE_JSON_STR, mJsonStr);
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        }

    }
    
    public static String getScreenType(Context context) {
    	// Any density other than low or medium, including higher ones, falls back to hdpi.
    	String screenType = SCREEN_HDPI;
        int density = context.getResources().getDisplayMetrics().densityDpi;
        switch (density) {
            // DENSITY_LOW is 120 dpi and DENSITY_MEDIUM is 160 dpi. A device at 160 gets
            // android_mdpi, and one at 320 falls through to android_hdpi.
            case DisplayMetrics.DENSITY_LOW:
                screenType = SCREEN_LDPI;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                screenType = SCREEN_MDPI;
                break;
        }
        
        return screenType;
    }
}
