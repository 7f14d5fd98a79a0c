/*
 * Describes one paged comment request, given by offset and count, and carries back its error,
 * total and list of comments. Each constructor picks one form and zeroes or nulls the fields the
 * other form uses.
 */
package com.ss.android.sdk.data;

import java.util.List;

public class CommentQueryObj {
    public final int mReqId;
    public int mError;
    public final int mOffset;
    public final int mCount;
    
    public final String mDataUrl;
    public final long mId;
    public final String mTag;
    public final int mItemType;
    public int mTotal;
    public final boolean mIsHot;
    
    public List<CommentItem> mData;
    
    /**
     * True only for the tag-id form built by the second constructor, which leaves the data URL and
     * tag null.
     */
    public final boolean mVersion2;
    public final long mTagId;
    
    public CommentQueryObj(int reqId, String dataUrl, long id, String tag, int itemType,
            int offset, int count) {
        mReqId = reqId;
        mOffset = offset;
        mCount = count;
        mVersion2 = false;
        
        mDataUrl = dataUrl;
        mId = id;
        mTag = tag;
        mItemType = itemType;
        mTagId = 0;
        mIsHot = false;
    }
    
    public CommentQueryObj(int reqId, long tagId, boolean isHot, int offset, int count) {
        mReqId = reqId;
        mOffset = offset;
        mCount = count;
        mVersion2 = true;
        
        mTagId = tagId;
        mIsHot = isHot;
        
        mDataUrl = null;
        mId = 0;
        mTag = null;
        mItemType = 0;
    }
}
