/*
 * Sends one user action on an item to the item_action endpoint from a background thread and
 * reports the outcome to a handler. The constructor copies everything it needs on the caller's
 * thread: item fields, app id, device id and session. run then builds the GET URL, parses the JSON
 * reply, and posts either MSG_ACTION_OK with an ActionData or MSG_ACTION_ERROR carrying an error
 * code. With a null handler the request still runs, but nothing is reported.
 */
package com.ss.android.sdk.app;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.sdk.ISpipeItem;
import com.ss.android.sdk.SpipeCore;
import com.ss.android.sdk.data.ActionData;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

public class ActionThread extends Thread {    
    final Handler mHandler;
    final String mAction;
    final String mKey;    
    final String mDataUrl;
    final String mItemType;
    final long mId;
    final String mTag;
    final Context mContext;
    final String mAppId;
    final String mDeviceId;
    final String mSession;
    
    /**
     * Item fields are read here, on the calling thread, so run never touches the item. Only the
     * application context is kept, so the thread holds no shorter-lived context.
     */
    public ActionThread(Context context, Handler handler, String action, ISpipeItem item, String key) {
        String dataUrl = item.getDataUrl();
        String tag = item.getTag();
        long id = item.getId();
        SpipeCore.ItemType type = item.getItemType();
        // A null item type is sent as 0; the value is stored as a string, ready for the item_type
        // parameter.
        int itemType = 0;
        if (type != null)
            itemType = type.getValue();
        mContext = context.getApplicationContext();
        mHandler = handler;
        mKey = key;
        mAction = action;
        mDataUrl = dataUrl;
        mItemType = String.valueOf(itemType);
        mId = id;
        mTag = tag;
        mAppId = SpipeCore.getAppId();
        SpipeData spipeData = SpipeData.instance();
        mDeviceId = spipeData.getDeviceId(context);
        mSession = spipeData.getSession();
    }
    
    public void run() {
        // Stays OP_ERROR_UNKNOWN unless a timeout or I/O exception, or the connectivity check made
        // before reporting, replaces it.
        int error = SpipeData.OP_ERROR_UNKNOWN;
        try {
            // If the app id, data URL or action is null or empty, no request is made and run falls
            // through to the failure report.
            if (mAppId != null && mAppId.length() != 0 &&
                mDataUrl != null && mDataUrl.length() != 0 &&
                mAction != null && mAction.length() != 0) {
                StringBuilder urlSb = new StringBuilder();
                urlSb.append("https://api.sample-backend.example/data/item_action/");
                urlSb.append("?mid=");
                urlSb.append(Uri.encode(mAppId));
                // Device id and session are optional; an empty value leaves its parameter out
                // entirely rather than sending it blank.
                if (!StringUtils.isEmpty(mDeviceId)) {
                    urlSb.append("&uuid=");
                    urlSb.append(Uri.encode(mDeviceId));
                }
                if (!StringUtils.isEmpty(mSession)) {
                    urlSb.append("&session_key=");
                    urlSb.append(Uri.encode(mSession));
                }
                urlSb.append("&action=");
                urlSb.append(Uri.encode(mAction));
                urlSb.append("&item_type=");
                urlSb.append(mItemType);
                urlSb.append("&id=");
                // The id is a long, so it is appended without encoding; every text value goes
                // through Uri.encode.
                urlSb.append(mId);
                if (!StringUtils.isEmpty(mTag)) {
                    urlSb.append("&tag=");
                    urlSb.append(Uri.encode(mTag));
                }
                urlSb.append("&data_url=");
                urlSb.append(Uri.encode(mDataUrl));
                String url = urlSb.toString();
                // keep the session key out of the log
                String logUrl = StringUtils.isEmpty(mSession) ? url : url.replace(Uri.encode(mSession), "***");
                Logger.v("snssdk", "ActionThread " + logUrl);
                // A null or empty response skips parsing and leads to the failure report.
                String response = NetworkUtils.executeGet(HTTP_BUFFER_SIZE, url);
                if (response != null && response.length() != 0) {
                    JSONObject json = new JSONObject(response);
                    // getString throws a JSONException when message is missing; the generic catch
                    // takes it, and it is reported as OP_ERROR_UNKNOWN.
                    String message = json.getString("message");
                    ActionData data = new ActionData();
                    data.mAction = mAction;
                    data.mKey = mKey;
                    data.mSuccess = "success".equals(message);
                    // Both "success" and "error" are posted as MSG_ACTION_OK, so the handler must
                    // read mSuccess: for message "error", mSuccess is false, yet no error message
                    // is sent. Any other message is logged and falls through to MSG_ACTION_ERROR.
                    if (data.mSuccess || "error".equals(message)) {
                        data.mNewCount = json.optInt("total_number", 0);
                        JSONObject jsonData = json.optJSONObject("data");
                        if (jsonData != null) {
                            // optString returns an empty string, not null, when data has no
                            // action_exist key.
                            data.mExistAction = jsonData.optString("action_exist");
                        }
                        if (mHandler != null) {
                            Message msg = mHandler.obtainMessage(SpipeData.MSG_ACTION_OK, data);
                            mHandler.sendMessage(msg);
                        }
                        // Returning here keeps the success path from also posting MSG_ACTION_ERROR
                        // below.
                        return;
                    } else {
                        Logger.d("snssdk", "item_action error: " + response);
                    }
                }
            }
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException is a subclass of IOException, so its catch must come first
            // for a timeout to get its own code.
            error = SpipeData.OP_ERROR_NETWORK_TIMEOUT;
        } catch (IOException e) {
            error = SpipeData.OP_ERROR_NETWORK_ERROR;
        } catch (Exception e) {
            Logger.d("snssdk", "item_action exception: " + e);
        }
        if (mHandler != null) {
            // Connectivity is checked at report time and overrides any earlier code, so an offline
            // device reports OP_ERROR_NO_CONNECTION.
            if (!NetworkUtils.isNetworkAvailable(mContext)) {
                error = SpipeData.OP_ERROR_NO_CONNECTION;
            }
            ActionData data = new ActionData();
            data.mAction = mAction;
            data.mKey = mKey;
            data.mError = error;
            Message msg = mHandler.obtainMessage(SpipeData.MSG_ACTION_ERROR, data);
            mHandler.sendMessage(msg);
        }
    }
    
    /**
     * An 8 KB (8192-byte) buffer size, passed to executeGet.
     */
    private static final int HTTP_BUFFER_SIZE = 8 * 1024;
}
