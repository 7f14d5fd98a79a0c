package com.mobclick.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for an outside analytics SDK (not rebuilt): it keeps what it is given in memory and
 * sends nothing.
 */
public class MobclickAgent {

    public static boolean mUseLocationService = true;

    /** Every call, as "name" or "name:event" or "name:event:label". */
    public static final List<String> sRecorded = new ArrayList<String>();

    private static synchronized void record(String entry) {
        sRecorded.add(entry);
    }

    public static void updateOnlineConfig(Context context) {
        record("updateOnlineConfig");
    }

    public static void onError(Context context) {
        record("onError");
    }

    public static void onEvent(Context context, String event) {
        record("onEvent:" + event);
    }

    public static void onEvent(Context context, String event, String label) {
        record("onEvent:" + event + ":" + label);
    }

    public static void onResume(Context context) {
        record("onResume");
    }

    public static void onPause(Context context) {
        record("onPause");
    }
}
