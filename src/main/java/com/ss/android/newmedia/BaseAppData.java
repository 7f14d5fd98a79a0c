/*
 * Process-wide app state used through one instance that a subclass registers with setInstance;
 * inst() throws until that has run. tryInit loads settings from SharedPreferences once and then
 * runs doInit, which sets up analytics and the recurring notify alarm. As an activity lifecycle
 * hook it times how long the app's activities are resumed and shows server alerts from a pending
 * list once that active time reaches each alert's latency. It also turns app notices into alarms
 * and notifications, tells weak listeners about recommendation changes, and wraps image downloads
 * with a single retry and logging.
 */
package com.ss.android.newmedia;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import com.mobclick.android.MobclickAgent;
import com.ss.android.common.AppContext;
import com.ss.android.common.app.AbsFragmentActivity;
import com.ss.android.common.app.AppHooks;
import com.ss.android.common.applog.AppLog;
import com.ss.android.common.lib.MobClickCombiner;
import com.ss.android.common.util.IDownloadPublisher;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.TaskInfo;
import com.ss.android.common.util.WeakListenerContainer;
import com.ss.android.newmedia.data.Alert;
import com.ss.android.newmedia.data.AppNotice;
import com.ss.android.newmedia.recommend.OnRecommendChangeListener;
import com.ss.android.newmedia.thread.AlertHandler;
import com.ss.android.newmedia.thread.AlertThread;
import com.ss.android.sdk.app.SpipeData;

import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.HttpResponseException;

public class BaseAppData implements AppHooks.ActivityLifeCycleHook {

    private static final String TAG = "BaseAppData";

    /**
     * Max image size
     */
    public static final int MAX_IMAGE_SIZE = 10 * 1024 * 1024;
    /**
     * SharedPrefs for app settings
     */
    public static final String SP_APP_SETTING = "app_setting";
    /**
     * SharedPrefs keys
     */
    protected static final String KEY_CLEAR_CACHE_TIME = "clear_cache_time";
    protected static final String KEY_NOTIFY_ENABLED = "notify_enabled";
    protected static final String KEY_NOTIFY_TIME = "server_notify_time";
    protected static final String KEY_SLIDE_HINT_SHOWED = "slide_hint_showed";
    private static final String KEY_RECOMMEND = "recommend";

    /**
     * Copied into BaseImageManager.downloadDirName by doInit.
     */
    protected final String mDownloadDir;
    protected final AppContext mAppContext;
    protected final Context mContext;

    protected long mClearCacheTime = 0;
    protected boolean mNotifyEnabled = false;
    protected int mNotifyTime = 0;
    protected long mStartingTime = 0;
    protected String mLastRecommendStr = "";
    protected boolean mHasNewRecommend = false;
    private boolean mInited = false;
    protected boolean mSlideHintShowed = false;

    private SimpleDateFormat mFmt;

    protected BaseAppData(AppContext appContext, String downloadDir) {
        mAppContext = appContext;
        mContext = appContext.getContext();
        mDownloadDir = downloadDir;
        try {
            mFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        } catch (Exception e) {
        }
    }

    /**
     * Singleton
     */
    protected static BaseAppData mInstance;

    /**
     * Can be called once only: a null argument or a second call throws, so a subclass must
     * register itself before anything calls inst().
     */
    protected static void setInstance(BaseAppData base) {
        if (base == null) {
            throw new IllegalArgumentException("BaseAppData can not be null");
        }
        if (mInstance != null) {
            throw new IllegalStateException("BaseAppData already inited");
        }
        mInstance = base;
    }

    public static BaseAppData inst() {
        if (mInstance == null) {
            throw new IllegalStateException("BaseAppData not init");
        }
        return mInstance;
    }

    /**
     * Initialize member fields once
     */
    public void tryInit(Context context) {
        // loadData must come before doInit, because doInit reads mNotifyEnabled and mNotifyTime
        // filled by loadData.
        if (!mInited) {
            loadData(context);
            doInit(context);
            //设置
            mInited = true;
        }
    }

    /**
     * other Initialize
     */
    protected void doInit(Context context) {
        // A static field, so this sets the download directory for every BaseImageManager.
        BaseImageManager.downloadDirName = mDownloadDir;

        // starting time
        mStartingTime = System.currentTimeMillis();

        // schedule recurring notify
        String appName = getAppContext().getAppName();
        String versionName = getAppContext().getVersion();
        String channel = getAppContext().getChannel();
        MobClickCombiner.setAppName(appName, versionName, context);
        MobclickAgent.mUseLocationService = false;
        MobclickAgent.updateOnlineConfig(context);
        // The notify alarm is scheduled only when notifications are enabled; with the default from
        // loadData this is true on a first start.
        if (mNotifyEnabled) {
            NotifyService.init(context, appName, channel, new int[]{
                    mNotifyTime
            });
            NotifyService.scheduleAlarm(context);
        }

    }

