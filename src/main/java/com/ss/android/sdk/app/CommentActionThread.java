/*
 * Sends one action on a comment to the comment_action endpoint from a background thread and
 * reports the result to a handler. The constructor creates a CommentData holding the action, the
 * comment id and a weak reference to the comment. run fills that object in place and posts it as
 * MSG_COMMENT_ACTION_OK or MSG_COMMENT_ACTION_ERROR. The request carries the device id and session
 * when present, plus the common API parameters.
 */
package com.ss.android.sdk.app;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToolUtils;
import com.ss.android.newmedia.BaseAppData;
import com.ss.android.sdk.data.CommentItem;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

public class CommentActionThread extends Thread {
    /**
     * Only a weak reference to the comment is kept, so mRef.get() may be null once the result
     * arrives. The comment id is copied into mKey up front.
     */
    public CommentActionThread(Context context, Handler handler, String action, CommentItem item) {
        super("CommentActionThread");
        mContext = context.getApplicationContext();
        mHandler = handler;
        WeakReference<CommentItem> ref = new WeakReference<CommentItem>(item);
        mData = new CommentData(action, item.mId, ref);
        SpipeData spipeData = SpipeData.instance();
        mDeviceId = spipeData.getDeviceId(context);
        mSession = spipeData.getSession();
    }

    public void run() {
        int error = SpipeData.OP_ERROR_UNKNOWN;
        try {
            // An empty action sends nothing and reports OP_ERROR_UNKNOWN, or
            // OP_ERROR_NO_CONNECTION when offline.
            if (!StringUtils.isEmpty(mData.mAction)) {
                StringBuilder urlSb = new StringBuilder();
                urlSb.append("https://api.sample-backend.example/2/data/comment_action/");
                urlSb.append("?comment_id=");
                // mKey is a long, so it goes into the URL without encoding.
                urlSb.append(mData.mKey);
                urlSb.append("&action=");
                urlSb.append(Uri.encode(mData.mAction));
                if (!StringUtils.isEmpty(mDeviceId)) {
                    urlSb.append("&uuid=");
                    urlSb.append(Uri.encode(mDeviceId));
                }
                if (!StringUtils.isEmpty(mSession)) {
                    urlSb.append("&session_key=");
                    urlSb.append(Uri.encode(mSession));
                }
                // The common parameters are appended as returned, after an '&', and are left out
                // when null.
                String params = ToolUtils.getCommonApiParams(BaseAppData.inst().getAppContext(), true);
                if (params != null) {
                    urlSb.append("&");
                    urlSb.append(params);
                }
                String url = urlSb.toString();
                // keep the session key out of the log
                String logUrl = StringUtils.isEmpty(mSession) ? url : url.replace(Uri.encode(mSession), "***");
                Logger.v("snssdk", "CommentActionThread " + logUrl);
                // A null or empty response skips parsing and ends in the failure report.
                String response = NetworkUtils.executeGet(HTTP_BUFFER_SIZE, url);
                if (response != null && response.length() != 0) {
                    JSONObject json = new JSONObject(response);
                    // A reply without a message key throws a JSONException, which the generic
                    // catch reports as OP_ERROR_UNKNOWN.
                    String message = json.getString("message");
                    mData.mSuccess = "success".equals(message);
                    if (!mData.mSuccess) {
                        Logger.d("snssdk", "comment_action error: " + response);
                    } else {
                        mData.mExistAction = json.optString("action_exist");
                        // A non-empty action_exist is posted as MSG_COMMENT_ACTION_OK but with
                        // mSuccess false; an absent key yields "" and keeps mSuccess true.
                        if (!StringUtils.isEmpty(mData.mExistAction)) {
                            mData.mSuccess = false;
                        }
                        mData.mDiggCount = json.optInt("digg_count", -1);
                        mData.mBuryCount = json.optInt("bury_count", -1);
                        // user_digg and user_bury also default to -1 when absent, so the receiver
                        // can tell a missing value from 0.
                        mData.mUserDigg = json.optInt("user_digg", -1);
                        mData.mUserBury = json.optInt("user_bury", -1);
                        // Returning here skips the failure report below.
                        if (mHandler != null) {
                            Message msg = mHandler.obtainMessage(SpipeData.MSG_COMMENT_ACTION_OK, mData);
                            mHandler.sendMessage(msg);
                        }
                        return;
                    }
                }
            }
        } catch (SocketTimeoutException e) {
            // The timeout catch must precede the IOException catch, because SocketTimeoutException
            // extends IOException.
            error = SpipeData.OP_ERROR_NETWORK_TIMEOUT;
        } catch (IOException e) {
            error = SpipeData.OP_ERROR_NETWORK_ERROR;
        } catch (Exception e) {
            Logger.d("snssdk", "item_action exception: " + e);
        }
        if (mHandler != null) {
            // Checked at report time; when offline, this overrides any code set by the catches.
            if (!NetworkUtils.isNetworkAvailable(mContext)) {
                error = SpipeData.OP_ERROR_NO_CONNECTION;
            }
            // mData is the same object the success path fills. Here its counts remain -1, and
            // mSuccess is false only when a non-success message was parsed.
            mData.mError = error;
            Message msg = mHandler.obtainMessage(SpipeData.MSG_COMMENT_ACTION_ERROR, mData);
            mHandler.sendMessage(msg);
        }
    }

    private final Context mContext;
    private final Handler mHandler;
    private final CommentData mData;
    private final String mDeviceId;
    private final String mSession;

    private static final int HTTP_BUFFER_SIZE = 8 * 1024;
}
