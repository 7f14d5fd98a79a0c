/*
 * Carries one gallery list request to a worker thread and its result back. The final fields
 * describe the request. The worker fills mError, or mTotal and mData, before posting the same
 * object to the handler.
 */
package com.ss.android.gallery.base.data;

import java.util.List;

public class GalleryQueryObj {

    public final int mReqId;
    public final String mUrlHeader;
    public final String mTag;
    public final String mLanguage;
    public final long mMinRank;
    public final long mMaxRank;
    public final int mOffset;
    public final int mCount;
    public final int mListType;
    public final int mHotType;
    public final int mExtra;

    /**
     * These result fields are mutable because they are set after construction, on the worker
     * thread.
     */
    public int mError;
    public int mTotal;
    public List<Picture> mData;

    public GalleryQueryObj(int reqId, String urlHeader, String tag, String language,
            long minRank, long maxRank, int offset, int count,
            int listType, int hotType, int extra) {
        mReqId = reqId;
        mTag = tag;
        mUrlHeader = urlHeader;
        mLanguage = language;
        mMinRank = minRank;
        mMaxRank = maxRank;
        mOffset = offset;
        mCount = count;
        mListType = listType;
        mHotType = hotType;
        mExtra = extra;
    }
}
