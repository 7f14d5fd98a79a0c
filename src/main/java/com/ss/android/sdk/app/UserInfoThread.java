/*
 * Fetches the signed-in user's profile and platform bindings on a background thread and reports
 * back through the given handler. run sends exactly one message: MSG_USERINFO_OK with a UserInfo
 * in obj, or MSG_USERINFO_ERROR with an OP_ERROR code in arg1. Both carry the request id in arg2,
 * so the receiver can drop stale replies.
 */
package com.ss.android.sdk.app;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.sdk.data.PlatformItem;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserInfoThread extends Thread {

    /**
     * bindMap is keyed by the platform name the server sends, and SpipeData matches it against
     * PlatformItem.mName. Its items carry only bind state, expiry, nickname and avatar, with zero
     * icon and label ids.
     */
    static class UserInfo {
        String userName;
        boolean isGenerated;
        long userId;

        final Map<String, PlatformItem> bindMap = new HashMap<String, PlatformItem>();
    }

    final Handler mHandler;
    final Context mContext;
    final String mSession;
    final int mReqId;

    /**
     * Keeps the application context rather than the caller's context; it is used only for the
     * network check after a failure.
     */
    public UserInfoThread(Context ctx, Handler handler, String session, int reqId) {
        mContext = ctx.getApplicationContext();
        mHandler = handler;
        mSession = session;
        mReqId = reqId;
    }

    @Override
    public void run() {
        // Stays unknown unless a session_expired reply, a timeout or an I/O failure changes it. A
        // message other than success or error also ends as unknown.
        int error = SpipeData.OP_ERROR_UNKNOWN;
        try {
            if (StringUtils.isEmpty(mSession)) {
                error = SpipeData.OP_ERROR_SESSION_EXPIRE;
            } else {
                String encoded_session = Uri.encode(mSession);
                StringBuilder sb = new StringBuilder(SpipeData.USERINFO_URL);
                sb.append("?session_key=").append(encoded_session);
                String url = sb.toString();
                // the request url carries the session key, so only the base url is logged
                Logger.d(SpipeData.TAG, "user_info " + SpipeData.USERINFO_URL);

                String response = NetworkUtils.executeGet(4096, url);
                if (response != null && response.length() != 0) {
                    JSONObject json = new JSONObject(response);
                    String status = json.getString("message");
                    // An error reply counts as session expiry only when data.name is
                    // session_expired; any other name stays unknown.
                    if ("error".equals(status)) {
                        JSONObject data = json.getJSONObject("data");
                        String name = data.optString("name");
                        if ("session_expired".equals(name)) {
                            error = SpipeData.OP_ERROR_SESSION_EXPIRE;
                        }
                    } else if ("success".equals(status)) {
                        UserInfo info = new UserInfo();

                        JSONObject data = json.getJSONObject("data");
                        info.userName = data.optString("name", null);
                        info.isGenerated = data.optBoolean("is_generated");
                        info.userId = data.optLong("user_id", 0L);

                        // connects is required. If it is missing, the JSON exception falls to the
                        // generic catch and the result is an unknown error.
                        JSONArray array = data.getJSONArray("connects");
                        int n = array.length();
                        // Expiry times are compared in seconds, hence the division by 1000. A
                        // binding that expires at or before now is still put in the map but marked
                        // logged out; for example, expired_time 100 with now 200 gives mLogin
                        // false.
                        long now = System.currentTimeMillis() / 1000;
                        for (int i = 0; i < n; ++i) {
                            JSONObject temp = array.getJSONObject(i);
                            String platform = temp.getString("platform");
                            if (platform != null && platform.length() != 0) {
                                long expire = temp.getLong("expired_time");
                                String nickname = temp.optString("platform_screen_name");
                                String avatar = temp.optString("profile_image_url");

                                PlatformItem item = new PlatformItem(platform, 0, 0);
                                if (expire <= now) {
                                    item.mLogin = false;
                                } else {
                                    item.mLogin = true;
                                }
                                item.mExpire = expire;
                                item.mNickname = nickname;
                                item.mAvatar = avatar;

                                info.bindMap.put(platform, item);
                            }
                        }

                        Message msg = mHandler.obtainMessage(SpipeData.MSG_USERINFO_OK);
                        msg.obj = info;
                        msg.arg2 = mReqId;
                        mHandler.sendMessage(msg);
                        // Returns here so that the error message below is not also sent.
                        return;
                    } else {
                        Logger.w(SpipeData.TAG, "user_info status: " + status);
                    }
                }
            }
        } catch (SocketTimeoutException e) {
            error = SpipeData.OP_ERROR_NETWORK_TIMEOUT;
        } catch (IOException e) {
            error = SpipeData.OP_ERROR_NETWORK_ERROR;
        } catch (Exception e) {
            // ignore
        }

        // Any failure other than session expiry is reported as no connection when the device has
        // no network, replacing a timeout or network-error code.
        if (error != SpipeData.OP_ERROR_SESSION_EXPIRE && !NetworkUtils.isNetworkAvailable(mContext)) {
            error = SpipeData.OP_ERROR_NO_CONNECTION;
        }

        Message msg = mHandler.obtainMessage(SpipeData.MSG_USERINFO_ERROR);
        msg.arg1 = error;
        msg.arg2 = mReqId;
        mHandler.sendMessage(msg);
    }
}
