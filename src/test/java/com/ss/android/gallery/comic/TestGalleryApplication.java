package com.ss.android.gallery.comic;

import com.ss.android.gallery.base.db.PictureDBManager;

import java.lang.reflect.Field;

/**
 * The real GalleryApplication, started anew for each test (robolectric.properties names it).
 * Robolectric keeps static fields from one test's application to the next, where a new process
 * would start empty, so the app's singletons are let go before the real onCreate runs.
 */
public class TestGalleryApplication extends GalleryApplication {
    /**
     * Pairs of class name and static field. A long field is reset to 0, and any other field to
     * null.
     */
    private static final String[][] SINGLETONS = {
            {"com.ss.android.newmedia.BaseAppData", "mInstance"},
            {"com.ss.android.sdk.app.SpipeData", "mInstance"},
            {"com.ss.android.common.update.UpdateHelper", "mInstance"},
            {"com.ss.android.common.util.DefaultCookieStore", "sInstance"},
            {"com.ss.android.gallery.base.db.PictureDBManager", "instance"},
            {"com.ss.android.newmedia.NotifyService", "mLastNotifyTime"},
    };

    @Override
    public void onCreate() {
        // The database is closed before its singleton is dropped, so the old connection is not
        // left open.
        PictureDBManager.closeDB();
        try {
            for (String[] singleton : SINGLETONS) {
                letGo(singleton[0], singleton[1]);
            }
        } catch (Exception e) {
            // A singleton that cannot be reset stops the application from starting.
            throw new IllegalStateException(e);
        }
        // Resetting must come first, because the real onCreate builds the singletons anew.
        super.onCreate();
    }

    /** Lets go of one of the singletons, as a new process would start without it. */
    public static void letGo(String className, String fieldName) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        // A primitive long field cannot take null.
        if (field.getType() == long.class) {
            field.setLong(null, 0);
        } else {
            field.set(null, null);
        }
    }
}
