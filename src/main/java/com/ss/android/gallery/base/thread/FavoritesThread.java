/*
 * Downloads image favorites for one tag in pages of 500 on a background thread, stores them
 * through PictureDBManager and reports the outcome to a Handler. With useSync, it first looks up
 * the tag's stored sync time and passes it as the lower time bound of each request. Each page is
 * fetched, parsed into Picture objects and inserted before the next is requested. Any failure
 * posts MSG_ERROR with an error code in arg1 and stops. On success it saves the start time as the
 * tag's new sync time and posts MSG_OK with the inserted count in arg1.
 */
package com.ss.android.gallery.base.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.gallery.base.Constants;
import com.ss.android.gallery.base.data.Picture;
import com.ss.android.gallery.base.data.TagData;
import com.ss.android.gallery.base.db.PictureDBManager;
import com.ss.android.sdk.SpipeCore;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoritesThread extends Thread {

    static final String TAG = "FavoritesThread";
    /**
     * This is the upper bound on the offset, so with pages of 500 at most three requests run, at
     * offsets 0, 500 and 1000.
     */
    static final int MAX_COUNT = 1500;

    String mTag;
    Context mContext;
    Handler mHandler;
    boolean mUseSyncTime;

    public FavoritesThread(Context context, Handler handler, String tag, boolean useSync) {
        // Keeps the application context instead of the caller's context.
        mContext = context.getApplicationContext();
        mHandler = handler;
        mTag = tag;
        mUseSyncTime = useSync;
    }

    @Override
    public void run() {
        // A null or empty tag fails at once with OP_ERROR_UNKNOWN, before any database or network
        // access.
        if (mTag == null || mTag.length() == 0) {
            Message msg = mHandler.obtainMessage(Constants.MSG_ERROR);
            msg.arg1 = Constants.OP_ERROR_UNKNOWN;
            mHandler.sendMessage(msg);
            return;
        }

        PictureDBManager db = PictureDBManager.getInstance(mContext);

        // Stays 0 when sync is off or when no stored tag matches mTag.
        long minTimestamp = 0;
        if (mUseSyncTime) {
            List<TagData> listTags = db.getTagList(0);
            for (TagData listTag : listTags) {
                if (mTag.equals(listTag.mTag)) {
                    minTimestamp = listTag.mSyncFavorTime;
                    break;
                }
            }
        }

        int hasSyncCount = 0;
        boolean ok;
        int error;
        int offset = 0;
        // The time is taken in seconds before the first request. That way, favorites added while
        // paging still fall inside the next sync's window.
        long saveSyncTime = System.currentTimeMillis() / 1000;
        while (offset < MAX_COUNT) {
            String apiUrl = SpipeCore.getFavoritesUrl(mContext, SpipeCore.ItemType.IMAGE, offset,
                    500, minTimestamp);
            offset += 500;
            // An empty URL from SpipeCore aborts the whole sync with OP_ERROR_UNKNOWN.
            if (StringUtils.isEmpty(apiUrl)) {
                Message msg = mHandler.obtainMessage(Constants.MSG_ERROR);
                msg.arg1 = Constants.OP_ERROR_UNKNOWN;
                mHandler.sendMessage(msg);
                return;
            }
            apiUrl = apiUrl + "&tag=" + mTag;
            Logger.v(TAG, apiUrl);
            // These are reset for each page, so a failure on this page is not hidden by an earlier
            // page's success.
            ok = false;
            error = Constants.OP_ERROR_UNKNOWN;
            List<Picture> listFavor = new ArrayList<Picture>();
            try {
                String content = NetworkUtils.executeGet(-1, apiUrl);
                if (content != null && content.length() != 0) {
                    JSONObject ret = new JSONObject(content);
                    // A reply whose message is not success leaves ok false, so the page counts as
                    // failed.
                    if (!"success".equals(ret.getString("message"))) {
                        Logger.d(TAG, "get_favorites error: " + ret);
                        error = Constants.OP_ERROR_UNKNOWN;
                    } else {
                        JSONArray items = ret.getJSONArray("data");

                        int len = items.length();
                        for (int i = 0; i < len; ++i) {
                            JSONObject item = items.getJSONObject(i);
                            Picture p = new Picture();
                            p.mTag = mTag;
                            p.mWidth = item.optInt("width");
                            p.mHeight = item.optInt("height");
                            p.mImageWidth = item.optInt("image_width");
                            p.mImageHeight = item.optInt("image_height");
                            p.mUrl = item.optString("large_url");
                            p.mTimeStamp = item.optLong("timestamp");
                            // middle_url, id and desc use getString and getLong, so a missing one
                            // throws and fails the whole page as OP_ERROR_UNKNOWN. The other
                            // fields fall back to defaults.
                            p.mMiddle = item.getString("middle_url");
                            // The thumbnail is first derived from the middle URL by renaming
                            // bmiddle to thumbnail. It is then replaced when the reply has a
                            // non-null thumbnail_url.
                            p.mThumbnail = p.mMiddle.replaceAll("bmiddle", "thumbnail");
                            if (!item.isNull("thumbnail_url")) {
                                p.mThumbnail = item.getString("thumbnail_url");
                            }
                            p.mId = item.getLong("id");
                            p.mDesc = item.getString("desc");
                            p.mShareUrl = item.optString("share_url");
                            p.mFavorTimeStamp = item.optLong("favorite_time");

                            listFavor.add(p);
                        }
                        ok = true;
                    }
                }
            } catch (SocketTimeoutException e) {
                error = Constants.OP_ERROR_NETWORK_TIMEOUT;
            } catch (IOException e) {
                error = Constants.OP_ERROR_NETWORK_ERROR;
                Logger.v(TAG, "get list ioexception: " + e);
            } catch (Exception e) {
                error = Constants.OP_ERROR_UNKNOWN;
                Logger.w(TAG, "get list exception: " + e);
            }
            Logger.v(TAG, "favor list size: " + listFavor.size());

            if (!ok) {
                // No connectivity overrides whatever error was recorded.
                if (!NetworkUtils.isNetworkAvailable(mContext)) {
                    error = Constants.OP_ERROR_NO_CONNECTION;
                }
                Message msg = mHandler.obtainMessage(Constants.MSG_ERROR);
                msg.arg1 = error;
                mHandler.sendMessage(msg);
                return;
            }
            if (listFavor.size() > 0) {
                // Adds what insertFavorList reports, which is not necessarily the number of items
                // received.
                hasSyncCount += db.insertFavorList(listFavor);
            }
            // A short page ends paging, while a full page of 500 requests the next one. For
            // example, pages of 500 and then 120 stop after two requests.
            if (listFavor.size() < 500) {
                break;
            }
        }

        // This is reached only when every page succeeded, since each failure returned earlier
        // without saving a sync time.
        db.updateTagSyncTime(mTag, saveSyncTime);
        Message msg = mHandler.obtainMessage(Constants.MSG_OK);
        msg.arg1 = hasSyncCount;
        mHandler.sendMessage(msg);
    }
}
