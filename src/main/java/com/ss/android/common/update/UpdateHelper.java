package com.ss.android.common.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import com.ss.android.common.AppContext;
import com.ss.android.common.R;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToolUtils;

import java.io.File;

import org.json.JSONObject;

/**
 * Asks the server for the app's latest version, downloads its apk in the background with a
 * progress notification (resuming a partial file through Downloader) and tells when the apk is
 * ready to install. One instance, made by init when the application starts.
 */
public class UpdateHelper {

	static final String TAG = "UpdateHelper";

	static final String CHECK_URL = "http://i.service.example/service/1/check_version/";

	static final String SP_NAME = "update_info";
	static final String KEY_ETAG = "etag";
	static final String KEY_LENGTH = "content_length";
	static final String KEY_VERSION_CODE = "version_code";

	private static UpdateHelper mInstance;

	final Context mContext;
	final AppContext mAppContext;
	final NotificationManager mNm;
	final DownloadInfo mDownloadInfo = new DownloadInfo();

	int mCurrentCode;
	// from the last successful check
	int mLatestCode = 0;
	String mLastVersion = "";
	String mWhatsNew = "";
	String mDownloadUrl = "";

	/**
	 * Volatile because download() clears it on its own thread without the lock.
	 */
	volatile boolean mUpdating = false;
	NotificationBuilder mBuilder;
	Notification mNotification;
	PendingIntent mContentIntent;
	int mLastPercent = -1;

	public static synchronized void init(AppContext appContext) {
		// Later calls keep the first instance and ignore their argument.
		if (mInstance == null) {
			mInstance = new UpdateHelper(appContext);
		}
	}

	/**
	 * Null until init has run.
	 */
	public static synchronized UpdateHelper getInstance() {
		return mInstance;
	}

