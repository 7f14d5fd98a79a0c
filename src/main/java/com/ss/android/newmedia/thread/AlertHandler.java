/*
 * Passes the result of an alert fetch to BaseAppData on the thread whose Looper this handler was
 * bound to when it was created. MSG_ERROR reports failure with no list, and MSG_OK reports success
 * with the message's list.
 */
package com.ss.android.newmedia.thread;

import android.os.Handler;
import android.os.Message;

import com.ss.android.newmedia.AbsConstants;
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

		if (msg.what == AbsConstants.MSG_ERROR) {

			appData.onAppAlertReceived(false, null);

		} else if (msg.what == AbsConstants.MSG_OK) {
			try {
				// The object is the list AlertThread built. An exception from the cast or the
				// callback is caught, and nothing else is reported.
				@SuppressWarnings("unchecked")
				List<Alert> list = (List<Alert>) msg.obj;
				appData.onAppAlertReceived(true, list);
			} catch (Exception e) {
			}
		}
	}
}
