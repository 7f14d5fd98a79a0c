/*
 * Runs one gallery list request on a background thread. It builds a request URL from a
 * GalleryQueryObj according to its list type, fetches and parses the JSON reply into Picture
 * objects, and caches them in PictureDBManager. It then posts the same query object back to the
 * Handler. Feed lists page by rank bounds, hot lists by offset and day range, and recent lists by
 * time bounds; any other type fails at once. Items without a usable tag or a positive id are
 * skipped, and feed lists also drop gif items. The query carries the outcome: mError on failure,
 * or mTotal and mData on success.
 */
package com.ss.android.gallery.base.thread;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToolUtils;
import com.ss.android.gallery.base.AppData;
import com.ss.android.gallery.base.Constants;
import com.ss.android.gallery.base.data.GalleryQueryObj;
import com.ss.android.gallery.base.data.Picture;
import com.ss.android.gallery.base.db.PictureDBManager;
import com.ss.android.sdk.app.SpipeData;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GalleryQueryThread extends Thread {

    private static final String TAG = "GalleryQueryThread";

    static final String JSON_DATA = "data";

    static final String JSON_TOTAL_NUMBER = "total_number";

    static final String JSON_ID = "id";

    static final String JSON_TIMESTAMPE = "timestamp";

    static final String JSON_WIDTH = "width";

    static final String JSON_HEIGHT = "height";

    static final String JSON_IMAGE_WIDTH = "image_width";

    static final String JSON_IMAGE_HEIGHT = "image_height";

    static final String JSON_MIDDLE_URL = "middle_url";

    static final String JSON_LARGE_URL = "large_url";

    static final String JSON_THUMBNAIL = "thumbnail_url";

    static final String JSON_DESC = "desc";

    static final String JSON_DIGG_COUNT = "digg_count";

    static final String JSON_BURY_COUNT = "bury_count";

    static final String JSON_COMMENTS_COUNT = "comments_count";

    static final String JSON_FAVORITE_COUNT = "favorite_count";

    static final String JSON_SHARE_URL = "share_url";

    static String RECENT_HEADER = "https://i.gallery-api.example/gallery/1/recent/?tag=";

    static String HOT_HEADER = "https://i.gallery-api.example/gallery/1/top/?tag=";

    static String FEED_HEADER = "https://i.gallery-api.example/gallery/1/rank/?gif_deny=1";


    private static final String CATEGORY_FUNNY = "funny_";

    /**
     * The tag is appended as given, without encoding, after the header's tag parameter.
     */
    public static String getRecentUrl(String tag) {
        return RECENT_HEADER + tag;
    }

    public static String getHotUrl(String tag) {
        return HOT_HEADER + tag;
    }

    public static String getFeedUrl() {
        return FEED_HEADER;
    }

    /**
     * Maps the four known funny_ tags to short names, for example funny_gif to gif. Any other tag
     * is returned unchanged, including other funny_ tags and null.
     */
    static String filterTag(String tag) {
        if (tag != null && tag.startsWith(CATEGORY_FUNNY)) {
            if ("funny_heavy".equals(tag)) {
                tag = "heavy";
            } else if ("funny_comic".equals(tag)) {
                tag = "comic";
            } else if ("funny_meng".equals(tag)) {
                tag = "meng";
            } else if ("funny_gif".equals(tag)) {
                tag = "gif";
            }
        }
        return tag;
    }

    private final Context mContext;

    /**
     * Shared with the receiver once posted; this thread writes its result fields just before
     * sending.
     */
    private final GalleryQueryObj mQuery;

    private final Handler mHandler;

    private String mDeviceId;
    private String mSession;

    /**
     * The device id and session are read once here, on the creating thread, and run() uses these
     * values.
     */
    public GalleryQueryThread(Context context, Handler handler, GalleryQueryObj query) {
        mContext = context;
        mHandler = handler;
        mQuery = query;

        SpipeData spipeData = SpipeData.instance();
        mDeviceId = spipeData.getDeviceId(context);
        mSession = spipeData.getSession();
    }

    @Override
    public void run() {
        // These are the failure defaults. ok turns true only after a reply parses, so an empty
        // reply ends as MSG_ERROR with OP_ERROR_UNKNOWN.
        int error = Constants.OP_ERROR_UNKNOWN;
        boolean ok = false;
        List<Picture> listData = null;
        int total = 0;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(mQuery.mUrlHeader);

            // mUrlHeader must already hold a query parameter, since every further one is appended
            // with &.
            if (mQuery.mListType == Constants.LIST_FEED) {
                // A bound of 0 or below is left out, so 0 puts no limit on that side.
                if (mQuery.mMinRank > 0) {
                    sb.append("&min_rank=").append(mQuery.mMinRank);
                }
                if (mQuery.mMaxRank > 0) {
                    sb.append("&max_rank=").append(mQuery.mMaxRank);
                }
            } else if (mQuery.mListType == Constants.LIST_HOT) {
                // Hot lists always send the offset, even when it is 0.
                sb.append("&offset=").append(mQuery.mOffset);
                // Week types add days=7 and month types add days=30. Any other hot type sends no
                // days parameter.
                if (mQuery.mHotType == Constants.HOT_WEEK
                        || mQuery.mHotType == Constants.HOT_ALL_WEEK) {
                    sb.append("&days=7");
                } else if (mQuery.mHotType == Constants.HOT_MONTH
                        || mQuery.mHotType == Constants.HOT_ALL_MONTH) {
                    sb.append("&days=30");
                }
            } else if (mQuery.mListType == Constants.LIST_RECENT) {
                // Recent lists reuse mMinRank and mMaxRank as behot time bounds.
                if (mQuery.mMinRank > 0) {
                    sb.append("&min_behot_time=").append(mQuery.mMinRank);
                }
                if (mQuery.mMaxRank > 0) {
                    sb.append("&max_behot_time=").append(mQuery.mMaxRank);
                }
            } else {
                // An unknown list type posts MSG_ERROR with OP_ERROR_UNKNOWN without touching the
                // network. The return skips the shared post at the end.
                Logger.w(TAG, "invalid list_type: " + mQuery.mListType);
                Message msg = mHandler.obtainMessage(Constants.MSG_ERROR);
                mQuery.mError = error;
                msg.obj = mQuery;
                mHandler.sendMessage(msg);
                return;
            }

            // Language, device id and session are URL-encoded and added only when they are
            // non-empty.
            if (!StringUtils.isEmpty(mQuery.mLanguage)) {
                sb.append("&language=").append(Uri.encode(mQuery.mLanguage));
            }
            if (mQuery.mCount > 0) {
                sb.append("&count=").append(mQuery.mCount);
            }
            if (!StringUtils.isEmpty(mDeviceId)) {
                sb.append("&uuid=").append(Uri.encode(mDeviceId));
            }
            if (!StringUtils.isEmpty(mSession)) {
                sb.append("&session_key=").append(Uri.encode(mSession));
            }
            // The common parameters arrive as a ready query string and are joined with & when
            // non-null.
            String common = ToolUtils.getCommonApiParams(AppData.inst().getAppContext());
            if (common != null) {
                sb.append("&").append(common);
            }

            String url = sb.toString();
            Logger.v(TAG, "url: " + url);

            String content = NetworkUtils.executeGet(-1, url);
            if (content != null && content.length() != 0) {
                JSONObject ret = new JSONObject(content);
                // A non-success reply posts its own error and returns, so the post at the end is
                // not sent as well.
                if (!"success".equals(ret.getString("message"))) {
                    Logger.d(TAG, "get gallery list error: " + ret);
                    Message msg = mHandler.obtainMessage(Constants.MSG_ERROR);
                    mQuery.mError = error;
                    msg.obj = mQuery;
                    mHandler.sendMessage(msg);
                    return;
                }
                // total_number defaults to 0 when it is absent.
                total = ret.optInt(JSON_TOTAL_NUMBER);
                JSONArray items = ret.getJSONArray(JSON_DATA);

                int len = items.length();
                listData = new ArrayList<Picture>();
                for (int i = 0; i < len; ++i) {
                    JSONObject item = items.getJSONObject(i);
                    Picture pic = new Picture();
                    // A present, non-null m_tag takes precedence over verified_tag, and only
                    // verified_tag goes through filterTag. For example, verified_tag funny_comic
                    // with no m_tag becomes comic.
                    pic.mTag = item.optString("verified_tag", null);
                    if (!item.isNull("m_tag")) {
                        pic.mTag = item.optString("m_tag", null);
                    } else {
                        if (pic.mTag != null) {
                            pic.mTag = filterTag(pic.mTag);
                        }
                    }
                    // Items left with no tag after this step are dropped.
                    if (StringUtils.isEmpty(pic.mTag)) {
                        continue;
                    }

                    // getLong throws on a missing id, which fails the whole request. An id of 0 or
                    // below skips only that item.
                    pic.mId = item.getLong(JSON_ID);
                    if (pic.mId <= 0) {
                        continue;
                    }
                    pic.mWidth = item.optInt(JSON_WIDTH);
                    pic.mHeight = item.optInt(JSON_HEIGHT);
                    pic.mImageWidth = item.optInt(JSON_IMAGE_WIDTH);
                    pic.mImageHeight = item.optInt(JSON_IMAGE_HEIGHT);
                    pic.mTimeStamp = item.optLong(JSON_TIMESTAMPE);
                    pic.mUrl = item.optString(JSON_LARGE_URL);
                    pic.mMiddle = item.optString(JSON_MIDDLE_URL);
                    pic.mThumbnail = item.optString(JSON_THUMBNAIL);
                    // When thumbnail_url is missing or empty, the thumbnail is derived from the
                    // middle URL by renaming bmiddle to thumbnail.
                    if (StringUtils.isEmpty(pic.mThumbnail) && pic.mMiddle != null) {
                        pic.mThumbnail = pic.mMiddle.replaceAll("bmiddle", "thumbnail");
                    }
                    pic.mShareUrl = item.optString(JSON_SHARE_URL);

                    pic.mDesc = item.optString(JSON_DESC);
                    pic.mDiggCount = item.optInt(JSON_DIGG_COUNT);
                    pic.mBuryCount = item.optInt(JSON_BURY_COUNT);
                    pic.mFavoriteCount = item.optInt(JSON_FAVORITE_COUNT);
                    pic.mCommentCount = item.optInt(JSON_COMMENTS_COUNT);

                    pic.mGifMark = item.optBoolean("gif_mark");
                    // Feed items keep the server's rank, while other lists use the item's
                    // timestamp as the rank.
                    if (mQuery.mListType == Constants.LIST_FEED) {
                        pic.mRank = item.optLong("rank");
                    } else {
                        pic.mRank = pic.mTimeStamp;
                    }
                    // the feed list leaves out gif pictures
                    if (mQuery.mListType != Constants.LIST_FEED || !pic.mGifMark) {
                        listData.add(pic);
                    }
                }
                // Nothing is written to the database when every item was skipped.
                if (listData.size() > 0) {
                    PictureDBManager db = PictureDBManager.getInstance(mContext);
                    // Loading the first hot page clears the stored hot items for this tag and hot
                    // type before the new ones are inserted.
                    if (mQuery.mListType == Constants.LIST_HOT && mQuery.mOffset == 0) {
                        db.deleteHot(mQuery.mTag, mQuery.mHotType);
                    }
                    // Only pages that start below OFFLINE_COUNT are cached; deeper pages are
                    // returned but not stored.
                    if (mQuery.mOffset < Constants.OFFLINE_COUNT) {
                        db.insertList(listData, mQuery.mListType, mQuery.mHotType);
                    }
                }
                // ok is set even when no item survived filtering, so that case is a success with
                // an empty list.
                ok = true;
            }
        } catch (SocketTimeoutException e) {
            error = Constants.OP_ERROR_NETWORK_TIMEOUT;
        } catch (IOException e) {
            Logger.v(TAG, "get list ioexception: " + e);
            error = Constants.OP_ERROR_NETWORK_ERROR;
        } catch (Exception e) {
            error = Constants.OP_ERROR_UNKNOWN;
            Logger.w(TAG, "get list exception: " + e);
        }
        // One post covers both success and caught exceptions. The same query object goes back with
        // either mError set, or mTotal and mData set.
        Message msg = mHandler
                .obtainMessage(ok ? Constants.MSG_OK : Constants.MSG_ERROR);
        if (!ok) {
            mQuery.mError = error;
        } else {
            mQuery.mTotal = total;
            mQuery.mData = listData;
        }
        msg.obj = mQuery;
        mHandler.sendMessage(msg);
    }
}
