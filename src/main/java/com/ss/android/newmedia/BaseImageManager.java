package com.ss.android.newmedia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;

import com.ss.android.common.util.BitmapUtils;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.UIUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.Set;

/**
 * Image files cached on the sdcard: each image is the file "<key>.dat" in the app's cache dir, the
 * key being the md5 of its url. Images are saved for the user into the download dir.
 */
public class BaseImageManager {

    static final String TAG = "BaseImageManager";

    /**
     * The user's download dir under the sdcard root, e.g. "/comic_gallery"; set by BaseAppData.
     */
    public static String downloadDirName;

    protected final Context mContext;

    /**
     * Ends with "/".
     */
    protected final String mCacheDir;

    public BaseImageManager(Context context) {
        mContext = context;
        mCacheDir = Environment.getExternalStorageDirectory().getPath() + "/Android/data/"
                + context.getPackageName() + "/cache/";
    }

    public String getImageDir(String key) {
        // Every key shares one dir here. Paths and copies go through this method.
        return mCacheDir;
    }

    public String getImageName(String key) {
        return key + ".dat";
    }

    public String getImagePath(String key) {
        return getImageDir(key) + getImageName(key);
    }

    public boolean isImageDownloaded(String key) {
        // A directory of that name does not count as downloaded.
        return new File(getImagePath(key)).isFile();
    }

    public boolean isSdcardAvailable() {
        String state = Environment.getExternalStorageState();
        // Reading works in either state; writing needs MEDIA_MOUNTED.
        return Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public boolean isSdcardWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Copies the cached image of key into the download dir, named by key and the url's suffix,
     * and tells the user the outcome.
     */
    public void saveCacheToSdcard(Context context, String key, String url) {
        if (!isSdcardWritable()) {
            UIUtils.displayToast(context, R.string.toast_download_sdcard_unavail);
        } else if (!isImageDownloaded(key)) {
            UIUtils.displayToast(context, R.string.toast_download_not_cached);
        } else if (copyImage(key, Environment.getExternalStorageDirectory().getPath()
                + downloadDirName, key + getSuffix(url))) {
            UIUtils.displayToast(context, R.string.toast_download_successful);
        } else {
            UIUtils.displayToast(context, R.string.toast_download_failed);
        }
    }

    /**
     * Copies the cached image of key beside it under a name with the url's suffix, so that other
     * apps can tell its type; returns the copy's path, or null.
     */
    public String makeCopyWithSuffix(String key, String url) {
        String name = key + getSuffix(url);
        if (copyImage(key, getImageDir(key), name)) {
            return getImageDir(key) + name;
        }
        return null;
    }

    public Bitmap getImage(String key, int maxWidth, int maxHeight) {
        return BitmapUtils.getBitmapFromSD(getImagePath(key), maxWidth, maxHeight);
    }

    /**
     * Returns a copy of bm with corners of the given radius cut round.
     */
    public Bitmap makeRoundedBitmap(Bitmap bm, int radius) {
        // ARGB_8888 so that the cut corners stay transparent.
        Bitmap output = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, bm.getWidth(), bm.getHeight());
        // The rounded rectangle is the mask. SRC_IN then keeps bm only where the mask is drawn.
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bm, rect, rect, paint);
        return output;
    }

    public void clearAllCache() {
        clearCache(0);
    }

    /**
     * Deletes the cached image files but those named in getReserves().
     */
    protected void clearCache(int mode) {
        // Only files directly in the cache dir are removed; subdirectories stay.
        File[] files = new File(mCacheDir).listFiles();
        if (files == null) {
            return;
        }
        Set<String> reserves = getReserves();
        for (File f : files) {
            // Reserves hold file names, e.g. "<key>.dat", not keys.
            if (f.isFile() && (reserves == null || !reserves.contains(f.getName()))) {
                f.delete();
            }
        }
    }

    /**
     * Names of the cache files that clearing keeps; none here.
     */
    protected Set<String> getReserves() {
        return null;
    }

    boolean copyImage(String key, String dir, String name) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(getImagePath(key));
            // in is closed in the finally block whatever saveInputStream returns.
            return BitmapUtils.saveInputStream(in, dir, name);
        } catch (Exception e) {
            Logger.w(TAG, "copy image exception: " + e);
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * ".jpg" unless the url's last path segment has a suffix, e.g. ".gif".
     */
    static String getSuffix(String url) {
        int i = url.lastIndexOf('.');
        if (i < 0 || i < url.lastIndexOf('/')) {
            return ".jpg";
        }
        return url.substring(i);
    }
}
