/*
 * Turns a past time in milliseconds into a short label: the "now" text under a minute, whole
 * minutes under an hour, whole hours under a day, and month-day hour:minute beyond that, using
 * format strings from resources.
 */
package com.ss.android.sdk.app;

import android.content.Context;

import com.ss.android.newmedia.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeFormat {

    final String mFmtTimeMinute;
    final String mFmtTimeHour;
    final String mTimeNow;
    final Date mTmpDate;
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");

    public DateTimeFormat(Context ctx) {
        mFmtTimeMinute = ctx.getString(R.string.ss_fmt_time_minute);
        mFmtTimeHour = ctx.getString(R.string.ss_fmt_time_hour);
        mTimeNow = ctx.getString(R.string.ss_time_now);
        mTmpDate = new Date();
    }

    public String format(long timestamp) {
        final long now = System.currentTimeMillis();
        // Integer division truncates the value: a timestamp 150 000 ms old gives span 150, which
        // becomes 2 minutes. A future timestamp gives a negative span and shows the "now" text.
        long span = (now - timestamp) / 1000;

        String str;
        if (span < 60) {
            str = mTimeNow;
        } else if (span < 3600) {
            span = span / 60;
            str = String.format(mFmtTimeMinute, span);
        } else if (span < 86400) {
            span = span / 3600;
            str = String.format(mFmtTimeHour, span);
        } else {
            // The one Date instance is reused by every call instead of allocating a new one.
            mTmpDate.setTime(timestamp);
            str = mDateFormat.format(mTmpDate);
        }
        return str;
    }
}
