/*
 * Keeps one process-wide session and two image counters in static fields guarded by the class
 * lock, and writes each call as a verbose Logger line. onResume creates the session on first use
 * and marks it active, and onPause adds the seconds since the last resume to its duration.
 * mSession is only ever assigned once, so every later resume reuses the same session with id 1 and
 * its duration keeps growing.
 */
package com.ss.android.common.applog;

import android.content.Context;

import com.ss.android.common.util.Logger;

/**
 * The app's own event log: sessions (from onResume/onPause), events and image-load counts are
 * written to the Logger. Nothing is sent anywhere.
 */
public class AppLog {

    private static final String TAG = "AppLog";

    private static LogSession mSession;
    private static long mSessionCount;
    private static int mImageSuccess;
    private static int mImageFailure;

    public static synchronized void onResume(Context context) {
        long now = System.currentTimeMillis();
        if (mSession == null) {
            mSession = new LogSession();
            // The first session gets id 1.
            mSession.id = ++mSessionCount;
        }
        mSession.active = true;
        mSession.timestamp = now;
        // Records the class name of the resumed screen, which the pause line repeats.
        mSession.value = context.getClass().getName();
        Logger.v(TAG, "session " + mSession.id + " resume " + mSession.value);
    }

    public static synchronized void onPause(Context context) {
        // A pause with no resume before it, or a second pause in a row, is ignored, so no time is
        // counted twice.
        if (mSession == null || !mSession.active) {
            return;
        }
        long now = System.currentTimeMillis();
        mSession.active = false;
        mSession.pausetime = now;
        // Whole seconds, truncated: resumed at 10000 ms and paused at 12500 ms adds 2.
        mSession.duration += (int) ((now - mSession.timestamp) / 1000);
        Logger.v(TAG, "session " + mSession.id + " pause " + mSession.value + " duration "
                + mSession.duration + "s");
    }

    public static void onEvent(Context context, String event) {
        onEvent(context, event, null);
    }

    public static void onEvent(Context context, String event, String label) {
        onEvent(context, "event", event, label, 0, 0L, false);
    }

    public static synchronized void onEvent(Context context, String category, String tag, String label,
            long value, long extValue, boolean instant) {
        // Events logged before the first resume carry session 0.
        long session = mSession == null ? 0 : mSession.id;
        Logger.v(TAG, "event session=" + session + " category=" + category + " tag=" + tag
                + " label=" + label + " value=" + value + " ext_value=" + extValue
                + (instant ? " instant" : ""));
    }

    public static synchronized void onImageSuccess(Context context) {
        mImageSuccess++;
        Logger.v(TAG, "image success " + mImageSuccess + " failure " + mImageFailure);
    }

    public static synchronized void onImageFailure(Context context) {
        mImageFailure++;
        Logger.v(TAG, "image success " + mImageSuccess + " failure " + mImageFailure);
    }

    public static void onImageSample(Context context, String url, int networkType, long loadTime) {
        // Logged under category "image" and tag "sample", with the network type as value and the
        // load time as ext_value.
        onEvent(context, "image", "sample", url, networkType, loadTime, false);
    }
}
