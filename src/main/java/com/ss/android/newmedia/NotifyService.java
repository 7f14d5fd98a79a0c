/*
 * Polls a notify endpoint at scheduled half-hour slots of the day and shows a status-bar
 * notification with the summed update count. The static init stores the app name, channel, device
 * id and a sorted slot list. scheduleAlarm and doSchedule turn the next slot into an RTC alarm
 * that restarts this service. doStart then re-arms that alarm and, if the app has not been active
 * for 20 minutes, runs checkNotification on a worker thread, which reports back through mHandler
 * to handleMsg. updateActive separately records app activity and sends a throttled active-event
 * POST.
 */
package com.ss.android.newmedia;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ss.android.common.AppContext;
import com.ss.android.common.app.AppHooks;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToolUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class NotifyService extends Service {

	static final String TAG = "NotifyService";

	public static final String BUNDLE_FROM_NOTIFICATION = "from_notification";

	static final String ACTIVE_URL = "https://i.notify.example/service/1/app_logout/";
	public static final String NOTIFY_URL = "https://i.notify.example/service/1/app_notify/";

	static final Object mLock = new Object();

	Handler mHandler;

	/**
	 * Message codes for mHandler: arg1 of MSG_UPDATE_NUMBER carries the count and arg2 carries
	 * next_time, while MSG_SCHEDULE_RETRY carries nothing.
	 */
	static final int MSG_UPDATE_NUMBER = 1;
	static final int MSG_SCHEDULE_RETRY = 2;

	BaseAppData mAppData;

	/**
	 * These statics are set by init; doSchedule, doStart and updateActive all return early while
	 * any of the ones they check is null or empty.
	 */
	static String mAppName = null;
	static String mChannel = null;
	static String mDeviceId = null;

	/**
	 * Sorted slot indexes in 0..47, each meaning a half hour after local midnight, or null when no
	 * valid slot exists.
	 */
	static int[] mSchedule = null;

	/**
	 * Millisecond wall-clock stamps: updateActive sets mLastActiveTime and mLastSendTime, and
	 * doStart sets mLastNotifyTime.
	 */
	static long mLastActiveTime = 0;
	static long mLastSendTime = 0;
	static long mLastNotifyTime = 0;

	static SimpleDateFormat mFmt;

	/**
	 * Must run before any scheduling or checking, because every entry point bails out while the
	 * app name or channel is unset.
	 */
	public static void init(Context ctx, String appName, String channel, int[] schedule) {
		mAppName = appName;
		mChannel = channel;
		try {
			mFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		} catch (Exception e) {
			// ignore
		}
		try {
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			mDeviceId = tm.getDeviceId();
			if (mDeviceId == null)
				mDeviceId = "";
		} catch (Exception e) {
			mDeviceId = "";
		}

		// At most 48 entries are kept, and out-of-range values become -1 so that sorting pushes
		// them to the front; for example {50, 3, 20} becomes {-1, 3, 20}.
		if (schedule != null && schedule.length != 0) {
			int count = (schedule.length > 48) ? 48 : schedule.length;
			int[] temp = new int[count];
			for (int i = 0; i < count; i++) {
				temp[i] = (schedule[i] < 0 || schedule[i] >= 48) ? -1 : schedule[i];
			}
			Arrays.sort(temp);
			// After sorting, a negative last element means every entry was out of range, so
			// scheduling is turned off.
			if (temp[count - 1] < 0)
				mSchedule = null;
			else
				mSchedule = temp;
		} else {
			mSchedule = null;
		}
	}

	/**
	 * Records the time of app activity, which doStart uses to skip checks while the app is in
	 * recent use, and sends at most one active event every 15 minutes when a network is available.
	 */
	public static void updateActive(Context ctx) {
		if (mAppName == null || mAppName.length() == 0)
			return;
		if (mChannel == null || mChannel.length() == 0)
			return;
		if (mDeviceId == null || mDeviceId.length() == 0)
			return;
		long now = System.currentTimeMillis();
		mLastActiveTime = now;
		if (now - mLastSendTime > 15 * 60 * 1000) {
			if (NetworkUtils.isNetworkAvailable(ctx)) {
				mLastSendTime = now;
				Thread sendThread = new Thread() {
					@Override
					public void run() {
						sendActiveEvent();
					}
				};
				sendThread.start();
			}
		}
	}

	/**
	 * Runs on its own thread and makes up to two POST attempts; a null or empty response or a
	 * non-I/O exception ends the loop, and I/O errors move on to the next attempt.
	 */
	static void sendActiveEvent() {
		ArrayList<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("uuid", mDeviceId));
		parameters.add(new BasicNameValuePair("app_name", mAppName));
		parameters.add(new BasicNameValuePair("platform", "android"));
		parameters.add(new BasicNameValuePair("channel", mChannel));
		Logger.d(TAG, "send active event");
		for (int i = 0; i < 2; i++) {
			try {
				String str = NetworkUtils.executePost(1024, ACTIVE_URL, parameters);
				if (str == null)
					break;
				if (str.length() == 0)
					break;
			} catch (SocketTimeoutException e) {
				continue;
			} catch (IOException e) {
				continue;
			} catch (Exception e) {
				break;
			}
		}
	}

	/**
	 * Runs on a worker thread and never touches the UI directly; every outcome is handed to
	 * mHandler as a message or, after a retryable failure, the method returns without one.
	 */
	void checkNotification() {
		ArrayList<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("uuid", mDeviceId));
		String tagTimestamp = mAppData.getTimestampOfTags();
		Logger.d(TAG, "tag_timestamp=" + tagTimestamp);
		// Without a tag timestamp no request is made, and the else branch reports zero updates,
		// which only clears any existing notification.
		if(!StringUtils.isEmpty(tagTimestamp)){
			parameters.add(new BasicNameValuePair("tag_timestamp", tagTimestamp));
			AppContext ctx = mAppData.getAppContext();
			if (ctx == null) {
				parameters.add(new BasicNameValuePair("platform", "android"));
				parameters.add(new BasicNameValuePair("app_name", mAppName));
			} else {
				ToolUtils.getCommonApiParams(ctx, parameters);
			}
			try {
				String str = Arrays.toString(parameters.toArray());
				Logger.v(TAG, "app_notify " + NOTIFY_URL + " " + str);
			} catch (Exception e) {
				// ignore
			}
			// number stays -1 unless a response is parsed, and retry records whether the last
			// failure was an I/O error.
			boolean retry = false;
			int number = -1;
			long sleepTime = 0;
			int next_time = -1;
			// Up to four attempts with doubling back-off: the delays before attempts are 0, 15, 30
			// and 60 seconds, and the 90-second cap is checked before each sleep.
			for (int i = 0; i < 4; i++) {
				retry = false;
				if (sleepTime > 3 * 30 * 1000)
					sleepTime = 3 * 30 * 1000;
				try {
					if (sleepTime > 0)
						Thread.sleep(sleepTime);
					if (sleepTime <= 0) {
						sleepTime = 15000;
					} else {
						sleepTime *= 2;
					}
					String str = NetworkUtils.executePost(50 * 1024, NOTIFY_URL, parameters);
					if (str == null)
						break;
					if (str.length() == 0)
						break;
					Logger.d(TAG, "notify response: " + str);
					JSONObject json = new JSONObject(str);
					// A well-formed reply whose message is not "success" counts as zero updates
					// rather than a failure, so no retry is scheduled.
					if (!"success".equals(json.getString("message"))) {
						number = 0;
						break;
					}
					next_time = json.optInt("next_time", -1);
					JSONObject data = json.getJSONObject("data");
					JSONObject numbers = data.getJSONObject("update_numbers");
					// The count is the sum of all values under update_numbers with non-empty keys
					// and negatives clamped to 0; for example {"a":3,"b":-2,"c":4} gives 7.
					Iterator<String> it = numbers.keys();
					int sum = 0;
					while (it.hasNext()) {
						String key = it.next();
						if (key == null || key.length() == 0)
							continue;
						int n = numbers.optInt(key);
						if (n < 0)
							n = 0;
						sum += n;
					}
					if (sum < 0)
						sum = 0;
					number = sum;
					break;
				} catch (SocketTimeoutException e) {
					retry = true;
					continue;
				} catch (IOException e) {
					retry = true;
					continue;
				} catch (Exception e) {
					Logger.d(TAG, "check notify error " + e);
					break;
				}
			}
			// Only an I/O failure with no parsed result leads to a retry alarm; a parse error or a
			// null response falls through and sends -1, which handleMsg ignores.
			if (number < 0 && retry) {
				Logger.d(TAG, "schedule retry");
				mHandler.sendEmptyMessage(MSG_SCHEDULE_RETRY);
				return;
			}

			String nowStr = "";
			if (mFmt != null)
				nowStr = mFmt.format(new Date());
			final String appName = mAppName != null ? mAppName : "";
			Logger.i(TAG, appName + " update number " + number + " " + nowStr);
			Message msg = mHandler.obtainMessage(MSG_UPDATE_NUMBER);
			msg.arg1 = number;
			msg.arg2 = next_time;
			mHandler.sendMessage(msg);
		}else{
			// 没有标签时间戳时直接报告0条更新
			Message msg = mHandler.obtainMessage(MSG_UPDATE_NUMBER);
			msg.arg1 = 0;
			msg.arg2 = -1;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * mStoped is set by onDestroy so the worker thread does not call stopSelf on a destroyed
	 * service; mChecking keeps doStart from launching a second check while one runs.
	 */
	boolean mStoped = false;
	boolean mChecking = false;

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void onCreate() {
		mAppData = BaseAppData.inst();

		AppHooks.InitHook hook = AppHooks.getInitHook();
		if (null != hook) {
			hook.tryInit(this);
		}

		mNm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// The Handler is bound to the looper of the thread running onCreate, so handleMsg runs
		// there rather than on the checking thread.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				NotifyService.this.handleMsg(msg);
			}
		};
	}

	@Override
	public void onDestroy() {
		mStoped = true;
	}

	static boolean mEnableNotify = true;

	public static void setEnableNotify(boolean flag) {
		mEnableNotify = flag;
	}

	public static void scheduleAlarm(Context ctx) {
		if (mEnableNotify)
			doSchedule(ctx, false);
	}

	/**
	 * Picks the first slot more than 15 minutes in the future, or the earliest slot tomorrow. With
	 * slots {16, 36}, at 10:00 the alarm is 18:00; at 20:00 it is 08:00 the next day. Up to 120
	 * random minutes are then added.
	 */
	private static void doSchedule(Context ctx, boolean retry) {
		if (mAppName == null || mAppName.length() == 0)
			return;
		if (mChannel == null || mChannel.length() == 0)
			return;
		int[] schedule = mSchedule;
		if (schedule == null || schedule.length == 0 || schedule[schedule.length - 1] < 0)
			return;

		long now = System.currentTimeMillis();
		GregorianCalendar cal = new GregorianCalendar();
		int year = cal.get(GregorianCalendar.YEAR);
		int month = cal.get(GregorianCalendar.MONTH);
		int date = cal.get(GregorianCalendar.DATE);
		long todayStart = new GregorianCalendar(year, month, date).getTimeInMillis();

		int next = -1;
		int first = -1;
		// Since mSchedule is sorted, the first valid entry met is the earliest slot, which is kept
		// for the next-day fallback.
		for (int i = 0; i < schedule.length; i++) {
			if (schedule[i] < 0 || schedule[i] >= 48)
				continue;
			if (first < 0)
				if (schedule[i] >= 0)
					first = schedule[i];
			long predict = todayStart + schedule[i] * 30 * 60 * 1000;
			if (predict > now + 15 * 60 * 1000) {
				next = i;
				break;
			}
		}

		long actualNext = 0;
		if (next < 0) {
			if (first < 0)
				return;
			actualNext = todayStart + 24 * 60 * 60 * 1000 + first * 30 * 60 * 1000;
		} else {
			actualNext = todayStart + schedule[next] * 30 * 60 * 1000;
		}

		// A retry alarm fires no later than one hour from now, before the random delay is added.
		if (retry) {
			long tryNext = now + 60 * 60 * 1000;
			if (tryNext < actualNext)
				actualNext = tryNext;
		}

		Intent intent = new Intent(ctx, NotifyService.class);
		PendingIntent pi = PendingIntent.getService(ctx, 0, intent, 0);
		AlarmManager am = (AlarmManager) ctx.getSystemService(ALARM_SERVICE);

		final int MAX_RANDOM_TIME = 120 * 60 * 1000;
		int rnd = (int) (MAX_RANDOM_TIME * Math.random());
		if (rnd < 0 || rnd > MAX_RANDOM_TIME)
			rnd = MAX_RANDOM_TIME;
		actualNext += rnd;
		if (mFmt != null) {
			String name = mAppName;
			if (name == null)
				name = "";
			if (retry)
				name += " R";
			Logger.i(TAG, "re-schedule (" + name + " " + mFmt.format(new Date(now)) + ") " + mFmt.format(new Date(actualNext)));
		}
		// The PendingIntent always uses request code 0 and the same intent, so cancelling it
		// replaces any alarm set earlier rather than stacking a second one.
		am.cancel(pi);
		am.set(AlarmManager.RTC, actualNext, pi);
	}

	NotificationManager mNm;

	/**
	 * Runs on the handler thread and turns worker results into a retry alarm or a notification.
	 */
	void handleMsg(Message msg) {
		if (msg.what == MSG_SCHEDULE_RETRY) {
			doSchedule(this, true);
		} else if (msg.what == MSG_UPDATE_NUMBER) {
			if (mNm == null)
				return;
			int number = msg.arg1;
			if (number < 0)
				return;
			// Any earlier update notification is removed before the new count is judged, so a zero
			// count leaves none showing.
			mNm.cancel(R.id.ssl_notify_update_number);

			final int next_time = msg.arg2;
			Logger.d(TAG, "got next_time: " + next_time);
			// next_time is saved only when it is a valid slot index 0..47 that differs from the
			// stored value; -1 from a missing field is skipped.
			if (next_time >= 0 && next_time < 48 && next_time != mAppData.getNotifyTime()) {
				mAppData.saveNotityTime(this, next_time);
			}

			if (number == 0)
				return;
			try {
				// 不要在app正在前台的时候给用户弹出notification
				ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
				if (list == null)
					list = new ArrayList<ActivityManager.RunningAppProcessInfo>();
				final String pkgName = getPackageName();
				for (ActivityManager.RunningAppProcessInfo info : list) {
					if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
						if (info.pkgList == null || info.pkgList.length == 0)
							continue;
						for (String pkgName2 : info.pkgList) {
							if (pkgName.equals(pkgName2)) {
								Logger.d(TAG, "cancel update number as app in foreground " + number);
								return;
							}
						}
					}
				}
			} catch (Exception e) {
				Logger.d(TAG, "check task foreground exception " + e);
			}

			String resstr = getString(R.string.app_notify_ticker);
			String tickerText = String.format(resstr, number);
			Notification notification = new Notification(R.drawable.status_icon, tickerText, System.currentTimeMillis());
			String contentTitle = getString(R.string.app_notify_title);
			resstr = getString(R.string.app_notify_content);
			String contentText = String.format(resstr, number);
			Intent notificationIntent = null;
			try {
				PackageManager pm = getPackageManager();
				notificationIntent = pm.getLaunchIntentForPackage(getPackageName());
				// If the package has no launch intent, this call throws and the catch returns
				// before any notification is shown.
				notificationIntent.putExtra(BUNDLE_FROM_NOTIFICATION, true);
				notificationIntent.setPackage(null);
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
				notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
			} catch (Exception e) {
				Log.w(TAG, "can not get launch intent: " + e);
				return;
			}
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			mNm.notify(R.id.ssl_notify_update_number, notification);
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		doStart();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		doStart();
		// Not sticky: the service is recreated only by the next alarm, not by the system after it
		// is killed.
		return START_NOT_STICKY;
	}

	/**
	 * Each start first re-arms the normal alarm, and the guards below then decide whether a
	 * network check runs now.
	 */
	void doStart() {
		if (mEnableNotify)
			scheduleAlarm(this);
		else
			return;

		if (mChecking)
			return;

		if (mAppName == null || mAppName.length() == 0)
			return;
		if (mChannel == null || mChannel.length() == 0)
			return;
		if (mDeviceId == null || mDeviceId.length() == 0)
			return;

		int[] schedule = mSchedule;
		if (schedule == null || schedule.length == 0 || schedule[schedule.length - 1] < 0)
			return;

		long now = System.currentTimeMillis();
		// Starts within 10 minutes of the last accepted start are ignored.
		if (now < mLastNotifyTime + 10 * 60 * 1000)
			return;
		// With no network, a retry alarm at most an hour away replaces the one just set, and
		// mLastNotifyTime stays unchanged so the next start is not throttled.
		if (!NetworkUtils.isNetworkAvailable(this)) {
			doSchedule(this, true);
			return;
		}

		mLastNotifyTime = now;
		// If the app was active in the last 20 minutes, no check is made and the service stops at
		// once.
		if (now > mLastActiveTime + 20 * 60 * 1000) {
			mChecking = true;
			Thread t = new Thread() {
				@Override
				public void run() {
					try {
						checkNotification();
					} catch (Exception e) {
						// ignore
					}
					// Cleared whether or not the check threw, so later starts can launch a new
					// check.
					mChecking = false;
					if (!mStoped)
						NotifyService.this.stopSelf();
				}
			};
			t.start();
		} else {
			if (!mStoped)
				this.stopSelf();
		}
	}

}
