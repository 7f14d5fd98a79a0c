package com.ss.android.common.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.mobclick.android.MobclickAgent;
import com.ss.android.common.applog.AppLog;
import com.ss.android.common.util.DefaultCookieStore;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * There are several statistic libs in the system. This class is to wrap them
 * together.
 */
public class MobClickCombiner {

	private static final String CALL_URL = "http://api.stats.example/__utm.gif";
	private static final String QUEUE_NAME = "calleventqueue";
	private static final int TIMEOUT = 30000;

	private static final Object mLock = new Object();
	private static GoogleAnalyticsTracker tracker = null;
	private static String appName = null;
	private static String appVersionName = null;
	private static volatile boolean mSending = false;

	private static GoogleAnalyticsTracker getTracker() {
		if (tracker == null) {
			tracker = GoogleAnalyticsTracker.getInstance();
		}
		return tracker;
	}

	public static String getAppName(Context context) {
		// Falls back to a fixed name until setAppName supplies one; an empty name also triggers
		// the fallback.
		if (StringUtils.isEmpty(appName)) {
			appName = "funny_gallery";
		}
		return appName;
	}

	public static String getAppVersionName(Context context) {
		if (StringUtils.isEmpty(appVersionName)) {
			appVersionName = "1.0";
		}
		return appVersionName;
	}

	/**
	 * set current app name
	 */
	public static void setAppName(String aAppName, String aAppVersionName,
			Context context) {
		// Restarts the tracker even if getTracker() already created one, then flushes pending
		// hits.
		tracker = GoogleAnalyticsTracker.getInstance();
		String accountId = "UA-XXXXXXXX-X";
		tracker.start(accountId, context);
		tracker.dispatch();
		appName = aAppName;
		appVersionName = aAppVersionName;

		// Retries any events left in the queue from earlier failed sends.
		requestDelaySend(context);
	}

	// 加入到请求队列并发送
	private static void addQueueEvent(Context context, Map<String, String> parames) {
		StringBuffer sb = new StringBuffer();
		if (parames != null && !parames.isEmpty()) {
			Iterator<String> iter = parames.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				String value = parames.get(key);
				if (sb.length() > 0) {
					sb.append("&");
				}
				// Keys and values are URL-encoded, so spaces, '&' or '=' inside them keep the query
				// valid.
				sb.append(Uri.encode(key) + "=" + Uri.encode(value));
			}
		}

