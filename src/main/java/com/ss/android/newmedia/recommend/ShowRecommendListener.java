package com.ss.android.newmedia.recommend;

/**
 * A screen that can open the recommend list.
 */
public interface ShowRecommendListener {
    /**
     * Opens the recommend list from the implementing screen.
     */
    void showRecommend();
}
