/*
 * Posts a user's message, with optional share platforms, to a remote post_message endpoint on its
 * own thread and reports the result to the caller's Handler. The constructors take the session
 * from the SpipeData singleton, join the platform list into one string, and choose the request
 * form. A SpipeItem selects the v2 form, keyed by tag id. Any other item selects the older form,
 * built from data URL, id, tag and item type. run() builds and posts the form, parses the JSON
 * reply, and then sends either MSG_POST_OK carrying a CommentItem or MSG_POST_ERROR with an error
 * code in arg1.
 */
package com.ss.android.sdk.app;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToolUtils;
import com.ss.android.newmedia.BaseAppData;
import com.ss.android.sdk.ISpipeItem;
import com.ss.android.sdk.SpipeCore;
import com.ss.android.sdk.SpipeItem;
import com.ss.android.sdk.data.CommentItem;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class PostMessageThread extends Thread {
    final Handler mHandler;
    final Context mContext;
    final String mSession;
    final String mPlatforms;
    final boolean mVersion2;
    final String mText;
    final String mDataUrl;
    final long mId;
    final long mTagId;
    final String mTag;
    final int mItemType;
    final boolean mShareOnly;

    /**
     * Joins platform names with commas, so ["a","b"] gives "a,b". A null or empty list gives "",
     * and run() then sends no platform parameter at all.
     */
    private static String packPlats(List<String> platforms) {
        boolean first = true;
        StringBuilder sb = new StringBuilder();
        if (platforms != null) {
            for (String p : platforms) {
                if (!first) {
                    sb.append(",");
                }
                sb.append(p);
                first = false;
            }
        }
        return sb.toString();
    }

    /**
     * Always builds the older request form: mTagId is 0 and mShareOnly is false, so is_comment is
     * sent. The session is read when the object is built, not when the thread runs.
     */
    public PostMessageThread(Context context, Handler handler, List<String> platforms,
                             String text, String data_url, long id, String tag, int item_type) {
        mHandler = handler;
        // The context is used only for the connectivity check at the end of run().
        mContext = context.getApplicationContext();
        SpipeData spipe = SpipeData.instance();
        mSession = spipe.getSession();
        mText = text;
        mShareOnly = false;
        mPlatforms = packPlats(platforms);
        mVersion2 = false;
        mDataUrl = data_url;
        mId = id;
        mTag = tag;
        mItemType = item_type;
        mTagId = 0;
    }

    public PostMessageThread(Context context, Handler handler, List<String> platforms,
                             String text, ISpipeItem item) {
        // Passes share_only as false, so the post is also sent as a comment.
        this(context, handler, platforms, text, item, false);
    }

    public PostMessageThread(Context context, Handler handler, List<String> platforms,
                             String text, ISpipeItem item, boolean share_only) {
        mHandler = handler;
        mContext = context.getApplicationContext();
        SpipeData spipe = SpipeData.instance();
        mSession = spipe.getSession();
        mPlatforms = packPlats(platforms);
        mText = text;
        mShareOnly = share_only;
        // The v2 request needs only the tag id, so the fields used by the older form are set to
        // zero or null here.
        if (item instanceof SpipeItem) {
            SpipeItem si = (SpipeItem) item;
            mVersion2 = true;
            mTagId = si.mTagId;
            mId = 0;
            mTag = null;
            mDataUrl = null;
            mItemType = 0;
        } else {
            mVersion2 = false;
            mDataUrl = item.getDataUrl();
            mId = item.getId();
            mTag = item.getTag();
            SpipeCore.ItemType type = item.getItemType();
            // An item with no type is sent with item_type 0.
            mItemType = type == null ? 0 : type.getValue();
            mTagId = 0;
        }
    }

    @Override
    public void run() {
        // The default endpoint for the older form; it is replaced below when mVersion2 is set.
        String url = "https://api.social-service.example/data/post_message/";
        ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("session_key", mSession));
        if (!StringUtils.isEmpty(mPlatforms)) {
            params.add(new BasicNameValuePair("platform", mPlatforms));
        }
        if (mVersion2) {
            url = "https://api.social-service.example/2/data/post_message/";
            params.add(new BasicNameValuePair("tag_id", String.valueOf(mTagId)));
            params.add(new BasicNameValuePair("text", mText));
            // In both requests, is_comment is sent only when this is not share-only.
            if (!mShareOnly) {
                params.add(new BasicNameValuePair("is_comment", "1"));
            }
            // Common API parameters are appended after the request-specific ones.
            ToolUtils.getCommonApiParams(BaseAppData.inst().getAppContext(), params, true);
        } else {
            params.add(new BasicNameValuePair("item_type", String.valueOf(mItemType)));
            params.add(new BasicNameValuePair("status", mText));
            params.add(new BasicNameValuePair("data_url", mDataUrl));
            params.add(new BasicNameValuePair("app_name", BaseAppData.inst().getAppContext().getAppName()));
            params.add(new BasicNameValuePair("id", String.valueOf(mId)));
            if (mTag != null && mTag.length() > 0) {
                params.add(new BasicNameValuePair("tag", mTag));
            }
            if (!mShareOnly) {
                params.add(new BasicNameValuePair("is_comment", "1"));
            }
        }
        try {
            // the session key (first parameter) is left out of the log
            String strparam = Arrays.toString(params.subList(1, params.size()).toArray());
            Logger.v("snssdk", "post_message " + url + " " + strparam);
        } catch (Exception e) {}

        // Stays unknown for an empty reply, an unrecognised message value, or an error other than
        // an expired session.
        int error = SpipeData.OP_ERROR_UNKNOWN;
        try {
            String response = NetworkUtils.executePost(1024, url, params);
            if (response != null && response.length() != 0) {
                JSONObject result = new JSONObject(response);
                // If "message" is missing, getString throws a JSONException. The generic catch
                // below handles it, so the error code stays unknown.
                String status = result.getString("message");
                if ("error".equals(status)) {
                    JSONObject data = result.getJSONObject("data");
                    // Only the error name session_expired maps to its own code; any other error
                    // name is logged and reported as unknown.
                    if ("session_expired".equals(data.optString("name"))) {
                        error = SpipeData.OP_ERROR_SESSION_EXPIRE;
                    } else {
                        Logger.e("snssdk", "post_message error: " + response);
                    }
                } else if ("success".equals(status)) {
                    JSONObject data = result.getJSONObject("data");
                    CommentItem item = new CommentItem();
                    if (mVersion2) {
                        item.extractFields_v2(data);
                    } else {
                        item.extractFields(data);
                        // The key joins id and tag as text: id 42 with tag "news" gives "42news",
                        // and a null tag gives "42null".
                        item.key = mId + mTag;
                    }
                    Message msg = mHandler.obtainMessage(SpipeData.MSG_POST_OK, item);
                    mHandler.sendMessage(msg);
                    // Returning here means a successful post never also sends an error message.
                    return;
                } else {
                    Logger.e("snssdk", "post_message fail: " + response);
                }
            }
        } catch (SocketTimeoutException e) {
            error = SpipeData.OP_ERROR_NETWORK_TIMEOUT;
        } catch (IOException e) {
            error = SpipeData.OP_ERROR_NETWORK_ERROR;
        } catch (Exception e) {
            error = SpipeData.OP_ERROR_UNKNOWN;
            Logger.e("snssdk", "post_message exception: " + e);
        }
        // Runs after any failure and overrides the earlier code whenever no network is available
        // at that moment.
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            error = SpipeData.OP_ERROR_NO_CONNECTION;
        }
        Message msg = mHandler.obtainMessage(SpipeData.MSG_POST_ERROR);
        // The error message carries only the code in arg1 and no object.
        msg.arg1 = error;
        mHandler.sendMessage(msg);
    }
}
