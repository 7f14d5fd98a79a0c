/*
 * Callbacks used by GalleryPopupMenuHelper: which optional items to show, the download and sync
 * actions, the anchor view, a tag passed on, and the settings screen class.
 */
package com.ss.android.gallery.base;

import android.app.Activity;
import android.view.View;

/**
 * GalleryPopupMenuHelper 中的回调接口
 */

public interface GalleryPopupMenuContext {
    // 是否需要显示下载项
    public boolean needShowDownloadItem();
    // 是否需要显示同步喜欢
    public boolean needShowSyncFavorItem();
    public void handleDownload();
    public void handleSyncFavor();
    public View getHostingView();
    public String getTag();
    public Class<? extends Activity> getSettingActivityClass();
}
