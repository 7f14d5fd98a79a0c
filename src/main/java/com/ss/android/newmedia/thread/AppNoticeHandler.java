package com.ss.android.newmedia.thread;

import android.os.Handler;
import android.os.Message;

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

		// 11: request failed, 10: notice list received
		if (msg.what == 11) {

			appData.onAppNoticeReceived(false, null);

		} else if (msg.what == 10) {
			try {
				@SuppressWarnings("unchecked") List<AppNotice> list = (List<AppNotice>) msg.obj;
				appData.onAppNoticeReceived(true, list);
			} catch (Exception e) {
			}
		}
	}
}
