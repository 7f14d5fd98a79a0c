/*
 * Record of one tag. FavoritesThread reads mSyncFavorTime as the lower time bound for fetching
 * favorites.
 */
package com.ss.android.gallery.base.data;

public class TagData {

    public String mTag;
    public String mVerbose;
    public long mTimestamp;
    public long mSyncFavorTime;
}
