/*
 * Handles the app's quit and kill events: quitting stops the download service and cancels its two
 * notifications, and being killed closes the picture database, and the base helper's own handling
 * runs last in both cases.
 */
package com.ss.android.gallery.base;

import android.app.Activity;
import android.content.Intent;

import com.ss.android.gallery.base.db.PictureDBManager;
import com.ss.android.newmedia.BaseMainHelper;

public class MainHelper extends BaseMainHelper {

	public MainHelper(Activity context) {
        super(context);
    }

    @Override
	protected void onAppQuit() {
        Intent intent = new Intent(mContext, DownloadService.class);
        mContext.stopService(intent);
        DownloadService.setExplicitStarted(false);
        DownloadService.onQuit();
        // mNm can be null, so the downloading and download-done notifications are cancelled only
        // when it has been set.
        if (mNm != null) {
            mNm.cancel(R.id.notify_downloading);
            mNm.cancel(R.id.notify_download_done);
        }
	    super.onAppQuit();
	}

	@Override
	protected void onAppKill() {
	    PictureDBManager.closeDB();
		super.onAppKill();
	}

}
