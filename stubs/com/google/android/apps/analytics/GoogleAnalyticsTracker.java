package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for an outside analytics SDK (not rebuilt): it keeps the page views it is given in
 * memory and sends nothing.
 */
public class GoogleAnalyticsTracker {

    private static GoogleAnalyticsTracker sInstance;

    public String mAccountId;
    public boolean mStarted;
    public final List<String> mPageViews = new ArrayList<String>();

    public static synchronized GoogleAnalyticsTracker getInstance() {
        if (sInstance == null) {
            sInstance = new GoogleAnalyticsTracker();
        }
        return sInstance;
    }

    public void start(String accountId, Context context) {
        mAccountId = accountId;
        mStarted = true;
    }

    public synchronized void trackPageView(String page) {
        mPageViews.add(page);
    }

    /**
     * Always true with nothing sent, unlike the real tracker.
     */
    public boolean dispatch() {
        return true;
    }

    public void stop() {
        mStarted = false;
    }
}
