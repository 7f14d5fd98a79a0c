package com.ss.android.common;

import android.content.Context;

/**
 * What the libraries need to know about the app they run in.
 */
public interface AppContext {

    Context getContext();

    /**
     * The app implements this; the libraries only read these values.
     */
    String getAppName();

    String getVersion();

    String getChannel();

    String getDeviceId_2();

    String getFeedbackAppKey();
}
