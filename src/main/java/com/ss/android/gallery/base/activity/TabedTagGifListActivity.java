/*
 * Same tabbed tag screen, with GifListFragment in the recent and hot tabs.
 */
package com.ss.android.gallery.base.activity;

public class TabedTagGifListActivity extends TabedTagActivity {
    public TabedTagGifListActivity() {
        super(GifListFragment.class);
    }
}
