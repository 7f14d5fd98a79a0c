/*
 * Opens the target of a tapped recommend banner and saves recommended gallery tags through
 * AppData. onBannerClicked branches on the banner action, compared without case. Download banners
 * run or fetch an app, while API and API-list banners open a flow screen or a GIF list screen,
 * picked by how many URLs the banner carries. Each branch first logs a "recommend" analytics event
 * labelled with the banner name.
 */
package com.ss.android.gallery.base.activity;

import android.content.Intent;
import android.os.Bundle;

import com.ss.android.common.lib.AsyncMobClickTask;
import com.ss.android.common.util.ToolUtils;
import com.ss.android.gallery.base.AppData;
import com.ss.android.newmedia.data.Banner;
import com.ss.android.newmedia.data.TagInfo;
import com.ss.android.newmedia.recommend.BaseRecommendFragment;

import java.util.List;

public class RecommendFragment extends BaseRecommendFragment {
    
    @Override
    protected void onBannerClicked(Banner banner) {
        // A download banner without URLs can only run the app when it is installed.
        if (banner.action.equalsIgnoreCase(Banner.ACTION_DOWNLOAD)) {
            onEvent(banner.name);
            // Only the first URL is used; when there are no URLs the download URL is null.
            String downloadUrl = banner.actionUrls != null && banner.actionUrls.length > 0
                    ? banner.actionUrls[0] : null;
            ToolUtils.runApplication(getActivity(), banner.packageName, downloadUrl);
        } else if (banner.action.equalsIgnoreCase(Banner.ACTION_API)) {
            onEvent(banner.name + "_list");
            // A banner without URLs opens nothing, though the event above has already been logged.
            if (banner.actionUrls != null && banner.actionUrls.length > 0) {
                Intent intent = null;
                // One URL opens a single list; two or more open a tabbed screen, with the second
                // URL passed as "hot_url_header" and any further URLs ignored. Since the length is
                // above zero here, one of the two intents is always created.
                if (banner.actionUrls.length == 1) {
                    intent = new Intent(getActivity(), FlowActivity.class);
                } else if (banner.actionUrls.length > 1) {
                    intent = new Intent(getActivity(), TabedTagActivity.class);
                }
                Bundle bundle = new Bundle();
                bundle.putString("title", banner.verboseName);
                bundle.putString("tag", banner.name);
                bundle.putString("url_header", banner.actionUrls[0]);
                if (banner.actionUrls.length > 1) {
                    bundle.putString("hot_url_header", banner.actionUrls[1]);
                }
                intent.putExtras(bundle);
                startActivity(intent);
            }
        } else if (banner.action.equalsIgnoreCase(Banner.ACTION_API_LIST)) {
            onEvent(banner.name + "_list");
            if (banner.actionUrls != null && banner.actionUrls.length > 0) {
                Intent intent = null;
                // Same choice as the API branch but for GIF lists: one URL gives GifListActivity,
                // more give TabedTagGifListActivity.
                if (banner.actionUrls.length == 1) {
                    intent = new Intent(getActivity(), GifListActivity.class);
                } else if (banner.actionUrls.length > 1) {
                    intent = new Intent(getActivity(), TabedTagGifListActivity.class);
                }
                Bundle bundle = new Bundle();
                bundle.putString("title", banner.verboseName);
                bundle.putString("tag", banner.name);
                bundle.putString("url_header", banner.actionUrls[0]);
                if (banner.actionUrls.length > 1) {
                    bundle.putString("hot_url_header", banner.actionUrls[1]);
                }
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    }
    
    @Override
    protected void saveGalleryTags(List<TagInfo> recommendList) {
        // Tags are kept by the AppData singleton, not by SingleAppData.
        AppData.inst().saveGalleryTags(recommendList);
    }
    
    protected void onEvent(String labelName) {
        AsyncMobClickTask.onEvent(getActivity(), "recommend",
                labelName);
    }
}
