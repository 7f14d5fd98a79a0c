/*
 * Base for items given a fixed type and numeric tag id at construction; the item key is that id in
 * decimal, so a tag id of 42 gives the key "42".
 */
package com.ss.android.sdk;

/**
 * The default implementation of {@link ISpipeItem}.
 */
public abstract class SpipeItem implements ISpipeItem {

    public final SpipeCore.ItemType mItemType;

    public final long mTagId;

    protected SpipeItem(SpipeCore.ItemType itemType, long tagId) {
        this.mItemType = itemType;
        this.mTagId = tagId;
    }

    @Override
    public SpipeCore.ItemType getItemType() {
        return mItemType;
    }

    @Override
    public String getItemKey() {
        return "" + mTagId;
    }
}
