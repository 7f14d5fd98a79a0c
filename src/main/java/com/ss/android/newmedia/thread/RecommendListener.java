/*
 * Receives the banner fetch outcome: the raw JSON reply and the decoded banners.
 */
package com.ss.android.newmedia.thread;

import com.ss.android.newmedia.data.Banner;

import java.util.List;

public interface RecommendListener {
    void onBannerReceived(boolean success, String jsonStr, List<Banner> data);
}
