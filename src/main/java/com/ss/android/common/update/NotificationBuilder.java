/*
 * Builds a download progress notification from a custom layout. The first call, with a null
 * notification, creates an ongoing notification with a title and progress. Later calls take that
 * same notification back and update only its progress bar, progress text and time.
 */
package com.ss.android.common.update;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.widget.RemoteViews;

import com.ss.android.common.R;

public class NotificationBuilder {

	protected Context mContext;
	int mSmallIcon;
	int mLargeIcon;
	
	public NotificationBuilder(Context context, int smallIcon, int largeIcon) {
		mContext = context;
		mSmallIcon = smallIcon;
		mLargeIcon = largeIcon;
	}
	
	
	public Notification getNotification(Notification notification,
			String ticker, String title, String info,
			int progress, PendingIntent contentIntent) {
		Notification result = notification;
		if (notification == null) {
			result = new Notification(mSmallIcon, ticker,
					System.currentTimeMillis());
			RemoteViews contentView = new RemoteViews(
					this.mContext.getPackageName(),
					R.layout.ssl_notification_progress);
			contentView.setTextViewText(R.id.title, title);
			contentView.setProgressBar(R.id.progress, 100, progress, false);
			result.contentView = contentView;
			// Ongoing, so the user cannot swipe away a running download.
			result.flags = Notification.FLAG_ONGOING_EVENT | result.flags;
			result.contentIntent = contentIntent;
			return result;
		}
		
		// This path reuses the existing contentView, so the ticker, title and contentIntent passed
		// in are ignored. progress is a percentage on a bar that runs from 0 to 100.
		RemoteViews view = result.contentView;
		view.setProgressBar(R.id.progress, 100, progress, false);
		view.setTextViewText(R.id.progress_text, info);
		result.when = System.currentTimeMillis();		
		return result;
	}


}