    /**
     * 从SharedPreferences加载数据
     */
    protected void loadData(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_APP_SETTING, Context.MODE_PRIVATE);
        loadData(sp);

        // SpipeData loads its own state from the context after this class's settings are read.
        SpipeData.instance().loadData(context);
    }

    protected void loadData(SharedPreferences sp) {
        mClearCacheTime = sp.getLong(KEY_CLEAR_CACHE_TIME, mClearCacheTime);
        // A missing key yields true, so notifications are on until turned off.
        mNotifyEnabled = sp.getBoolean(KEY_NOTIFY_ENABLED, true);
        mNotifyTime = sp.getInt(KEY_NOTIFY_TIME, -1);
        mLastRecommendStr = sp.getString(KEY_RECOMMEND, "");

        // The notify time must lie in 0 to 47; the missing-key default of -1, or a stored 48, is
        // replaced by 40.
        if (mNotifyTime < 0 || mNotifyTime >= 48) {
            mNotifyTime = 40;
        }
        mSlideHintShowed = sp.getBoolean(KEY_SLIDE_HINT_SHOWED, false);
    }

    protected SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SP_APP_SETTING, Context.MODE_PRIVATE);
    }

    public void saveData(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_APP_SETTING,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor se = sp.edit();
        saveData(se);
        se.commit();

        // spipe data
        SpipeData.instance().saveData(context);
    }

    /**
     * The slide hint flag is not written here; saveSlideShowed persists it on its own.
     */
    protected void saveData(SharedPreferences.Editor se) {
        se.putLong(KEY_CLEAR_CACHE_TIME, mClearCacheTime);
        se.putBoolean(KEY_NOTIFY_ENABLED, mNotifyEnabled);
        se.putInt(KEY_NOTIFY_TIME, mNotifyTime);
        se.putString(KEY_RECOMMEND, mLastRecommendStr);
    }

    public long getStartingTime() {
        return mStartingTime;
    }

    /**
     * 获取AppContext
     */
    public AppContext getAppContext() {
        if (mAppContext == null) {
            Logger.e("AppData", "appContxt not init");
            throw new IllegalStateException("appContxt not init");
        }

        return mAppContext;
    }

    public String getTimestampOfTags() {
        return "";
    }

    //------------------- 推荐标签相关 ------------------------
    public String getLastRecommendStr() {
        return mLastRecommendStr;
    }

    public void setLastRecommendStr(String str) {
        mLastRecommendStr = str;
    }

    public void setHasNewRecommend(boolean hasNew) {
        mHasNewRecommend = hasNew;
    }

    public boolean hasNewRecommend() {
        return mHasNewRecommend;
    }

    //------------------- 通知相关接口 -------------------------

    /**
     * whether notification, alert is enabled or not
     */
    public void setNotifyEnabled(Boolean enabled) {
        mNotifyEnabled = enabled.booleanValue();
    }

    public boolean getNotifyEnabled() {
        return mNotifyEnabled;
    }

    /**
     * 服务器通知时间配置
     */
    public void setNotifyTime(int time) {
        mNotifyTime = time;
    }

    public int getNotifyTime() {
        return mNotifyTime;
    }

    /**
     * Persists the new time at once and, when notifications are enabled, reschedules the alarm
     * with it; the value is stored as given, without the 0 to 47 check loadData applies.
     */
    public void saveNotityTime(Context context, int notify_time) {
        mNotifyTime = notify_time; // set notify time

        // save to shared preferences
        SharedPreferences sp = context.getSharedPreferences(SP_APP_SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor se = sp.edit();
        se.putInt(KEY_NOTIFY_TIME, mNotifyTime);
        se.commit();

        String appName = getAppContext().getAppName();
        String channel = getAppContext().getChannel();
        if (mNotifyEnabled) {
            NotifyService.init(context, appName, channel, new int[]{
                    mNotifyTime
            });
            NotifyService.scheduleAlarm(context);
        }
    }

    //----------------------------------------------------------
    public long getClearCacheTime(Context context) {
        return mClearCacheTime;
    }

    /**
     * Only updates the field; the value reaches SharedPreferences when saveData runs.
     */
    public void saveClearCacheTime(Context context, long settingTime) {
        mClearCacheTime = settingTime;
    }

    //----------------------------------------------------------
    public boolean getSlideHintShowed() {
        return mSlideHintShowed;
    }

    public void saveSlideShowed(Context context, boolean shown) {
        mSlideHintShowed = shown;
        SharedPreferences sp = getSharedPreferences(context);
        SharedPreferences.Editor se = sp.edit();
        se.putBoolean(KEY_SLIDE_HINT_SHOWED, mSlideHintShowed);
        se.commit();
    }

    /****---------------------alert监听(支持延迟等待时长)------------------------------**/
    private static final int MAX_ALERT_COUNT = 20;
    /**
     * 24 * 60 = 1440 seconds, the most one resumed stretch can add in checkAlert.
     */
    private static final long MAX_ALERT_INTERVAL_SECONDS = 24 * 60;

    private final Handler mHandler = new Handler();
    private final List<Alert> mPendingAlerts = new ArrayList<Alert>(8);
    /**
     * Seconds of activity time summed over finished resumed stretches; compared with each alert's
     * latency.
     */
    private long mAppActiveTime = 0;
    private long mActivityResumeTime = 0;
    private WeakReference<Activity> mActivityRef;
    /**
     * Starts at 0, so the first resume always starts an alert fetch.
     */
    private long mFetchAlertTime = 0;

    private final Runnable mAlertTask = new Runnable() {

        @Override
        public void run() {
            checkAlert();
        }
    };

    /**
     * Keeps valid alerts in arrival order until n passes MAX_ALERT_COUNT, so the list stops at 21
     * entries, then sorts them by latency and replaces the pending list and any queued check. A
     * check is queued only while the last resumed activity is still reachable; otherwise the next
     * onActivityResumed does it.
     */
    public void onAppAlertReceived(boolean success, List<Alert> alerts) {
        if (!success || alerts == null || alerts.size() <= 0) {
            return;
        }

        int n = 0;
        List<Alert> validlist = new ArrayList<Alert>();
        for (Alert alert : alerts) {
            if (alert == null || !alert.isValid()) {
                continue;
            }
            validlist.add(alert);
            if (++n > MAX_ALERT_COUNT) {
                break;
            }
        }
        Logger.v(TAG, "alert count " + validlist.size());
        if (validlist.size() > 0) {
            Collections.sort(validlist, mAlertCmp);

            // 替换缓存的alert列表
            mPendingAlerts.clear();
            mHandler.removeCallbacks(mAlertTask);
            mPendingAlerts.addAll(validlist);

            if (mActivityRef != null) {
                Activity activity = mActivityRef.get();
                if (activity != null) {
                    scheduleAlert();
                }
            }
        }
    }

    /**
     * Records the activity and its resume time, queues a check for the first pending alert, and
     * starts a new AlertThread only when more than 15 minutes (900000 ms) have passed since the
     * last one.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        long now = System.currentTimeMillis();
        mActivityRef = new WeakReference<Activity>(activity);
        mActivityResumeTime = now;
        scheduleAlert();

        if (now - mFetchAlertTime > 15 * 60 * 1000) {
            mFetchAlertTime = now;
            new AlertThread(mContext, new AlertHandler()).start();
        }

        SpipeData.instance().onResume(activity);
    }

    /**
     * The queued check is cancelled first, so alerts only fire while an activity is resumed.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        // 移除alert任务，并计算当前应用的活动时长
        mHandler.removeCallbacks(mAlertTask);

        long now = System.currentTimeMillis();
        Activity curActivity = mActivityRef.get();
        // Credits 5 seconds when the paused activity is not the tracked one; for the tracked one
        // it credits whole elapsed seconds, with 2 when that rounds to 0 or less.
        long d = 5;
        if (curActivity != null && curActivity == activity) {
            d = (now - mActivityResumeTime) / 1000;
            if (d <= 0) {
                d = 2;
            }
        }
        mAppActiveTime += d;
        mActivityResumeTime = now;
        mActivityRef.clear();
    }

    /**
     * The delay is the active time still missing before the first alert's latency, at least 5000
     * ms; with latency 60 and 20 seconds already active it is 40000 ms, and with 58 seconds active
     * the 2000 ms is raised to 5000.
     */
    private void scheduleAlert() {
        if (mPendingAlerts.size() > 0) {
            Alert alert = mPendingAlerts.get(0);
            long next = alert.getLatency();
            if (next < 0) {
                next = 0;
            }
            long delay = 5000;
            if (mAppActiveTime < next) {
                delay = (next - mAppActiveTime) * 1000;
                if (delay < 5000) {
                    delay = 5000;
                }
            }
            // schedule check alert
            mHandler.postDelayed(mAlertTask, delay);
            Logger.d(TAG, "schedule alert " + mPendingAlerts.size() + " with delay " + delay);
        }
    }

    /**
     * Shows at most the first pending alert per run and does not queue another check, so later
     * alerts wait for the next scheduleAlert call. Nothing happens if no activity is tracked or an
     * AbsFragmentActivity reports itself inactive.
     */
    private void checkAlert() {
        Logger.v(TAG, "check alert " + mPendingAlerts.size());
        if (mPendingAlerts.size() <= 0) {
            return;
        }
        if (mActivityRef == null) {
            return;
        }
        Activity activity = mActivityRef.get();
        if (activity == null) {
            return;
        }

        // 保证是活跃状态
        if (activity instanceof AbsFragmentActivity)
        {
            AbsFragmentActivity fragmentActivity = (AbsFragmentActivity) activity;
            if ( !fragmentActivity.isActive()) {
                return;
            }
        }

        Alert alert = mPendingAlerts.get(0);
        long latency = alert.getLatency();

        long now = System.currentTimeMillis();
        long d = (now - mActivityResumeTime) / 1000;
        if (d <= 0) {
            d = 1; // 至少一秒
        }

        // 如果（间隔时间）超过24*60秒，按照24*60算
        if (d > MAX_ALERT_INTERVAL_SECONDS) {
            d = MAX_ALERT_INTERVAL_SECONDS;
        }
        // Adds the current stretch (at least 1 s, at most 1440 s) to the stored active time; with
        // 100 s stored and 30 s since resume, an alert with latency 120 fires.
        long past_time = mAppActiveTime + d;

        Logger.d(TAG, "app_alert check past time " + mAppActiveTime + " " + d + " " + latency);

        if (past_time >= latency) {
            // remove first
            mPendingAlerts.remove(0);
            Logger.d(TAG, "fire alert " + alert.getRuleId());
            alert.showAlert(activity);
        }
    }

    /**
     * Orders alerts by ascending latency so the soonest one is at index 0; equal latencies compare
     * as 0 and Collections.sort keeps their arrival order.
     */
    private final Comparator<Alert> mAlertCmp = new Comparator<Alert>() {

        @Override
        public int compare(Alert lhs, Alert rhs) {
            int rt = 0;
            int n1 = lhs.getLatency();
            int n2 = rhs.getLatency();
            if (n1 != n2) {
                rt = (n1 < n2) ? -1 : 1;
            }
            return rt;
        }
    };

    /***** --------------app_notice 接收相关----------------------**/
    public void onAppNoticeReceived(boolean success, List<AppNotice> notices) {
        if (!success || notices == null) {
            return;
        }
        Logger.v(TAG, "get app notice " + notices.size());

        if (notices.size() <= 0) {
            return;
        }
        // Stops quietly when the app context no longer gives a Context.
        Context context = mAppContext.getContext();
        if (context == null) {
            return;
        }

        GregorianCalendar c = new GregorianCalendar();
        int y = c.get(GregorianCalendar.YEAR);
        int m = c.get(GregorianCalendar.MONTH);
        int d = c.get(GregorianCalendar.DAY_OF_MONTH);
        // Built from today's year, month and day only, so begin is local midnight today and
        // current is now; each notice gets both times to set its alarm.
        GregorianCalendar today = new GregorianCalendar(y, m, d);
        long begin = today.getTimeInMillis();
        long current = System.currentTimeMillis();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // 设置定时Alarm
        for (AppNotice notice : notices) {
            notice.setAlarm(context, alarmManager, current, begin, mFmt);
        }
    }

    /**
     * The data string's prefix selects the path: an alarm intent is decoded and shown as a
     * notification, a notify intent is decoded and its action run, and any other or null data is
     * ignored.
     */
    void onAppNoticeIntentReceived(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        String dataStr = intent.getDataString();
        if (dataStr == null) {
            return;
        }
        if (dataStr.startsWith(AppNotice.PREFIX_ALARM)) {
            AppNotice notice = new AppNotice();
            boolean success = notice.decode(intent, true);
            if (success) {
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notice.showNotification(context, nm);
            }
        } else if (dataStr.startsWith(AppNotice.PREFIX_NOTIFY)) {
            AppNotice notice = new AppNotice();
            boolean success = notice.decode(intent, false);
            if (success) {
                notice.fireAction(context);
            }
        }
    }

    //============推荐监听===================

    protected WeakListenerContainer<OnRecommendChangeListener> mRecommendListeners = new WeakListenerContainer<OnRecommendChangeListener>();

    public void addRecommendListener(OnRecommendChangeListener listener) {
        mRecommendListeners.addListener(listener);
    }

    public void removeRecommendListener(OnRecommendChangeListener listener) {
        mRecommendListeners.removeListener(listener);
    }

    /**
     * Each live listener receives the current mHasNewRecommend value, so setHasNewRecommend should
     * be called before this.
     */
    public void notifyRecommendChangeListeners() {
        for (OnRecommendChangeListener listener : mRecommendListeners) {
            if (null != listener) {
                listener.onRecommendStatusChanged(mHasNewRecommend);
            }
        }
    }

    //--------------------------------------------

    static final String BUNDLE_ACTION_URL = "action_url";
    static final String BUNDLE_RULE_ID = "rule_id";
    static final String BUNDLE_PACKAGE = "package";
    public static final String BUNDLE_DATA = "data";

    /**
     * 封装download函数
     */
    public static boolean downloadFile(final Context context, final boolean successOrNot,
                                       final int maxSize, final String url0, final String dir, final String filename,
                                       final IDownloadPublisher<String> publisher, TaskInfo taskInfo) throws Exception {

        if (url0 == null) {
            return false;
        }
        // url may be rewritten for the second pass while url0 stays the original, both for
        // matching and for the retry log.
        String url = url0;
        // At most two attempts: the second either returns or rethrows, because any failure with j
        // > 0 is thrown.
        for (int j = 0; j < 2; j++) {
            try {
                long t1 = System.currentTimeMillis();
                boolean result = NetworkUtils.downloadFile(maxSize, url, dir, filename, publisher,
                        taskInfo);
                if (result && context != null) {
                    AppLog.onImageSuccess(context);
                    Random r = new Random();
                    // nextInt(10) returns 0 to 9, so n < 3 samples about 30 percent of successful
                    // downloads; a network type value of 0 is not recorded.
                    int n = r.nextInt(10);
                    if (n < 3) { // 抽样统计
                        int nt = NetworkUtils.getNetworkType(context).getValue();
                        if (nt != 0) {
                            AppLog.onImageSample(context, url, nt, System.currentTimeMillis() - t1);
                        }
                    }
                }
                return result;
            } catch (Exception e) {
                boolean tryAgain = false;
                // Only socket errors, socket timeouts and HTTP response errors get past this; any
                // other exception is rethrown unchanged.
                if (e instanceof SocketException) {
                    tryAgain = true;
                } else if (e instanceof SocketTimeoutException) {
                    tryAgain = true;
                } else if (e instanceof HttpResponseException) {
                    tryAgain = true;
                }
                if (!tryAgain) {
                    throw e;
                }

                // Without a Context the failure cannot be logged or the network checked, so it
                // ends as false rather than a retry.
                if (context == null) {
                    return false;
                }
                AppLog.onImageFailure(context);
                if (!NetworkUtils.isNetworkAvailable(context)) {
                    return false;
                }
                int nt = 0;
                NetworkUtils.NetworkType networkType = NetworkUtils.getNetworkType(context);
                if (networkType != null && networkType != NetworkUtils.NetworkType.NONE) {
                    nt = networkType.getValue();
                }
                AppLog.onEvent(context, "image", "fail", url, nt, 0L, true);
                // HTTP response errors are logged and then rethrown, so only socket failures get
                // the second try.
                if (j > 0 || e instanceof HttpResponseException) {
                    throw e;
                }
                Logger.d(TAG, "failed to load image: " + url + " " + e);
                // A URL matching the numbered image host pattern has the digits dropped from the
                // host for the retry, keeping the path; any other URL is retried as it is.
                Pattern ptn = Pattern.compile("^http://i[0-9]+\\.pstatp\\.com/(.+)$");
                Matcher m = ptn.matcher(url0);
                if (m.matches()) {
                    url = m.replaceFirst("http://i.pstatp.com/$1");
                    if (url0.equals(url)) {
                        throw e;
                    }
                }
                if (!url0.equals(url)) {
                    Logger.v(TAG, "retry image: " + url0 + " " + url);
                } else {
                    Logger.v(TAG, "retry image: " + url);
                }
            }
        }
        return false;
    }
}
