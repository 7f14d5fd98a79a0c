/*
 * Builds the same progress notification through a cached Notification.Builder, for API 14 and
 * later.
 */
package com.ss.android.common.update;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

public class NotificationBuilderV14 extends NotificationBuilder{

	private Notification.Builder mBuilder;
	public NotificationBuilderV14(Context context, 
			int smallIcon, int largeIcon) {
		super(context, smallIcon, largeIcon);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public Notification getNotification(Notification notification,
			String ticker, String title, String info,
			int progress, PendingIntent contentIntent)
	{
		// The builder is created once and kept, so the notification argument is never used. The
		// icons and the ongoing flag are set only on the first call; every call resets the
		// remaining fields.
		if (mBuilder == null) {
			mBuilder = new Notification.Builder(mContext);
			mBuilder.setSmallIcon(mSmallIcon);
			try {
				// If the large icon fails to decode, the notification is built without it.
				Bitmap bm = BitmapFactory.decodeResource(mContext.getResources(), mLargeIcon);
				mBuilder.setLargeIcon(bm);
			} catch (Exception e) {
				// for whatever reason failed to decode the resource id
				// ignore it for now, just don't append large icon
			}
			mBuilder.setOngoing(true);
		}
		mBuilder.setTicker(ticker);
		mBuilder.setWhen(System.currentTimeMillis());
		mBuilder.setContentTitle(title);
		mBuilder.setContentInfo(info);
		mBuilder.setProgress(100, progress, false);
		mBuilder.setContentIntent(contentIntent);
		return mBuilder.getNotification();
	}

}
