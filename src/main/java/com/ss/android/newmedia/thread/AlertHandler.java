package com.ss.android.newmedia.thread;

import android.os.Handler;
import android.os.Message;

import com.ss.android.newmedia.BaseAppData;
import com.ss.android.newmedia.data.Alert;

import java.util.List;

public class AlertHandler extends Handler {
	
	public AlertHandler() {
	}
	
	@Override
	public void handleMessage(Message msg) {
		BaseAppData appData = BaseAppData.inst();
		if (appData == null || msg == null) {
			return;
		}

		// 11: request failed, 10: alert list received
		if (msg.what == 11) {

			appData.onAppAlertReceived(false, null);

		} else if (msg.what == 10) {
			try {
				@SuppressWarnings("unchecked")
				List<Alert> list = (List<Alert>) msg.obj;
				appData.onAppAlertReceived(true, list);
			} catch (Exception e) {
			}
		}
	}
}
