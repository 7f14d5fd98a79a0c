/*
 * Describes an item that can be commented on or shared: its keys, title, URL, type and
 * context-built default texts.
 */
package com.ss.android.sdk;

import android.content.Context;

public interface ISpipeItem {
    public String getItemKey();

    public String getDataTitle();

    public String getDataUrl();

    public String getDefaultComment(Context context);

    public String getQuickShareContent(Context context);

    public String getTag();

    public SpipeCore.ItemType getItemType();

    public long getId();
}
