/*
 * Fetches one page of comments on a background thread and reports the outcome through a Handler.
 * The constructor takes a snapshot of the device id and session. run() builds a GET query from the
 * CommentQueryObj, downloads and parses the JSON reply into CommentItem objects, and writes the
 * total and list back into that same query object. It then posts the object as MSG_COMMENTS_OK. On
 * any failure it sets mError and posts MSG_COMMENTS_ERROR instead, so the receiver always gets the
 * query object it passed in.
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
import com.ss.android.sdk.data.CommentQueryObj;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentsThread extends Thread {
    final Handler mHandler;
    final Context mContext;
    final CommentQueryObj mQuery;
    final String mDeviceId;
    final String mSession;

    public CommentsThread(Context ctx, Handler handle, CommentQueryObj query) {
        mHandler = handle;
        // Only the application context is kept, for the connectivity check in run(), so the thread
        // does not hold on to the caller's context.
        mContext = ctx.getApplicationContext();
        mQuery = query;
        SpipeData spData = SpipeData.instance();
        // Device id and session are read once here on the creating thread; changes made after
        // construction are not seen by run().
        mDeviceId = spData.getDeviceId(ctx);
        mSession = spData.getSession();
    }

    public void run() {
        // 104: unknown failure
        int error = SpipeData.OP_ERROR_UNKNOWN;

        try {
            String url = "https://api.service.example/data/get_comments/";
            // The version 2 endpoint takes tag_id and sort, while the other endpoint takes
            // item_type, id and the optional tag and data_url; both share count, offset, uuid,
            // session_key and the common params.
            if (mQuery.mVersion2) {
                url = "https://api.service.example/2/data/get_comments/";
            }
            StringBuilder sb = new StringBuilder(url);
            sb.append("?count=").append(mQuery.mCount);
            sb.append("&offset=").append(mQuery.mOffset);
            if (mQuery.mVersion2) {
                sb.append("&tag_id=").append(mQuery.mTagId);
                String sort = "recent";
                if (mQuery.mIsHot) {
                    sort = "hot";
                }
                sb.append("&sort=").append(sort);
            } else {
                sb.append("&item_type=").append(mQuery.mItemType);
                sb.append("&id=").append(mQuery.mId);
                // Optional values are appended only when non-empty and are URI-encoded, so a tag
                // containing '&' cannot split into a separate parameter.
                if (!StringUtils.isEmpty(mQuery.mTag)) {
                    sb.append("&tag=").append(Uri.encode(mQuery.mTag));
                }
                if (!StringUtils.isEmpty(mQuery.mDataUrl)) {
                    sb.append("&data_url=").append(Uri.encode(mQuery.mDataUrl));
                }
            }

            if (!StringUtils.isEmpty(mDeviceId)) {
                sb.append("&uuid=").append(Uri.encode(mDeviceId));
            }
            if (!StringUtils.isEmpty(mSession)) {
                sb.append("&session_key=").append(Uri.encode(mSession));
            }
            String commonParams = ToolUtils.getCommonApiParams(BaseAppData.inst().getAppContext(), true);

            // The common params are already a query string, so they are joined with a single '&';
            // a null result adds nothing.
            if (commonParams != null){
                sb.append("&").append(commonParams);
            }

            url = sb.toString();

            Logger.v("snssdk", "CommentsThread " + url);
            JSONObject jobj = null;
            String jsonResult = NetworkUtils.executeGet(204800, url);
            // A null or empty body skips parsing and falls through to the error path, still
            // carrying the unknown-failure code.
            if (jsonResult != null && jsonResult.length() != 0) {
                jobj = new JSONObject(jsonResult);
                // getString and getInt throw when a field is missing; the catch-all below then
                // leaves the error code as unknown.
                String status = jobj.getString("message");
                if ("success".equals(status)) {
                    int total = jobj.getInt("total_number");
                    JSONArray dataArray = jobj.getJSONArray("data");
                    ArrayList<CommentItem> itemList = new ArrayList<>();
                    int len = dataArray.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject comment = dataArray.getJSONObject(i);
                        CommentItem item = new CommentItem();
                        // Each element is parsed with the extractor that matches the endpoint used
                        // to build the URL.
                        if (mQuery.mVersion2) {
                            item.extractFields_v2(comment);
                        } else {
                            item.extractFields(comment);
                        }
                        itemList.add(item);
                    }
                    // Results go into the shared query object before it is sent; the return skips
                    // the error path below.
                    mQuery.mTotal = total;
                    mQuery.mData = itemList;
                    Message msg = mHandler.obtainMessage(SpipeData.MSG_COMMENTS_OK, mQuery);
                    mHandler.sendMessage(msg);
                    return;
                } else {
                    Logger.w("snssdk", "get_comments status: " + status);
                }
            }
        } catch (SocketTimeoutException ste) {
            error = SpipeData.OP_ERROR_NETWORK_TIMEOUT;
        } catch (IOException ex) {
            error = SpipeData.OP_ERROR_NETWORK_ERROR;
        } catch (Exception e) {
        }
        // The connectivity check runs after every failure and overrides any earlier code, timeouts
        // included, whenever no network is available.
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            error = SpipeData.OP_ERROR_NO_CONNECTION;
        }
        mQuery.mError = error;
        Message msg = mHandler.obtainMessage(SpipeData.MSG_COMMENTS_ERROR, mQuery);
        mHandler.sendMessage(msg);
    }
}
