/*
 * Holds the gallery's process-wide state on top of BaseAppData: the download number and GPRS
 * counter, which loadData and saveData persist, plus per-tag cover keys, cached picture lists and
 * tag verbose names, which live only in memory. Raw pictures go through getPictureData, which
 * merges them into a weak cache so each tag+id shares one Picture object. setListData and
 * getListData then store those lists under keys made by buildDataKey. Tag names and timestamps go
 * to and from PictureDBManager, and getTimestampOfTags joins them into one string. inst() works
 * only after the shared instance was created as an AppData.
 */
package com.ss.android.gallery.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.ss.android.common.AppContext;
import com.ss.android.common.util.DigestUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.gallery.base.data.Picture;
import com.ss.android.gallery.base.data.PictureRef;
import com.ss.android.gallery.base.data.TagData;
import com.ss.android.gallery.base.db.PictureDBManager;
import com.ss.android.newmedia.BaseAppData;
import com.ss.android.newmedia.data.TagInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class AppData extends BaseAppData {
    public static final int CHOICE_COUNT = 5;
    public static final int CHOICE_STEP = 20;
    
    protected static final String KEY_DOWNLOAD_NUMBER = "download_number";
    protected static final String KEY_COUNTER_UNDER_GPRS = "counter_under_gprs";
    
    protected static final String PREFIX_RECENT = "_recent_";
    protected static final String PREFIX_HOT_HISTORY = "_hot_history_";
    protected static final String PREFIX_HOT_WEEK = "_hot_week_";
    protected static final String PREFIX_HOT_MONTH = "_hot_month_";
    protected static final String PREFIX_ALL_HOT_HISTORY = "_all_hot_history_";
    protected static final String PREFIX_ALL_HOT_WEEK = "_all_hot_week_";
    protected static final String PREFIX_ALL_HOT_MONTH = "_all_hot_month_";
    protected static final String PREFIX_FAVOR = "_favor_";
    protected static final String PREFIX_FEED = "_feed_";
    
    /**
     * -1 marks "not set"; getDownloadNumber turns any value of 0 or less into 60, so the raw field
     * is only meaningful after that call.
     */
    protected int mDownloadNumber = -1;
    protected long mFavorChangeTime = 0;
    protected int mCounterUnderGPRS = 0;
    /**
     * Not written by saveData, so it starts as false again whenever the object is created anew.
     */
    protected boolean mAlertForGPRSShown = false;
    
    /**
     * Maps a tag to the MD5 hex of a thumbnail URL; filled by pickCover or setCover and never
     * persisted.
     */
    protected final Map<String, String> mCoverMap = new HashMap<String, String>();
    
    /**
     * Keys are "tag + id" strings held weakly. Each Picture keeps its key only through a
     * WeakReference and each PictureRef keeps it strongly, so an entry survives only while
     * something outside the map still holds that key string.
     */
    protected WeakHashMap<String, Picture> mPictureMap = new WeakHashMap<String, Picture>();
    
    /**
     * Keys come from buildDataKey. Values are the lists exactly as passed to setListData, not
     * copies.
     */
    protected HashMap<String, List<PictureRef>> mDataMap =
            new HashMap<String, List<PictureRef>>();
    
    protected boolean mTagMapLoaded = false;
    /**
     * Tag name to verbose name. saveGalleryTags overwrites entries here, while getTagVerbose's
     * one-time DB load only adds missing ones, so server values win over stored ones.
     */
    protected HashMap<String, String> mTagMap = new HashMap<String, String>();
    
    protected AppData(AppContext appContext, String downloadDir) {
        super(appContext, downloadDir);
    }
    
    /**
     * instanceof is false for null too, so an unset instance and one of another BaseAppData
     * subclass both throw.
     */
    public static AppData inst() {
        if (!(mInstance instanceof AppData)) {
            throw new IllegalStateException("AppData not init or invalid");
        }
        return (AppData) mInstance;
    }

    @Override
    protected void doInit(Context context) {
        super.doInit(context);

        // only a start from an activity counts as an explicit start of the download service
        if (context instanceof Activity) {
            DownloadService.setExplicitStarted(true);
            Intent downloadIntent = new Intent(context, DownloadService.class);
            context.startService(downloadIntent);
        }
    }

    @Override
    protected void loadData(SharedPreferences sp) {
        // A missing key yields -1 and 0, the same values as a fresh object.
        super.loadData(sp);
        mDownloadNumber = sp.getInt(KEY_DOWNLOAD_NUMBER, -1);
        mCounterUnderGPRS = sp.getInt(KEY_COUNTER_UNDER_GPRS, 0);
    }

    @Override
    protected void saveData(SharedPreferences.Editor editor) {
        super.saveData(editor);
        editor.putInt(KEY_DOWNLOAD_NUMBER, mDownloadNumber);
        editor.putInt(KEY_COUNTER_UNDER_GPRS, mCounterUnderGPRS);
    }

    public String getCover(String tag) {
        return mCoverMap.get(tag);
    }

    public void setCover(String tag, String urlHashKey) {
        mCoverMap.put(tag, urlHashKey);
    }

    public void pickCover(String tag) {
        // The recent list ignores hotType, so 0 is just a filler; without a stored or non-empty
        // list the cover stays as it was.
        List<PictureRef> pictures = getListData(tag, Constants.LIST_RECENT, 0);
        if (pictures != null && pictures.size() > 0) {
            Picture picture = pictures.get(0).mItem;
            String url = picture.getThumbnail();
            String urlHashKey = DigestUtils.md5Hex(url);
            setCover(tag, urlHashKey);
        }
    }
    
    /**
     * Writes only the download number and notify flag, committing synchronously. The raw
     * mDownloadNumber is written, so -1 or a value above 100 is stored as-is unless
     * getDownloadNumber ran before.
     */
    public void saveSettings(Context context) {
        // Writes into the same "app_setting" file that saveData uses.
        SharedPreferences sp = context.getSharedPreferences(SP_APP_SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(KEY_DOWNLOAD_NUMBER, mDownloadNumber);
        editor.putBoolean(KEY_NOTIFY_ENABLED, mNotifyEnabled);
        editor.commit();
    }
    
    public void setDownloadNumber(int downloadNumber) {
        mDownloadNumber = downloadNumber;
    }
    
    /**
     * Clamps to 1..100 and writes the result back, so a later saveData persists the clamped value:
     * -1 or 0 becomes 60, 150 becomes 100, 42 stays 42.
     */
    public int getDownloadNumber() {
        if (mDownloadNumber <= 0) {
            mDownloadNumber = 60;
        }
        if (mDownloadNumber > 100) {
            mDownloadNumber = 100;
        }
        return mDownloadNumber;
    }

    public int getCounterUnderGPRS() {
        return mCounterUnderGPRS;
    }

    public void setCounterUnderGPRS(int counterUnderGPRS) {
        this.mCounterUnderGPRS = counterUnderGPRS;
    }

    public boolean isAlertForGPRSShown() {
        return mAlertForGPRSShown;
    }

    public void setAlertForGPRSShown(boolean alertForGPRSShown) {
        this.mAlertForGPRSShown = alertForGPRSShown;
    }
    
    public void updateTagTimestamp(Context context, String tag) {
        PictureDBManager dbManager = PictureDBManager.getInstance(context);
        // Stored in seconds, not milliseconds.
        dbManager.updateTagTimestamp(tag, System.currentTimeMillis() / 1000);
    }

    @Override
    public String getTimestampOfTags() {
        // Builds a map from the stored tag list, then lets getTagTimestamp's rows replace entries
        // with the same tag, so their timestamps win; tags with empty names are skipped. Each tag
        // becomes "name__time" with negative times reported as 0, joined by "___": car at 120 and
        // gif at -5 give "car__120___gif__0". Order follows HashMap iteration, and no tags yield
        // "".
        PictureDBManager dbManager = PictureDBManager.getInstance(mContext);
        List<TagData> fromDBList = dbManager.getTagList(-1);
        if (fromDBList == null) {
            fromDBList = new ArrayList<TagData>();
        }
        Map<String, TagData> tagDataMap = new HashMap<String, TagData>();
        for (TagData data : fromDBList) {
            if (!StringUtils.isEmpty(data.mTag)) {
                tagDataMap.put(data.mTag, data);
            }
        }
        fromDBList = dbManager.getTagTimestamp();
        if (fromDBList == null) {
            fromDBList = new ArrayList<TagData>();
        }
        for (TagData data : fromDBList) {
            if (!StringUtils.isEmpty(data.mTag)) {
                tagDataMap.put(data.mTag, data);
            }
        }
        List<TagData> tagList = filterTags(tagDataMap);
        StringBuilder sb = new StringBuilder();
        boolean isFirst = true;
        for (TagData tag : tagList) {
            long tagTime = tag.mTimestamp;
            if (tagTime < 0L) {
                tagTime = 0L;
            }
            if (!isFirst) {
                sb.append("___");
            }
            isFirst = false;
            sb.append(tag.mTag).append("__").append(tagTime);
        }
        return sb.toString();
    }

    /**
     * Selects the tags whose timestamps are reported; by default all of them.
     * 
     * @param tagMap tag data keyed by tag name, may be null
     * @return a new list of the selected tag data, never null
     */
    protected List<TagData> filterTags(Map<String, TagData> tagMap) {
        if (tagMap == null) {
            return new ArrayList<TagData>();
        }
        return new ArrayList<TagData>(tagMap.values());
    }

    /**
     * Caches the verbose names of the given tags and stores the tags in the DB.
     * 
     * @param tagList tags to save
     */
    public void saveGalleryTags(List<TagInfo> tagList) {
        // Tags with empty names are skipped entirely. A verbose name is cached only when
        // non-empty, but the DB row is written either way. The DB is not touched when no named tag
        // remains.
        if (tagList == null || tagList.isEmpty()) {
            return;
        }

        List<TagData> tagDatas = new ArrayList<TagData>();
        for (TagInfo info : tagList) {
            if (!StringUtils.isEmpty(info.mName)) {
                if (!StringUtils.isEmpty(info.mVerbose)) {
                    mTagMap.put(info.mName, info.mVerbose);
                }
                TagData data = new TagData();
                data.mTag = info.mName;
                data.mVerbose = info.mVerbose;
                data.mTimestamp = 0; // just reset tag timestamp
                tagDatas.add(data);
            }
        }
        if (tagDatas.size() != 0) {
            PictureDBManager dbManager = PictureDBManager.getInstance(mContext);
            dbManager.insertTags(tagDatas);
        }
    }

    public long getFavorChangeTime() {
        return mFavorChangeTime;
    }

    public void setFavorChangeTime(long favorChangeTime) {
        mFavorChangeTime = favorChangeTime;
    }
    
    /**
     * A null key, from an empty tag or an unknown list/hot type, drops the data silently;
     * otherwise the list is kept by reference, so later changes by the caller show up in the
     * cache.
     */
    public void setListData(String tag, int listType, int hotType, List<PictureRef> data) {
        String key = buildDataKey(tag, listType, hotType);
        if (key != null) {
            mDataMap.put(key, data);
        }
    }
    
    /**
     * Returns a shallow copy, so callers may add or remove entries without touching the cache
     * while sharing the same PictureRef objects; null when nothing is stored or the key is
     * invalid.
     */
    public List<PictureRef> getListData(String tag, int listType, int hotType) {
        List<PictureRef> data = null;
        String key = buildDataKey(tag, listType, hotType);
        if (key != null) {
            List<PictureRef> dataSource = mDataMap.get(key);
            if (dataSource != null) {
                data = new ArrayList<PictureRef>(dataSource);
            }
        }
        return data;
    }
    
    /**
     * Picks a prefix by list type, and for LIST_HOT also by hot type, then appends the tag. Tag
     * "car" with LIST_HOT/HOT_WEEK gives "_hot_week_car", LIST_RECENT gives "_recent_car" whatever
     * hotType is, and LIST_HOT with HOT_NONE gives null.
     */
    protected String buildDataKey(String tag, int listType, int hotType) {
        String key = null;
        if (!StringUtils.isEmpty(tag)) {
            String identifier = null;
            if (listType == Constants.LIST_RECENT) {
                identifier = PREFIX_RECENT;
            } else if (listType == Constants.LIST_FAVOR) {
                identifier = PREFIX_FAVOR;
            } else if (listType == Constants.LIST_FEED) {
                identifier = PREFIX_FEED;
            } else if (listType == Constants.LIST_HOT) {
                switch (hotType) {
                    case Constants.HOT_HISTORY:
                        identifier = PREFIX_HOT_HISTORY;
                        break;
                    case Constants.HOT_WEEK:
                        identifier = PREFIX_HOT_WEEK;
                        break;
                    case Constants.HOT_MONTH:
                        identifier = PREFIX_HOT_MONTH;
                        break;
                    case Constants.HOT_ALL_HISTORY:
                        identifier = PREFIX_ALL_HOT_HISTORY;
                        break;
                    case Constants.HOT_ALL_WEEK:
                        identifier = PREFIX_ALL_HOT_WEEK;
                        break;
                    case Constants.HOT_ALL_MONTH:
                        identifier = PREFIX_ALL_HOT_MONTH;
                        break;
                    default :
                        break;
                }
            }
            if (identifier != null) {
                key  = identifier + tag;
            }
        }
        return key;
    }
    
    /**
     * Null or empty input gives an empty list. For every other item the key is mTag followed by
     * mId, e.g. "car" and 123 make "car123".
     */
    public List<PictureRef> getPictureData(List<Picture> rawList) {
        List<PictureRef> result = new ArrayList<PictureRef>(rawList == null ? 0 : rawList.size());
        if (rawList == null || rawList.isEmpty()) {
            return result;
        }
        for (Picture item : rawList) {
            String key = item.mTag + item.mId;
            Picture existData =  mPictureMap.get(key);
            if (existData == null) {
                // A first-seen picture is cached as given, and the ref gets the very String object
                // used as the map key, which keeps the weak entry alive.
                item.mRefKey = new WeakReference<String>(key);
                mPictureMap.put(key, item);
                PictureRef ref = new PictureRef(item);
                ref.mKey = key;
                result.add(ref);
            } else {
                // an already known picture takes over the latest fields
                updatePictureFields(existData, item);
                // The incoming item is dropped and the cached object returned, so every holder
                // sees the merged fields. If the cached picture's key is gone, the key from this
                // call is recorded again.
                String refKey = existData.getKey();
                if (refKey == null) {
                    refKey = key;
                    existData.mRefKey = new WeakReference<String>(refKey);
                }
                PictureRef ref = new PictureRef(existData);
                ref.mKey = refKey;
                result.add(ref);
            }
        }
        return result;
    }

    /**
     * Counts and the favored flag are copied only when positive or true, so an update carrying 0
     * or false never clears them: digg 8 stays 8 against 0 but becomes 10 against 10, and a true
     * mIsFavored is never set back here. Every other listed field is overwritten unconditionally,
     * even with null or 0.
     */
    private void updatePictureFields(Picture exist, Picture item) {
        if (exist == null || item == null) {
            return;
        }
        if (item.mBuryCount > 0) { // prevent for important field to be resetted
            exist.mBuryCount = item.mBuryCount;
        }
        if (item.mDiggCount > 0) { // prevent for important field to be resetted
            exist.mDiggCount = item.mDiggCount;
        }
        exist.mFavoriteCount = item.mFavoriteCount;
        if (item.mIsFavored) { // prevent for important field to be resetted
            exist.mIsFavored = item.mIsFavored;
        }
        exist.mWidth = item.mWidth;
        exist.mHeight = item.mHeight;
        exist.mImageWidth = item.mImageWidth;
        exist.mImageHeight = item.mImageHeight;
        exist.mUrl = item.mUrl;
        exist.mMiddle = item.mMiddle;
        exist.mThumbnail = item.mThumbnail;
        exist.mShareUrl = item.mShareUrl;
        exist.mTimeStamp = item.mTimeStamp;
        exist.mCommentCount = item.mCommentCount;
        exist.mDesc = item.mDesc;
        exist.mRank = item.mRank;
        exist.mGifMark = item.mGifMark;
    }
    
    /*
     * Returns the pictures of rawData not yet in existData, keyed by "tag + id".
     */
    public List<PictureRef> getCleanList(List<PictureRef> existData, List<PictureRef> rawData) {
        // Each accepted key is also added to the map, so duplicates within rawData are dropped too
        // and the first wins: existing [car1] and raw [car1, car2, car2] give [car2]. A null or
        // empty rawData gives an empty list.
        List<PictureRef> cleanData = new ArrayList<PictureRef>();
        if (rawData != null && !rawData.isEmpty()) {
            if (existData == null) {
                existData = new ArrayList<PictureRef>();
            }
            HashMap<String, PictureRef> pictures = new HashMap<String, PictureRef>();
            for (PictureRef ref : existData) {
                String key = ref.mItem.mTag + ref.mItem.mId;
                pictures.put(key, ref);
            }
            for (PictureRef ref : rawData) {
                String key = ref.mItem.mTag + ref.mItem.mId;
                if (!pictures.containsKey(key)) {
                    pictures.put(key, ref);
                    cleanData.add(ref);
                }
            }
        }
        return cleanData;
    }
    
    /**
     * Returns verbose for certain tag, loading the saved tags from the DB once.
     */
    public String getTagVerbose(Context context, String tag) {
        // Reads at most 1000 tags, once per object. Entries already set by saveGalleryTags are
        // kept, and an unknown tag returns null.
        if (!mTagMapLoaded) {
            PictureDBManager dbManager = PictureDBManager.getInstance(context);
            List<TagData> tagList = dbManager.getTagList(1000);
            for (TagData data : tagList) {
                if (!StringUtils.isEmpty(data.mTag) && !StringUtils.isEmpty(data.mVerbose)) {
                    if (!mTagMap.containsKey(data.mTag)) {
                        mTagMap.put(data.mTag, data.mVerbose);
                    }
                }
            }
            mTagMapLoaded = true;
        }
        return mTagMap.get(tag);
    }
    
    /**
     * Hook for subclasses to adjust the detail title; does nothing by default.
     */
    public void tweakDetailTitle(TextView titleView, String tag, int listType) {}
    
    /**
     * Hook for subclasses to adjust the tab title; does nothing by default.
     */
    public void tweakTabTitle(TextView titleView, String tag) {}
}
