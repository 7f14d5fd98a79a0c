/*
 * Holds per-item vote and favourite flags and counts, with a comment list that starts empty rather
 * than null.
 */
package com.ss.android.sdk.data;

import java.util.ArrayList;
import java.util.List;

public class ItemSummary {
    public boolean mFlagDigg;
    public boolean mFlagBury;
    public boolean mFlagFavorite;
    public int mDiggCount;
    public int mBuryCount;
    public int mFavoriteCount;
    public int mCommentCount;
    
    public List<CommentItem> mComments = new ArrayList<CommentItem>();
}
