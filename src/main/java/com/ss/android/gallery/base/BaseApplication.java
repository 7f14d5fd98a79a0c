/*
 * Abstract gallery application base that forwards its name, SDK app id and feedback key unchanged
 * to NewMediaApplication.
 */
package com.ss.android.gallery.base;

import com.ss.android.newmedia.NewMediaApplication;

public abstract class BaseApplication extends NewMediaApplication {
    public static final String TAG_RECOMMEND = "recommend";
    
    protected BaseApplication(String appName, String sdkAppId, String feedbackKey) {
        super(appName, sdkAppId, feedbackKey);
    }
}
