/*
 * Pairs a fixed Picture with a key string that can be set later.
 */
package com.ss.android.gallery.base.data;

public class PictureRef {

    public final Picture mItem;

    public String mKey;

    public PictureRef(Picture item) {
        mItem = item;
    }
}
