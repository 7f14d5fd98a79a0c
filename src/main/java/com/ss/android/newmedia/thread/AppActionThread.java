/*
 * Posts a user's response to a notice or an alert in one background run, sending it to one of two
 * endpoints chosen by the notice flag. All inputs are captured in the constructor. run builds the
 * form fields, appends the common API parameters and sends a single POST, then logs the reply or
 * the exception.
 */
package com.ss.android.newmedia.thread;

import android.content.Context;

import com.ss.android.common.AppContext;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToolUtils;
import com.ss.android.newmedia.BaseAppData;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Reports to the server what the user did with an app notice or an alert: its rule id and the
 * action (0: opened or confirmed, 1: cancelled). Sent once; failures are only logged.
 */
public class AppActionThread extends Thread {

	private static final String TAG = "AppActionThread";

	static final String NOTICE_ACTION_URL = "http://i.service.example/service/1/app_notice_action/";
	static final String ALERT_ACTION_URL = "http://i.service.example/service/1/app_alert_action/";

	private final boolean mNotice;
	private final long mRuleId;
	private final int mAction;
	private final AppContext mAppContext;

	public AppActionThread(Context context, boolean notice, long ruleId, int action) {
		mNotice = notice;
		mRuleId = ruleId;
		mAction = action;
		// The app context comes from BaseAppData, not from the context argument.
		mAppContext = BaseAppData.inst().getAppContext();
	}

	@Override
	public void run() {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		String deviceId = mAppContext.getDeviceId_2();
		// The uuid field is sent only when a device id is known.
		if (!StringUtils.isEmpty(deviceId)) {
			params.add(new BasicNameValuePair("uuid", deviceId));
		}
		params.add(new BasicNameValuePair("rule_id", String.valueOf(mRuleId)));
		params.add(new BasicNameValuePair("action", String.valueOf(mAction)));
		// The common parameters are appended to the same list, after the notice-specific fields.
		ToolUtils.getCommonApiParams(mAppContext, params);
		try {
			String response = NetworkUtils.executePost(1024, mNotice ? NOTICE_ACTION_URL : ALERT_ACTION_URL, params);
			Logger.v(TAG, "action " + mRuleId + " " + mAction + ": " + response);
		} catch (Exception e) {
			Logger.d(TAG, "send action exception: " + e);
		}
	}
}
