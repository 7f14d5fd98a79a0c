/*
 * Application class that passes the app name, SDK id and feedback key to BaseApplication. It
 * supplies a GalleryAppData that uses the "/comic_gallery" download directory and the "comic"
 * channel.
 */
package com.ss.android.gallery.comic;

import com.ss.android.gallery.base.BaseApplication;
import com.ss.android.gallery.base.SingleAppData;

public class GalleryApplication extends BaseApplication {
    public static final String TAG_RECOMMEND = "recommend";

    public static final String SDK_APP_ID = "YOUR_SDK_APP_ID";
    public static final String APP_NAME = "comic_gallery";
    public static final String FEEDBACK_APPKEY = "YOUR_FEEDBACK_APPKEY";

    static final String DOWNLOAD_DIR = "/comic_gallery";

    /**
     * Banner defaults naming another gallery app: its package, short name and APK download
     * address.
     */
    public static final String BANNER_DEFAULT_PACKAGE = "com.ss.android.gallery.funny";
    public static final String BANNER_DEFAULT_NAME = "funny";
    public static final String BANNER_DEFAULT_URL = "http://downloads.example/funny.apk";

    public GalleryApplication() {
        super(APP_NAME, SDK_APP_ID, FEEDBACK_APPKEY);
    }

    @Override
    protected SingleAppData getAppData() {
        return new GalleryAppData(this, DOWNLOAD_DIR, "comic");
    }
}
