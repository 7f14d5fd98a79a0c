package com.ss.android.newmedia.recommend;

/**
 * Told whether there is a new recommend list not yet seen.
 */
public interface OnRecommendChangeListener {
    /**
     * True while a new list waits unseen, false once seen.
     */
    void onRecommendStatusChanged(boolean status);
}