	private UpdateHelper(AppContext appContext) {
		mAppContext = appContext;
		mContext = appContext.getContext();
		mNm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			// If this fails mCurrentCode stays 0, so any positive latest code counts as newer.
			mCurrentCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			Logger.w(TAG, "can not get version code: " + e);
		}
	}

	/**
	 * Blocking: asks the server for the latest version. False when the request or its answer
	 * failed; the last known version is then kept.
	 */
	public boolean checkUpdate() {
		try {
			StringBuilder url = new StringBuilder(CHECK_URL);
			url.append("?version_code=").append(mCurrentCode);
			String commonApiParams = ToolUtils.getCommonApiParams(mAppContext);
			if (commonApiParams != null) {
				url.append("&").append(commonApiParams);
			}
			String response = NetworkUtils.executeGet(-1, url.toString());
			if (StringUtils.isEmpty(response)) {
				return false;
			}
			JSONObject json = new JSONObject(response);
			if (!"success".equals(json.optString("message"))) {
				Logger.d(TAG, "check_version error: " + json);
				return false;
			}
			JSONObject data = json.getJSONObject("data");
			// The four fields change together under the lock, so the synchronized getters never
			// see half of one answer and half of another.
			synchronized (this) {
				// A missing field reads as 0 or empty, which isCurrentVersionOut takes as no
				// update.
				mLatestCode = data.optInt("version_code", 0);
				mLastVersion = data.optString("version_name", "");
				mWhatsNew = data.optString("whatsnew", "");
				mDownloadUrl = data.optString("download_url", "");
			}
			return true;
		} catch (Exception e) {
			Logger.w(TAG, "check update exception: " + e);
			return false;
		}
	}

	public synchronized boolean isCurrentVersionOut() {
		return mLatestCode > mCurrentCode && !StringUtils.isEmpty(mDownloadUrl);
	}

	public synchronized String getLastVersion() {
		return mLastVersion;
	}

	public synchronized String getWhatsNew() {
		return mWhatsNew;
	}

	public boolean isUpdating() {
		return mUpdating;
	}

	/**
	 * The what's-new text for display: escaped line breaks ("\n" as two characters) become real
	 * ones.
	 */
	public static String parseWhatsNew(String whatsNew) {
		if (whatsNew == null) {
			return "";
		}
		// The six characters a, backslash, n, b, c, d become two lines "a" and "bcd"; surrounding
		// whitespace is trimmed.
		return whatsNew.replace("\\n", "\n").trim();
	}

	/**
	 * The downloaded apk of the latest version, or null if it is not there yet.
	 */
	public File getUpdateReadyApk() {
		File apk = getApkFile();
		// Partial bytes go to a separate .part file, so only a finished download is found here.
		return (apk != null && apk.isFile()) ? apk : null;
	}

	synchronized File getApkFile() {
		File dir = mContext.getExternalFilesDir("update");
		if (dir == null) {
			return null;
		}
		// The name holds the version code, so each version has its own file; null when external
		// storage is not available.
		return new File(dir, mContext.getPackageName() + "_" + mLatestCode + ".apk");
	}

	public void cancelNotifyAvai() {
		mNm.cancel(R.id.ssl_notify_update_avail);
	}

	public void cancelNotifyReady() {
		mNm.cancel(R.id.ssl_notify_download_ok);
	}

	/**
	 * Downloads the latest apk on a new thread, unless a download runs already.
	 */
	public void startDownload() {
		synchronized (this) {
			// Checked and set under one lock so two calls cannot both start a thread.
			if (mUpdating || !isCurrentVersionOut()) {
				return;
			}
			mUpdating = true;
		}
		new Thread() {
			@Override
			public void run() {
				download();
			}
		}.start();
	}

	void download() {
		File apk = getApkFile();
		boolean ok = false;
		if (apk != null) {
			File part = new File(apk.getPath() + ".part");
			SharedPreferences sp = mContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
			// a partial file of another version is not resumed
			String etag = sp.getInt(KEY_VERSION_CODE, 0) == mLatestCode ? sp.getString(KEY_ETAG, "") : "";
			int len = sp.getInt(KEY_LENGTH, -1);
			mBuilder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
					? new NotificationBuilderV14(mContext, R.drawable.status_icon, R.drawable.icon)
					: new NotificationBuilder(mContext, R.drawable.status_icon, R.drawable.icon);
			// Reset so the first progress call builds a new notification and always posts it, as
			// -1 matches no percentage.
			mNotification = null;
			mContentIntent = PendingIntent.getActivity(mContext, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
			mLastPercent = -1;
			// Shows the notification at 0% with unknown length before any byte arrives.
			updateProgress(0, -1);
			// The apk name appears only through the rename after a full download; a failed rename
			// also counts as failure.
			ok = new Downloader(this, mContext).downloadFile(mDownloadUrl, part.getPath(), etag, len)
					&& part.renameTo(apk);
		}
		// The progress notification goes in every outcome, failure included.
		mNm.cancel(R.id.ssl_notify_downloading);
		// Cleared whatever the outcome, so startDownload can try again after a failure.
		mUpdating = false;

		// On failure the notification carries an empty intent.
		Intent intent = new Intent();
		if (ok) {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		PendingIntent pi = PendingIntent.getActivity(mContext, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		String ticker = mContext.getString(ok ? R.string.ssl_notify_ready_ticker : R.string.ssl_download_fail);
		String title = ok ? mContext.getString(R.string.ssl_notify_ready_fmt, mLastVersion) : ticker;
		Notification n = new Notification.Builder(mContext).setSmallIcon(R.drawable.status_icon)
				.setTicker(ticker).setContentTitle(title).setContentIntent(pi).setAutoCancel(true)
				.getNotification();
		mNm.notify(ok ? R.id.ssl_notify_download_ok : R.id.ssl_notify_download_fail, n);
	}

	/**
	 * Called by Downloader once the server has told the size (and the etag) of the apk, so that an
	 * interrupted download can resume later.
	 */
	public void saveDownloadInfo(int contentLength, String etag) {
		mDownloadInfo.contentLength = contentLength;
		SharedPreferences.Editor se = mContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit();
		se.putString(KEY_ETAG, etag);
		se.putInt(KEY_LENGTH, contentLength);
		// The version code is stored with the etag, so download resumes the partial file only for
		// this same version.
		se.putInt(KEY_VERSION_CODE, mLatestCode);
		se.commit();
	}

	/**
	 * Called by Downloader as bytes arrive; the notification changes only when the percentage
	 * does.
	 */
	public void updateProgress(int byteSoFar, int contentLength) {
		mDownloadInfo.byteSoFar = byteSoFar;
		mDownloadInfo.contentLength = contentLength;
		// Long arithmetic: 30,000,000 bytes times 100 overflows int; 15,000,000 of 30,000,000
		// gives 50.
		int percent = contentLength > 0 ? (int) (byteSoFar * 100L / contentLength) : 0;
		// mBuilder is null until the first download sets it up.
		if (percent == mLastPercent || mBuilder == null) {
			return;
		}
		mLastPercent = percent;
		String title = mContext.getString(R.string.ssl_notify_download_fmt, mLastVersion);
		mNotification = mBuilder.getNotification(mNotification, title, title,
				contentLength > 0 ? percent + "%" : "", percent, mContentIntent);
		mNm.notify(R.id.ssl_notify_downloading, mNotification);
	}
}