		// An empty parameter map queues nothing, but already pending entries are still retried.
		if (sb.length() > 0) {
			SharedPreferences sp = context.getSharedPreferences(QUEUE_NAME,
					Context.MODE_PRIVATE);
			// Keys are whole seconds; an event queued in a second already taken goes to the next
			// free second instead of overwriting the earlier one.
			long time = System.currentTimeMillis() / 1000;
			while (sp.contains(time + ""))
				time++;
			sp.edit().putString(time + "",
					sb.toString()).commit();
		}
		requestDelaySend(context);
	}

	// 递归调用其他的请求
	private static void requestDelaySend(Context context) {
		SharedPreferences sp = context.getSharedPreferences(QUEUE_NAME,
				Context.MODE_PRIVATE);
		// One send at a time: a send in flight goes on to the next entry when it succeeds.
		synchronized (mLock) {
			if (mSending)
				return;
			mSending = true;
		}
		Map<String, ?> eventMap = sp.getAll();

		if (eventMap != null && !eventMap.isEmpty()) {
			Iterator<String> iter = eventMap.keySet().iterator();
			// Only the first key returned by getAll() is sent per round; map order is unspecified,
			// so events are not sent in time order.
			String time = iter.next();
			String valueStr = (String) eventMap.get(time);
			Thread thread = new Thread() {
				@Override
				public void run() {
					// start execute
					HttpParams params = new BasicHttpParams();
					HttpConnectionParams.setSoTimeout(params, TIMEOUT);
					HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
					// We don't want automatic redirects.
					HttpClientParams.setRedirecting(params, false);
					DefaultHttpClient httpClient = new DefaultHttpClient(
							params);
					DefaultCookieStore store = DefaultCookieStore
							.getSingleStore(context,
									getAppVersionName(context),
									getAppName(context));
					httpClient.setCookieStore(store);

					// The stored key becomes the timestamp parameter, e.g. key "1700000000" gives
					// "?timestamp=1700000000&event=...".
					String requestUrl = NetworkUtils.applyApiBase(CALL_URL) + "?timestamp=" + time + "&"
							+ valueStr;

					HttpGet request = new HttpGet(requestUrl);
					boolean success = false;
					try {
						HttpResponse response = httpClient.execute(request);

						if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							success = true;
						}
					} catch (ClientProtocolException e) {
						return;
					} catch (IOException e) {
						return;
					} finally {
						httpClient.getConnectionManager().shutdown();
						mSending = false;
						// Only a 200 response removes the entry and triggers the next send; on a
						// non-200 response or an IO error the entry stays for the next call to
						// requestDelaySend.
						if (success) {
							sp.edit().remove(time).commit();
							// Each success starts a new thread for the next entry, so the queue
							// drains one request at a time until empty.
							requestDelaySend(context);
						}
					}
				}
			};
			thread.start();
		} else {
			mSending = false;
		}
	}

	/**
	 * 如果没有特殊需求，Google Analytics 和 MobClickCombiner的错误统计服务可以二选一
	 */
	public static void onError(Context context) {
		MobclickAgent.onError(context);
	}

	/**
	 * Event statistics. Whenever there is a click happens, this interface can
	 * be called to record it.
	 * 
	 * @param context
	 *            the context of current activity
	 * @param event
	 *            the event id to be counted.
	 */
	public static void onEvent(Context context, String event) {
		AppLog.onEvent(context, event);

		synchronized (mLock) {
			// Tracker errors are swallowed so the MobclickAgent call below still runs.
			try {
				getTracker().trackPageView(
						"/android/" + getAppName(context) + "/" + event);
			} catch (Exception e) {
			}
			MobclickAgent.onEvent(context, event);
		}

	}

	/**
	 * Event statistics. Whenever there is a click happens, this interface can
	 * be called to record it.
	 * 
	 * @param context
	 *            the context of current activity
	 * @param event
	 *            the event id to be counted.
	 * @param label
	 *            label of current event.
	 */
	public static void onEvent(Context context, String event, String label) {
		AppLog.onEvent(context, event, label);

		// Tracker and agent calls are serialized on mLock across all callers.
		synchronized (mLock) {
			try{
				getTracker().trackPageView(
						"/android/" + getAppName(context) + "/" + event + "/"
								+ label);
			} catch (Exception e) {
			}
			
			MobclickAgent.onEvent(context, event, label);
		}
	}

	/**
	 * 加入到发送队列 新的统计统一由MobClickAgent处理 Event statistics. Whenever there is a
	 * click happens, this interface can be called to record it.
	 * 
	 * @param context
	 *            the context of current activity
	 * @param event
	 *            the event id to be counted.
	 * @param label
	 *            label of current event.
	 * @param parames
	 *            : 附加参数
	 */
	public static void onEvent(Context context, String event, String label,
			Map<String, String> parames) {

		// This overload skips AppLog and the tracker, reporting only to MobclickAgent and the send
		// queue.
		synchronized (mLock) {
			/** MobclickAgent */
			MobclickAgent.onEvent(context, event, label);

			// Copies the caller's map so the added "event" and "label" keys do not modify it;
			// these keys override same-named caller parameters.
			Map<String, String> m = new HashMap<String, String>();
			if (parames != null) {
				m.putAll(parames);
			}
			m.put("event", event);
			m.put("label", label);

			addQueueEvent(context, m);
		}
	}

	/**
	 * Call this function in the onResume processing of the activity.
	 * 
	 * @param context
	 *            the context of current activity
	 */
	public static void onResume(Context context) {
		AppLog.onResume(context);
		MobclickAgent.onResume(context);
	}

	/**
	 * 暂停时，发送请求记录浏览记录
	 */
	public static void onPause(Context context) {
		AppLog.onPause(context);
		MobclickAgent.onPause(context);
	}

	/**
	 * Uses getTracker(), so calling this before setAppName stops a tracker that was never started.
	 */
	public static void onStop() {
		synchronized (mLock) {
			getTracker().stop();
		}
	}
}
