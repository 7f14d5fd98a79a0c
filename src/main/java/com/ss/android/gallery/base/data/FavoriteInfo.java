/*
 * Holds one favorite entry; which image URL serves as its thumbnail depends on whether its tag is
 * gif.
 */
package com.ss.android.gallery.base.data;

public class FavoriteInfo {

    public String tag;
    public String thumbnail;
    public String verbose;
    public String middle;
    public int number;

    @Override
    public String toString() {
        return String.format("%d %s %s", number, tag, thumbnail);
    }

    /**
     * A gif tag (matched ignoring case) picks thumbnail; any other tag, including null, picks
     * middle.
     */
    public String getThumbnail() {
        return "gif".equalsIgnoreCase(tag) ? thumbnail : middle;
    }
}
