/*
 * Keeps one process-wide account state for the sharing SDK: the session key, user name and id, and
 * the bind and selection state of four sharing platforms. It also builds API request URLs.
 * loadData restores the session and platform selection from shared preferences and, when a session
 * exists, starts a UserInfoThread. Its result comes back as a message on mHandler, which passes it
 * to onUserInfoRefreshed or handleUserinfoError, and those notify the account listeners.
 * mChangeId, mRefreshingId and mRefreshedId tag each request so that replies to older requests are
 * dropped. init must run before instance, and saveData writes the session and the bound, selected
 * platforms back.
 */
package com.ss.android.sdk.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.UIUtils;
import com.ss.android.common.util.WeakListenerContainer;
import com.ss.android.newmedia.AbsConstants;
import com.ss.android.newmedia.R;
import com.ss.android.sdk.SpipeCore;
import com.ss.android.sdk.SpipeItem;
import com.ss.android.sdk.data.CommentItem;
import com.ss.android.sdk.data.ItemSummary;
import com.ss.android.sdk.data.PlatformItem;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpipeData extends AbsConstants {

    private static final String PKG_NAME = "com.ss.spipe";

    /**
     * account refresh
     */
    public static final int MSG_USERINFO_OK = 1;
    public static final int MSG_USERINFO_ERROR = 2;
    /**
     * The OP_ERROR codes travel in msg.arg1 of error messages. handleUserinfoError maps no
     * connection, timeout, network error and session expiry to their own string resources, and
     * maps every other code, including unknown, to the unknown-failure string.
     */
    public static final int OP_ERROR_NO_CONNECTION = 101;
    public static final int OP_ERROR_NETWORK_TIMEOUT = 102;
    public static final int OP_ERROR_NETWORK_ERROR = 103;
    public static final int OP_ERROR_UNKNOWN = 104;
    public static final int OP_ERROR_SESSION_EXPIRE = 105;
    public static final int OP_ERROR_NAME_EXISTED = 106;
    public static final int OP_ERROR_INVALID_NAME = 107;

    /**
     * digg & bury
     */
    public static final int MSG_ACTION_OK = 5;
    public static final int MSG_ACTION_ERROR = 6;
    public static final String ACTION_DIGG = "digg";
    public static final String ACTION_BURY = "bury";
    public static final String ACTION_FAVORITE = "favorite";
    public static final String ACTION_UNFAVORITE = "unfavorite";
    public static final String ACTION_REPIN = "repin";
    public static final String ACTION_UNREPIN = "unrepin";
    public static final String ACTION_DOWNLOAD = "download";

    /**
     * post message
     */
    public static final int MSG_USERNAME_OK = 7;
    public static final int MSG_USERNAME_ERROR = 8;
    public static final int MSG_POST_OK = 9;
    public static final int MSG_POST_ERROR = 10;

    public static final int MSG_COMMENT_ACTION_OK = 11;
    public static final int MSG_COMMENT_ACTION_ERROR = 12;

    /**
     * get comments
     */
    public static final int MSG_COMMENTS_OK = 3;
    public static final int MSG_COMMENTS_ERROR = 4;

    public static final int MSG_LOGOUT_OK = 26;
    public static final int MSG_LOGOUT_ERROR_NO_CONNECTION = 27;
    public static final int MSG_LOGOUT_ERROR_NETWORK_TIMEOUT = 28;
    public static final int MSG_LOGOUT_ERROR_NETWORK_ERROR = 29;
    public static final int MSG_LOGOUT_ERROR_UNKNOWN = 30;

    public static final String KEY_PLATFORM = "platform";
    public static final String KEY_CALLBACK_URL = "callback";

    /**
     * A shared preferences file holding the session under KEY_SESSION and the comma-separated
     * selected platform names under KEY_PLATFORMS. loadData reads these keys and saveData writes
     * them.
     */
    static final String SETTING_SP = "com.ss.spipe_setting";
    static final String KEY_PLATFORMS = "platforms";
    static final String KEY_SESSION = "session";
    static final String KEY_SESSION_TIME = "session_time";

    public static final String SS_NAME = "snssdk";

    public static final String API_URL = "https://api.service-host.example";
    public static final String LOGIN_URL = API_URL + "/auth/login/";
    public static final String LOGOUT_URL = API_URL + "/auth/logout/";
    public static final String USERINFO_URL = API_URL + "/user/info/";
    public static final String USERUPDATE_URL = API_URL + "/user/update/";
    public static final String ACTION_URL = API_URL + "/data/item_action/";
    public static final String ACTION_URL2 = API_URL + "/2/data/item_action/";
    public static final String COMMENT_ACTION_URL = API_URL + "/2/data/comment_action/";

    public static final String POST_URL = API_URL + "/data/post_message/";
    public static final String POST_URL2 = API_URL + "/2/data/post_message/";
    public static final String COMMENTS_URL = API_URL + "/data/get_comments/";
    public static final String COMMENTS_URL2 = API_URL + "/2/data/get_comments/";
    public static final String SUMMARY_URL = API_URL + "/data/get_item_summary/";
    public static final String FAVORITE_URL = API_URL + "/data/get_favorites/";
    public static final String USER_LOGOUT_URL = API_URL + "/user/logout/";

    /**
     * mid and platform are URL-encoded, and callback is sent as session_key only when it is
     * non-empty. For example, mid "a b", platform "qq_weibo" and a null callback give LOGIN_URL +
     * "?mid=a%20b&platform=qq_weibo".
     */
    public static String getLoginUrl(String mid, String platform, String callback) {
        StringBuilder sb = new StringBuilder(LOGIN_URL);
        sb.append("?mid=").append(Uri.encode(mid));
        sb.append("&").append(KEY_PLATFORM).append("=").append(Uri.encode(platform));
        if (callback != null && callback.length() > 0) {
            sb.append("&session_key=").append(Uri.encode(callback));
        }

        return sb.toString();
    }

    /**
     * Same pattern as getLoginUrl but without mid. The platform is always sent, and session_key is
     * added only for a non-empty callback.
     */
    public static String getLogoutUrl(String platform, String callback) {
        StringBuilder sb = new StringBuilder(LOGOUT_URL);
        sb.append("?").append(KEY_PLATFORM).append("=").append(Uri.encode(platform));
        if (callback != null && callback.length() > 0) {
            sb.append("&session_key=").append(Uri.encode(callback));
        }

        return sb.toString();
    }

    /**
     * uuid and session are added only when non-empty, and item_type and count only when
     * non-negative, so pass -1 to leave either out. offset and min_timestamp are always sent. For
     * example, mid "m", null uuid and session, item_type -1, offset 0, limit 20 and min_timestamp
     * 0 give FAVORITE_URL + "?mid=m&offset=0&count=20&min_timestamp=0".
     */
    public static String getFavritesUrl(String mid, String uuid, String session, int item_type, int offset, int limit, long min_timestamp) {
        StringBuilder sb = new StringBuilder(FAVORITE_URL);
        sb.append("?mid=").append(Uri.encode(mid));
        if (uuid != null && uuid.length() > 0) {
            sb.append("&uuid=").append(Uri.encode(uuid));
        }

        if (session != null && session.length() > 0) {
            sb.append("&session_key=").append(Uri.encode(session));
        }
        if (item_type >= 0) {
            sb.append("&item_type=").append(item_type);
        }
        sb.append("&offset=").append(offset);
        if (limit >= 0) {
            sb.append("&count=").append(limit);
        }
        sb.append("&min_timestamp=").append(min_timestamp);

        return sb.toString();
    }

    public static final String TAG = "snssdk";

    /**
     * Each entry is an index into PLATFORM_NAMES, PLATFORM_ICONS and PLATFORM_VERBOSE, so those
     * three arrays must stay parallel. The constructor builds one PlatformItem per entry, in this
     * order.
     */
    public static final int[] PLATFORM_INDICES = {
            0, 1, 2, 3,
    };

    public static final String[] PLATFORM_NAMES = {
            "sina_weibo", "qq_weibo", "renren_sns", "kaixin_sns"
    };

    /**
     * 图标，顺序需对应
     */
    public static final int[] PLATFORM_ICONS = {
            R.drawable.ss_platform_weibo, R.drawable.ss_platform_tencent,
            R.drawable.ss_platform_renren, R.drawable.ss_platform_kaixin,
    };

    /**
     * 名字，顺序需对应
     */
    public static final int[] PLATFORM_VERBOSE = {
            R.string.ss_pname_weibo, R.string.ss_pname_tencent,
            R.string.ss_pname_renren, R.string.ss_pname_kaixin,
    };

    /**
     * Created once in the constructor and handed out directly by getPlatforms. mLogin comes from
     * the server's bind data, and mSelected comes from defaults, stored preferences and newly
     * bound platforms.
     */
    private final PlatformItem[] mPlatforms;

    private String mUserName;
    private String mDeviceId;
    private String mSession = null;

    private boolean mSessionValid = false;

    private long mUserId = 0L;

    private boolean mSelectionLoaded;

    /**
     * mChangeId is bumped on every session change. mRefreshingId is the id of the request in
     * flight, or -1 after an error, and mRefreshedId is the last id whose reply was applied. A
     * reply counts only when its id equals mChangeId, so replies from before a logout or a newer
     * refresh are ignored.
     */
    private int mChangeId = 0;
    private int mRefreshingId = 0;
    private int mRefreshedId = 0;
    /**
     * Time in milliseconds when onResume last started a refresh, used for its 25-second throttle.
     */
    private long mLastRefreshTime = 0;
    private boolean mIsGenerated;

    /**
     * The URI scheme an auth callback must carry: SS_NAME followed by the app id, built in the
     * constructor.
     */
    private String mSpipeScheme;
    private WeakListenerContainer<OnAccountRefreshListener> mListeners
            = new WeakListenerContainer<OnAccountRefreshListener>();

    private WeakListenerContainer<OnUserUpdateListener> mUpdateListeners
            = new WeakListenerContainer<OnUserUpdateListener>();

    /**
     * Held through a WeakReference, so getSpipeItem returns null once the item has been
     * garbage-collected.
     */
    protected WeakReference<SpipeItem> mSpipeItemRef;

    // ============= singleton ====================

    private static SpipeData mInstance;

    /**
     * Creates the singleton on the first call only; later calls keep the existing instance.
     */
    public static void init() {
        if (mInstance == null) {
            mInstance = new SpipeData();
        }
    }

    /**
     * Throws IllegalStateException until init has run.
     */
    public static SpipeData instance() {
        if (mInstance == null) {
            throw new IllegalStateException("SpipeData not inited");
        }
        return mInstance;
    }

    // =======================================

    protected final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Results from the worker threads arrive here. The no-argument Handler is bound to the
            // looper of the thread that created this object, so handleMsg, the state changes and
            // the listener callbacks all run on that thread, not on the worker.
            SpipeData.this.handleMsg(msg);
        }
    };

    /**
     * Looks up name, icon and label by each PLATFORM_INDICES value and marks every platform
     * selected by default; loadData may later replace these selections from preferences. The
     * callback scheme reads SpipeCore.getAppId, so the app id must be available when init runs.
     */
    private SpipeData() {
        int count = PLATFORM_INDICES.length;
        mPlatforms = new PlatformItem[PLATFORM_ICONS.length];
        for (int i = 0; i < count; ++i) {
            int index = PLATFORM_INDICES[i];
            PlatformItem platform = new PlatformItem(
                    PLATFORM_NAMES[index], PLATFORM_ICONS[index], PLATFORM_VERBOSE[index]);
            mPlatforms[i] = platform;
            platform.mSelected = true;
        }

        mSpipeScheme = SS_NAME + SpipeCore.getAppId();
    }

    /**
     * Starts a refresh only when a session exists, the latest change has been neither applied nor
     * is being fetched, and more than 25 seconds have passed since the last refresh started here.
     * For example, after a timeout with mChangeId 3, mRefreshingId is -1 and mRefreshedId is 2, so
     * the change is retried. The change id is not bumped, so the reply still matches mChangeId.
     */
    public void onResume(Context ctx) {
        if (!StringUtils.isEmpty(mSession)) {
            if (mChangeId != mRefreshedId && mChangeId != mRefreshingId) {
                if ((System.currentTimeMillis() - mLastRefreshTime) > 25L * 1000) {
                    mLastRefreshTime = System.currentTimeMillis();
                    mRefreshingId = mChangeId;
                    getUserInfo(ctx, mRefreshingId);
                }
            }
        }
    }

    /**
     * Account listeners receive onAccountRefresh(success, string resource id) after each applied
     * refresh, each current error, an empty session and each logout.
     */
    public void addAccountListener(OnAccountRefreshListener listener) {
        mListeners.addListener(listener);
    }

    public void removeAccountListerner(OnAccountRefreshListener listener){
        mListeners.removeListener(listener);
    }

    public void addUserUpdateListener(OnUserUpdateListener listener) {
        mUpdateListeners.addListener(listener);
    }

    public void removeUserUpdateListener(OnUserUpdateListener listener) {
        mUpdateListeners.removeListener(listener);
    }

    public PlatformItem[] getPlatforms() {
        return mPlatforms;
    }

    public void setSpipeItem(SpipeItem item) {
        if (item == null) {
            mSpipeItemRef = null;
        } else {
            mSpipeItemRef = new WeakReference<SpipeItem>(item);
        }
    }

    public SpipeItem getSpipeItem() {
        return mSpipeItemRef != null ? mSpipeItemRef.get() : null;
    }

    /**
     * The callback extra is parsed as a URI and accepted only when its scheme equals mSpipeScheme.
     * A non-empty session_key starts refreshUserInfo and returns true; otherwise any
     * error_description is shown as a toast. A canceled result, missing extras, a foreign scheme
     * or a parse exception all return false without changing state.
     */
    public boolean onAuthActivityResult(Context ctx, int resultCode, Intent data) {
        boolean ok = false;
        if (resultCode != Activity.RESULT_CANCELED && data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                if (extras.containsKey(KEY_CALLBACK_URL)) {
                    String oauthCallback = extras.getString(KEY_CALLBACK_URL);
                    Logger.d(TAG, "callback received");
                    try {
                        Uri uri = Uri.parse(oauthCallback);
                        if (mSpipeScheme.equals(uri.getScheme())) {
                            String session = uri.getQueryParameter("session_key");
                            if (session != null && session.length() != 0) {
                                refreshUserInfo(ctx, session);
                                ok = true;
                            } else {
                                String errorstr = uri.getQueryParameter("error_description");
                                if (errorstr != null) {
                                    UIUtils.displayToast(ctx, errorstr);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Logger.d(TAG, "exception when parsing callback url");
                    }
                }
            }
        }

        return ok;
    }

    /**
     * An empty or null session clears account state and reports failure at once. Otherwise
     * mChangeId is bumped so any earlier reply is ignored, and user info is fetched. The return
     * value is the id of the started request, or, for an empty session, the id that
     * invalidateSession set.
     */
    public int refreshUserInfo(Context ctx, String session) {
        mSession = session;
        if (StringUtils.isEmpty(mSession)) {
            invalidateSession();
            notifyUserInfoListeners(false, R.string.ss_states_fail_session_expire);
        } else {
            ++mChangeId;
            mRefreshingId = mChangeId;
            getUserInfo(ctx, mRefreshingId);
        }

        return mRefreshingId;
    }

    /**
     * An empty name or an invalid session is rejected at once through the update listeners.
     * Otherwise the update runs on a worker thread, and handleMsg turns MSG_USERNAME_OK and
     * MSG_USERNAME_ERROR into listener calls.
     */
    public void modifyUserName(Context ctx, String newUserName) {
        if (StringUtils.isEmpty(newUserName)) {
            notifyUserUpdateListeners(false, OP_ERROR_INVALID_NAME);
        } else if (!mSessionValid) {
            notifyUserUpdateListeners(false, OP_ERROR_SESSION_EXPIRE);
        } else {
            UserUpdateThread t = new UserUpdateThread(ctx, mHandler, mSession, newUserName);
            t.start();
        }
    }

    /**
     * Clears the session locally and notifies the listeners with success before any network call.
     * The old key is captured first because mSession is overwritten, and the server logout then
     * runs on a background thread. Nothing is written to preferences here; saveData does that.
     */
    public void logout() {
        final String old = mSession;
        mSession = "";

        invalidateSession();
        notifyUserInfoListeners(true, 0);

        if (!StringUtils.isEmpty(old)) {
            Thread t = new Thread() {
                @Override
                public void run() {
                    doLogout(old);
                }
            };
            t.start();
        }
    }

    /**
     * Sends a GET to the user logout URL with the old session key. The response is not checked and
     * any exception is swallowed, so a failed server logout leaves no trace locally.
     */
    void doLogout(String old) {
        try {
            StringBuilder sb = new StringBuilder(USER_LOGOUT_URL);

            sb.append("?session_key=").append(Uri.encode(old));

            String url = sb.toString();

            NetworkUtils.executeGet(1024, url);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Clears the user name and session validity and marks every platform logged out. Setting all
     * three ids to one new value makes any reply in flight stale, and keeps onResume from
     * refreshing until the next session change.
     */
    private void invalidateSession() {
        mUserName = "";
        mChangeId++;
        mRefreshingId = mChangeId;
        mRefreshedId = mChangeId;
        mSessionValid = false;

        for (PlatformItem item : mPlatforms) {
            item.mLogin = false;
        }
    }

    /**
     * The thread reads mSession at this moment, so callers must set it first. The thread posts its
     * result tagged with reqId.
     */
    private void getUserInfo(Context ctx, int reqId) {
        UserInfoThread t = new UserInfoThread(ctx, mHandler, mSession, reqId);
        t.start();
    }

    /**
     * Only user-info and user-name messages are handled; any other code falls to default and is
     * dropped.
     */
    protected void handleMsg(Message msg) {
        switch (msg.what) {
            case MSG_USERINFO_OK:
                onUserInfoRefreshed(msg);
                break;

            case MSG_USERINFO_ERROR:
                handleUserinfoError(msg);
                break;

            case MSG_USERNAME_OK: {
                // A payload that is not a String keeps the old name, but the listeners still get
                // success.
                if (msg.obj instanceof String) {
                    mUserName = (String) msg.obj;
                }
                notifyUserUpdateListeners(true, 0);
            }
            break;

            case MSG_USERNAME_ERROR: {
                notifyUserUpdateListeners(false, msg.arg1);
            }
            break;

            default:
                break;
        }
    }

    /**
     * Each platform is reset to logged out and then filled from bindMap by name, so a platform
     * missing from the reply ends up unbound. Any exception, such as an msg.obj that is not a
     * UserInfo, leaves success false, and the listeners then get the unknown-failure string.
     */
    void onUserInfoRefreshed(Message msg) {
        int reqId = msg.arg2;
        if (reqId == mChangeId) {
            boolean success = false;
            int error = R.string.ss_states_fail_unknown;

            try {
                UserInfoThread.UserInfo info = (UserInfoThread.UserInfo) msg.obj;
                mUserName = info.userName;

                mIsGenerated = info.isGenerated;
                mUserId = info.userId;

                for (PlatformItem item : mPlatforms) {
                    boolean wasLogin = item.mLogin;
                    item.mLogin = false;
                    PlatformItem p = info.bindMap.get(item.mName);
                    if (p != null) {
                        item.mLogin = p.mLogin;
                        item.mNickname = p.mNickname;
                        item.mAvatar = p.mAvatar;
                        // A platform newly bound to a signed-in account is selected; a sign-in
                        // keeps the selection that loadData restored.
                        if (mSessionValid && !wasLogin) item.mSelected = true;
                    }
                }

                success = true;
                mSessionValid = true;
            } catch (Exception e) {
                Logger.w(TAG, "onUserInfoRefreshed exception: " + e);
            }

            // Marks the change as applied even on failure, which keeps onResume from retrying it.
            mRefreshedId = mChangeId;
            notifyUserInfoListeners(success, error);
        }
    }

    void notifyUserInfoListeners(boolean success, int errorResId) {
        for (OnAccountRefreshListener listener : mListeners) {
            if (listener != null) {
                listener.onAccountRefresh(success, errorResId);
            }
        }
    }

    void notifyUserUpdateListeners(boolean success, int error) {
        for (OnUserUpdateListener listener : mUpdateListeners) {
            if (listener != null) {
                listener.onUserUpdate(success, error);
            }
        }
    }

    /**
     * Errors from outdated requests are ignored. Setting mRefreshingId to -1 lets onResume retry
     * the same change after 25 seconds, since mRefreshedId still differs from mChangeId. Only
     * session expiry clears account state; other errors keep the current session.
     */
    protected void handleUserinfoError(Message msg) {
        int reqId = msg.arg2;
        if (mChangeId == reqId) {
            mRefreshingId = -1;

            int error = msg.arg1;
            int resId = R.string.ss_states_fail_unknown;

            switch (error) {
                case OP_ERROR_NO_CONNECTION:
                    resId = R.string.ss_states_fail_no_connection;
                    break;

                case OP_ERROR_NETWORK_TIMEOUT:
                    resId = R.string.ss_states_fail_network_timeout;
                    break;

                case OP_ERROR_NETWORK_ERROR:
                    resId = R.string.ss_states_fail_network_error;
                    break;

                case OP_ERROR_SESSION_EXPIRE:
                    resId = R.string.ss_states_fail_session_expire;
                    invalidateSession();
                    break;

                case OP_ERROR_UNKNOWN:
                default:
                    break;
            }
            notifyUserInfoListeners(false, resId);
        }
    }

    /**
     * Returns the id read in loadData: empty if the telephony lookup failed, or null before
     * loadData has run. The context argument is not used.
     */
    public String getDeviceId(Context context) {
        return mDeviceId;
    }

    public boolean isSessionValid() {
        return mSessionValid;
    }

    public String getUserName() {
        return mUserName;
    }

    public long getUserId() {
        return mUserId;
    }

    public boolean isGeneratedUsername() {
        return mIsGenerated;
    }

    public String getSession() {
        return mSession;
    }

    /**
     * Does its work on the first call only. It restores the session and clears account state; if a
     * session was stored, it starts a user-info fetch under a fresh change id, whose reply arrives
     * later through mHandler.
     */
    public void loadData(Context ctx) {
        if (!mSelectionLoaded) {
            mSelectionLoaded = true;

            SharedPreferences sp = ctx.getSharedPreferences(SETTING_SP, 0);
            mSession = sp.getString(KEY_SESSION, null);

            invalidateSession();

            if (!StringUtils.isEmpty(mSession)) {
                ++mChangeId;
                mRefreshingId = mChangeId;
                getUserInfo(ctx, mRefreshingId);
            }

            // get device id
            try {
                // Any exception or a null result leaves an empty device id, which later keeps uuid
                // out of request URLs.
                TelephonyManager manager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
                mDeviceId = manager.getDeviceId();
                if (mDeviceId == null) mDeviceId = "";
            } catch (Exception e) {
                mDeviceId = "";
            }

            // Stored names replace the default all-selected state: a platform is selected only if
            // its name is in the list. For example, "sina_weibo,renren_sns" selects those two and
            // clears qq_weibo and kaixin_sns. An empty or missing value keeps every platform
            // selected.
            try {
                HashMap<String, Void> map = new HashMap<String, Void>();
                String value = sp.getString(KEY_PLATFORMS, null);
                if (value != null && value.length() != 0) {
                    String[] names = value.split(",");
                    if (names != null && names.length != 0) {
                        for (String s : names) {
                            map.put(s, null);
                        }

                        for (PlatformItem item : mPlatforms) {
                            item.mSelected = map.containsKey(item.mName);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.d(TAG, "load selection exception: " + e);
            }
        }
    }

    /**
     * Stores only platforms that are both bound and selected, joined by commas without spaces,
     * plus the current session. For example, with sina_weibo and qq_weibo bound and only qq_weibo
     * selected, it stores "qq_weibo". commit writes synchronously on the calling thread.
     */
    public void saveData(Context ctx) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (PlatformItem item : mPlatforms) {
            if (item.mLogin && item.mSelected) {
                if (!first) sb.append(",");
                sb.append(item.mName);
                first = false;
            }
        }

        String value = sb.toString();

        SharedPreferences sp = ctx.getSharedPreferences(SETTING_SP, 0);
        SharedPreferences.Editor e = sp.edit();
        e.putString(KEY_PLATFORMS, value);
        e.putString(KEY_SESSION, mSession);
        e.commit();
    }

    /**
     * Runs the request on the calling thread. It returns null when the app id or data_url is
     * empty, when the response is empty or not a success, or on any network or parse error.
     */
    public ItemSummary getItemSummary(String data_url, long item_id, String tag,
                                      int item_type, int comment_count) {
        ItemSummary item = null;

        try {
            String mid = SpipeCore.getAppId();
            if (StringUtils.isEmpty(mid)) {
                return item;
            }

            if (StringUtils.isEmpty(data_url)) {
                return item;
            }

            // uuid, session_key and tag are added only when present, while item_type,
            // comments_number and id are always sent.
            StringBuilder sb = new StringBuilder(SUMMARY_URL);
            sb.append("?mid=").append(Uri.encode(mid));

            String uuid = mDeviceId;
            if (!StringUtils.isEmpty(uuid)) {
                sb.append("&uuid=").append(Uri.encode(uuid));
            }

            String session = mSession;
            if (!StringUtils.isEmpty(session)) {
                sb.append("&session_key=").append(Uri.encode(session));
            }

            sb.append("&item_type=").append(item_type);
            sb.append("&comments_number=").append(comment_count);

            sb.append("&id=").append(item_id);

            if (!StringUtils.isEmpty(tag)) {
                sb.append("&tag=").append(Uri.encode(tag));
            }

            sb.append("&data_url=").append(Uri.encode(data_url));

            String url = sb.toString();
            // the request url carries the session key, so only the data url is logged
            Logger.v(TAG, "item_summary " + data_url);

            String response = NetworkUtils.executeGet(102400, url);

            if (response != null && response.length() != 0) {
                JSONObject json = new JSONObject(response);
                String message = json.getString("message");

                if ("success".equals(message)) {
                    JSONObject data = json.getJSONObject("data");
                    item = new ItemSummary();

                    // comments_total_number and the three action counts are required, so a missing
                    // one throws and the whole summary becomes null. user_actions and its flags
                    // are optional, and a flag counts only when its value is above zero.
                    item.mCommentCount = data.getInt("comments_total_number");

                    JSONObject actions = data.getJSONObject("actions");

                    item.mDiggCount = actions.getInt("digg");
                    item.mBuryCount =  actions.getInt("bury");
                    item.mFavoriteCount =  actions.getInt("favorite");

                    JSONObject user_actions = data.optJSONObject("user_actions");
                    if (user_actions != null) {
                        if (user_actions.optInt("user_digg") > 0) {
                            item.mFlagDigg = true;
                        }
                        if (user_actions.optInt("user_bury") > 0) {
                            item.mFlagBury = true;
                        }
                        if (user_actions.optInt("user_favorite") > 0) {
                            item.mFlagFavorite = true;
                        }
                    }

                    if (!data.isNull("comments")) {
                        JSONArray array = data.getJSONArray("comments");
                        int n = array.length();
                        // Keeps at most comment_count comments. For example, 10 returned with
                        // comment_count 3 keeps the first 3, and a zero or negative count keeps
                        // none.
                        if (n > comment_count) n = comment_count;
                        for (int i = 0; i < n; ++i) {
                            JSONObject commentJson = array.getJSONObject(i);
                            CommentItem comment = new CommentItem();
                            comment.extractFields(commentJson);
                            item.mComments.add(comment);
                        }
                    }
                } else {
                    Logger.w(TAG, "item_summary error: " + response);
                }
            }
        } catch (SocketTimeoutException e) {
            item = null;
        } catch (IOException e) {
            item = null;
        } catch (Exception e) {
            item = null;
            Log.w(TAG, "item_summary exception: " + e);
        }

        return item;
    }
}
