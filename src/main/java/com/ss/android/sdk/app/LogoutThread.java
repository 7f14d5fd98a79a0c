/*
 * Sends a logout request for one platform session on a background thread and reports the outcome
 * to a Handler, with the platform name as the message object. A JSON reply whose message field is
 * "success" yields MSG_LOGOUT_OK; any other outcome yields one of the logout error codes.
 */
package com.ss.android.sdk.app;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

public class LogoutThread extends Thread {
    Context mContext;
    Handler mHandler;
    String mPlatform;
    String mSession;

    public LogoutThread(Context context, Handler handler, String platform, String session) {
        super();
        mContext = context.getApplicationContext();
        mHandler = handler;
        mPlatform = platform;
        mSession = session;
    }

    @Override
    public void run() {
        // Stays UNKNOWN for an empty reply, a non-success message or a parse failure; only
        // timeouts and I/O errors change it.
        int error = SpipeData.MSG_LOGOUT_ERROR_UNKNOWN;
        try {
            String url = SpipeData.getLogoutUrl(mPlatform, mSession);
            // the url carries the session, so only the platform is logged
            Logger.d("snssdk", "logout " + mPlatform);
            String response = NetworkUtils.executeGet(4096, url);
            if (response != null && response.length() != 0) {
                JSONObject jsonObj = new JSONObject(response);
                // A reply without a message field throws here, and the last catch turns that into
                // the unknown error.
                String successStr = jsonObj.getString("message"); // $NON-NLS-1$
                if ("success".equals(successStr)) {
                    Message msg = mHandler.obtainMessage(SpipeData.MSG_LOGOUT_OK, mPlatform);
                    mHandler.sendMessage(msg);
                    return;
                }
                Logger.w("snssdk", "get_states status: " + successStr); // $NON-NLS-1$
            }
        } catch (SocketTimeoutException e) {
            error = SpipeData.MSG_LOGOUT_ERROR_NETWORK_TIMEOUT;
        } catch (IOException e) {
            error = SpipeData.MSG_LOGOUT_ERROR_NETWORK_ERROR;
        } catch (Exception e) {
        }
        // A timeout or I/O error while the device reports no usable network is reported as no
        // connection instead; unknown errors are not rechecked.
        if (error != SpipeData.MSG_LOGOUT_ERROR_UNKNOWN && !NetworkUtils.isNetworkAvailable(mContext)) {
            error = SpipeData.MSG_LOGOUT_ERROR_NO_CONNECTION;
        }
        Message msg = mHandler.obtainMessage(error, mPlatform);
        mHandler.sendMessage(msg);
    }
}
