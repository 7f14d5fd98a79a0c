/*
 * Sends a session key and a new user name to the update service on its own thread and reports the
 * outcome to the given Handler. On a success reply with a non-empty name it posts MSG_USERNAME_OK
 * with that name in obj and returns. Otherwise it posts MSG_USERNAME_ERROR with a SpipeData error
 * code in arg1. The code comes from the reply's error detail, the exception type, or the device's
 * connectivity.
 */
package com.ss.android.sdk.app;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UserUpdateThread extends Thread {
    final Handler mHandler;
    final String mSession;
    final String mUserName;
    final Context mContext;
    
    public UserUpdateThread(Context context, Handler handler, String session, String userName) {
        mHandler = handler;
        mSession = session;
        mUserName = userName;
        // Keeps only the application context, so the thread holds no reference to the caller's
        // context while the request runs.
        mContext = context.getApplicationContext();
    }
    
    @Override
    public void run() {
        // Stays unknown for an empty reply, an unrecognised status or error, an empty returned
        // name, or any parse failure caught below.
        int errorCode = SpipeData.OP_ERROR_UNKNOWN;
        try {
            String baseUrl = "https://api.service.example/user/update/";
            ArrayList<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
            parameters.add(new BasicNameValuePair("session_key", mSession));
            parameters.add(new BasicNameValuePair("name", mUserName));
            String response = NetworkUtils.executePost(4096, baseUrl, parameters);
            if (response != null && response.length() != 0) {
                JSONObject json = new JSONObject(response);
                final String message = json.getString("message");
                if ("error".equals(message)) {
                    JSONObject dataObj = json.getJSONObject("data");
                    // optString gives an empty string when the name detail is missing, which ends
                    // in the logging branch.
                    String nameError = dataObj.optString("name");
                    if ("session_expired".equals(nameError))
                        errorCode = SpipeData.OP_ERROR_SESSION_EXPIRE;
                    else if ("name_existed".equals(nameError))
                        errorCode = SpipeData.OP_ERROR_NAME_EXISTED;
                    else
                        Logger.d("snssdk", "user_update error: " + response);
                } else if (!"success".equals(message)) {
                    Logger.d("snssdk", "user_update unknown status: " + response);
                } else {
                    JSONObject dataObj = json.getJSONObject("data");
                    String userName = dataObj.getString("name");
                    if (!StringUtils.isEmpty(userName)) {
                        Message msg = mHandler.obtainMessage(SpipeData.MSG_USERNAME_OK);
                        msg.obj = userName;
                        mHandler.sendMessage(msg);
                        return;
                    } else
                        Logger.d("snssdk", "user_update get empty name: " + response);
                }
            }
        } catch (SocketTimeoutException e) {
            errorCode = SpipeData.OP_ERROR_NETWORK_TIMEOUT;
        } catch (IOException e) {
            errorCode = SpipeData.OP_ERROR_NETWORK_ERROR;
        } catch (Exception e) {
        }
        // Session and name errors reported by the server are kept; any other code, even a timeout,
        // becomes no connection when the network is down.
        if ((errorCode != SpipeData.OP_ERROR_SESSION_EXPIRE && errorCode != SpipeData.OP_ERROR_NAME_EXISTED)
                && !NetworkUtils.isNetworkAvailable(mContext))
            errorCode = SpipeData.OP_ERROR_NO_CONNECTION;
        Message msg = mHandler.obtainMessage(SpipeData.MSG_USERNAME_ERROR);
        msg.arg1 = errorCode;
        mHandler.sendMessage(msg);
    }
}
