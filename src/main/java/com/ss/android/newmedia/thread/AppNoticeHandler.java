/*
 * Passes the result of an app notice fetch to BaseAppData on the thread whose Looper this handler
 * was bound to when it was created. MSG_ERROR reports failure with a null list, and MSG_OK reports
 * success with the list.
 */
package com.ss.android.newmedia.thread;

import android.os.Handler;
import android.os.Message;

import com.ss.android.newmedia.AbsConstants;
import com.ss.android.newmedia.BaseAppData;
import com.ss.android.newmedia.data.AppNotice;

import java.util.List;

public class AppNoticeHandler extends Handler {

	public AppNoticeHandler() {
	}

	@Override
	public void handleMessage(Message msg) {
		BaseAppData appData = BaseAppData.inst();
		if (appData == null || msg == null) {
			return;
		}

		if (msg.what == AbsConstants.MSG_ERROR) {

			appData.onAppNoticeReceived(false, null);

		} else if (msg.what == AbsConstants.MSG_OK) {
			try {
				// The list comes from AppNoticeThread. A failed cast or an exception from the
				// callback is caught, and nothing further is reported.
				@SuppressWarnings("unchecked") List<AppNotice> list = (List<AppNotice>) msg.obj;
				appData.onAppNoticeReceived(true, list);
			} catch (Exception e) {
			}
		}
	}
}
