/*
 * Sends one action on a SpipeItem to the /2/data/item_action/ endpoint from a background thread
 * and reports back through a handler. The constructor builds a single ActionData2 holding the
 * action, the item key and a weak reference to the item. run fills that same object with the
 * result and posts it as MSG_ACTION_OK or MSG_ACTION_ERROR. The request is keyed by the item's tag
 * id and carries the common API parameters.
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
import com.ss.android.sdk.SpipeItem;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

public class ActionThread2 extends Thread {
    /**
     * The item is held only through a WeakReference, so a pending request does not keep it alive
     * and mRef.get() may return null by the time the result arrives. The tag id and key are copied
     * now.
     */
    public ActionThread2(Context context, Handler handler, String action, SpipeItem item) {
        super("ActionThread2");
        mContext = context.getApplicationContext();
        mHandler = handler;
        mTagId = item.mTagId;
        WeakReference<SpipeItem> ref = new WeakReference<SpipeItem>(item);
        mData = new ActionData2(action, item.getItemKey(), ref);
        SpipeData spipeData = SpipeData.instance();
        mDeviceId = spipeData.getDeviceId(context);
        mSession = spipeData.getSession();
    }

    public void run() {
        int error = SpipeData.OP_ERROR_UNKNOWN;
        try {
            // Only the action is required here; an empty action skips the request and reports
            // OP_ERROR_UNKNOWN, or no-connection when offline.
            if (!StringUtils.isEmpty(mData.mAction)) {
                StringBuilder urlSb = new StringBuilder();
                urlSb.append("https://api.sample-backend.example/2/data/item_action/");
                urlSb.append("?tag_id=");
                urlSb.append(mTagId);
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
                // The common parameters are appended exactly as returned, after an '&', and are
                // omitted when null.
                String params = ToolUtils.getCommonApiParams(BaseAppData.inst().getAppContext(), true);
                if (params != null) {
                    urlSb.append("&");
                    urlSb.append(params);
                }
                String url = urlSb.toString();
                // keep the session key out of the log
                String logUrl = StringUtils.isEmpty(mSession) ? url : url.replace(Uri.encode(mSession), "***");
                Logger.v("snssdk", "ActionThread2 " + logUrl);
                String response = NetworkUtils.executeGet(HTTP_BUFFER_SIZE, url);
                if (response != null && response.length() != 0) {
                    JSONObject json = new JSONObject(response);
                    // A missing message key throws, and the generic catch reports it as
                    // OP_ERROR_UNKNOWN.
                    String message = json.getString("message");
                    mData.mSuccess = "success".equals(message);
                    // Unlike ActionThread, only "success" counts here; any other message is logged
                    // and falls through to MSG_ACTION_ERROR.
                    if (!mData.mSuccess) {
                        Logger.d("snssdk", "item_action error: " + response);
                    } else {
                        mData.mExistAction = json.optString("action_exist");
                        // A non-empty action_exist turns the result into a non-success that is
                        // still posted as MSG_ACTION_OK. optString yields "" when the key is
                        // absent, which leaves mSuccess true.
                        if (!StringUtils.isEmpty(mData.mExistAction)) {
                            mData.mSuccess = false;
                        }
                        // Each count stays -1 when its key is missing, matching the field
                        // defaults, so -1 means no value rather than zero.
                        mData.mDiggCount = json.optInt("digg_count", -1);
                        mData.mBuryCount = json.optInt("bury_count", -1);
                        mData.mRepinCount = json.optInt("repin_count", -1);
                        mData.mCommentCount = json.optInt("comment_count", -1);
                        // As in ActionThread, returning here skips the failure report below.
                        if (mHandler != null) {
                            Message msg = mHandler.obtainMessage(SpipeData.MSG_ACTION_OK, mData);
                            mHandler.sendMessage(msg);
                        }
                        return;
                    }
                }
            }
        } catch (SocketTimeoutException e) {
            error = SpipeData.OP_ERROR_NETWORK_TIMEOUT;
        } catch (IOException e) {
            error = SpipeData.OP_ERROR_NETWORK_ERROR;
        } catch (Exception e) {
            Logger.d("snssdk", "item_action exception: " + e);
        }
        if (mHandler != null) {
            if (!NetworkUtils.isNetworkAvailable(mContext)) {
                error = SpipeData.OP_ERROR_NO_CONNECTION;
            }
            // The same mData is reported here. On this path its counts are still -1, and mSuccess
            // is false only if a non-success message was parsed.
            mData.mError = error;
            Message msg = mHandler.obtainMessage(SpipeData.MSG_ACTION_ERROR, mData);
            mHandler.sendMessage(msg);
        }
    }

    private final Context mContext;
    private final Handler mHandler;
    private final ActionData2 mData;
    /**
     * Sent as tag_id; the item key itself goes only into mData for the receiver.
     */
    private final long mTagId;
    private final String mDeviceId;
    private final String mSession;

    private static final int HTTP_BUFFER_SIZE = 8 * 1024;
}
