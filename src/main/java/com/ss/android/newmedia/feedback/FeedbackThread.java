/*
 * Performs one feedback network call per thread: it either fetches the message list for an app key
 * or posts a new message, then reports back through the caller's Handler. The mode is fixed at
 * construction: a non-empty message selects posting, and anything else selects fetching. run
 * gathers the device id, app version, model and OS release, then builds the request. A successful
 * fetch sends a message whose Bundle carries the parsed items under KEY_FEEDBACK_ITEMS. The other
 * outcomes covered, including every post, end with an empty message, so handlers must cope with a
 * missing list.
 */
package com.ss.android.newmedia.feedback;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.ss.android.common.thread.AbstractThread;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackThread extends AbstractThread {
    private final Handler mHandler;
    /**
     * Defaults to fetching; only the message constructors can switch it to posting.
     */
    private int mCurrentType = TYPE_GET_LIST;
    private String mMessage = "";
    private String mContact = "";
    private String mAppKey = "";
    private Context mContext = null;

    private static final String URL_PREFIX = "https://api.example/feedback/1";
    private static final int TYPE_GET_LIST = 0;
    private static final int TYPE_POST_MESSAGE = 1;

    public static final String STR_ID = "id";
    public static final String STR_APPKEY = "api_key";
    public static final String STR_UUID = "uuid";
    public static final String STR_CONTENT = "content";
    public static final String STR_PUBDATE = "pub_date";
    public static final String STR_TYPE = "type";
    public static final String STR_DATA = "data";
    public static final String STR_MESSAGE = "message";
    public static final String STR_SUCCESS = "success";

    public static final String KEY_DATA = "key_data";
    /**
     * Bundle key the handlers in FeedbackActivity read to get the parsed list.
     */
    public static final String KEY_FEEDBACK_ITEMS = "key_feedback_items";

    public FeedbackThread(final Handler handler, String appKey, Context context) {
        super(handler);
        mContext = context;
        mHandler = handler;
        mAppKey = appKey;
    }

    public FeedbackThread(final Handler handler, String message, String contact, String appKey, Context context) {
        this(handler, appKey, context);
        // An empty or null message leaves the thread in fetch mode, so it runs a list request
        // instead of a post.
        if (!StringUtils.isEmpty(message)) {
            mCurrentType = TYPE_POST_MESSAGE;
        }
        mMessage = message;
    }

    public FeedbackThread(final Handler handler, String message, String appKey, Context context) {
        this(handler, appKey, context);

        if (!StringUtils.isEmpty(message)) {
            mCurrentType = TYPE_POST_MESSAGE;
        }
        mMessage = message;
    }

    /**
     * Must be called before start, because run reads the contact only while building the post
     * parameters.
     */
    public void setContact(String contact) {
        mContact = contact;
    }

    @Override
    public void run() {
        TelephonyManager tManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // May be null; the fetch URL substitutes an empty string for it.
        String uuid = tManager.getDeviceId();

        String versionName = "";
        // A lookup failure is ignored and leaves versionName empty.
        try {
            versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (Exception e) {

        }

        // Cleared only after a fetch result has been delivered, so the handler is not sent both a
        // data message and an empty one.
        boolean needSendEmptyMessage = true;

        if (mCurrentType == TYPE_GET_LIST) {
            StringBuilder sb = new StringBuilder(URL_PREFIX);

            // Each value is URL-encoded before appending; a null version becomes "0".
            sb.append("/list/?appkey=").append(Uri.encode(mAppKey));
            sb.append("&uuid=").append(Uri.encode(((uuid == null) ? "" : uuid)));
            sb.append("&app_version=").append(Uri.encode(((versionName == null) ? "0" : versionName)));
            sb.append("&device=").append(Uri.encode(android.os.Build.MODEL));
            sb.append("&os_version=").append(Uri.encode(android.os.Build.VERSION.RELEASE));

            String url = sb.toString();
            super.setUrl(url);

            Logger.v("FeedbackThread", url);

            try {

                String result = super.executeGet();
                Logger.v("feedback thread", "" + result);

                JSONObject jsonObject = new JSONObject("" + result);
                ArrayList<FeedbackItem> feedbackItems = new ArrayList<FeedbackItem>();
                // Only a "message" of "success", in any letter case, counts; any other reply falls
                // through to the empty message.
                if (FeedbackThread.STR_SUCCESS.equalsIgnoreCase(jsonObject.optString(FeedbackThread.STR_MESSAGE))) {
                    JSONArray items = jsonObject.getJSONArray(FeedbackThread.STR_DATA);
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        FeedbackItem feedbackItem = new FeedbackItem();
                        feedbackItem.id = item.optString(FeedbackThread.STR_ID);
                        feedbackItem.appkey = item.optString(FeedbackThread.STR_APPKEY);
                        feedbackItem.uuid = item.optString(FeedbackThread.STR_UUID);
                        feedbackItem.content = item.optString(FeedbackThread.STR_CONTENT);
                        feedbackItem.pubdate = item.optString(FeedbackThread.STR_PUBDATE);
                        feedbackItem.type = Integer.parseInt(item.optString(FeedbackThread.STR_TYPE));
                        feedbackItems.add(feedbackItem);
                    }

                    Bundle data = new Bundle();
                    data.putParcelableArrayList(KEY_FEEDBACK_ITEMS, feedbackItems);
                    Message message = new Message();
                    message.setData(data);
                    // The Message carries only data and its what stays 0, the same as the empty
                    // message sent otherwise, so handlers tell the cases apart by whether the list
                    // is present.
                    mHandler.sendMessage(message);

                    needSendEmptyMessage = false;
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (TYPE_POST_MESSAGE == mCurrentType) {
            // Posts the values as form fields rather than as query parameters.
            super.setUrl(URL_PREFIX + "/post_message/");
            ArrayList<BasicNameValuePair> values = new ArrayList<BasicNameValuePair>();
            values.add(new BasicNameValuePair("appkey", mAppKey));
            values.add(new BasicNameValuePair("content", mMessage));
            values.add(new BasicNameValuePair("uuid", uuid));
            values.add(new BasicNameValuePair("os_version", android.os.Build.VERSION.RELEASE));
            values.add(new BasicNameValuePair("device", android.os.Build.MODEL));
            values.add(new BasicNameValuePair("app_version", versionName));
            NetworkUtils.NetworkType nt = NetworkUtils.getNetworkType(mContext);
            String network_type = null;
            // Maps the detected network to a label; any type not listed leaves it null, which
            // omits the network_type field.
            switch (nt) {
                case MOBILE:
                    network_type = "mobile";
                    break;
                case MOBILE_2G:
                    network_type = "2g";
                    break;
                case MOBILE_3G:
                    network_type = "3g";
                    break;
                case WIFI:
                    network_type = "wifi";
                    break;
                default:
                    break;
            }
            if (null != network_type)
                values.add(new BasicNameValuePair("network_type", network_type));
            if (null != mContact && mContact.length() > 0)
                values.add(new BasicNameValuePair("contact", mContact));

            try {
                // Logged inside its own try so a logging failure cannot stop the post.
                String strparam = Arrays.toString(values.toArray());
                Logger.v("feedback", "post_message " + strparam);
            } catch (Exception e) {

            }

            try {
                // The server reply is only logged; the handler receives no sign of whether the
                // post succeeded.
                String result = super.executePost(values);
                Logger.v("feedback thread", "" + result);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // For posts this always runs, and for fetches it runs whenever no data message went out.
        if (needSendEmptyMessage)
            mHandler.sendEmptyMessage(0);
    }

}
