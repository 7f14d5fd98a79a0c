/*
 * Shows avatar images in ImageViews without blocking the caller. bindAvatar keys each URL by its
 * MD5 hex, tags the view with that key and serves a hit from a small in-memory cache. On a miss it
 * shows the default image and queues the key on a MultiAsyncLoader. The loader's background
 * callback reads the file through BaseImageManager, downloading it first when it is absent and the
 * network is marked up, then scales and optionally rounds it. The loaded callback caches the
 * bitmap and sets it only on views whose tag still matches. pause, resume and stop drive both the
 * loader and the cache.
 */
package com.ss.android.newmedia;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.ss.android.common.load.LRUWeakCache;
import com.ss.android.common.load.MultiAsyncLoader;
import com.ss.android.common.util.BitmapUtils;
import com.ss.android.common.util.DigestUtils;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.TaskInfo;

import java.io.File;
import java.util.Set;

public class AvatarLoader {

    static final String TAG = "AvatarLoader";
    public static final int MAX_SIZE = 40 * 1024;

    /**
     * Drawable resource shown while loading, on cache misses and when no key can be made.
     */
    final int mDefaultAvatar;
    /**
     * Used as both the width and height limit when decoding, so 80 gives a bitmap no larger than
     * 80x80.
     */
    final int mMaxDimen;
    /**
     * Corner radius for rounding; 0 means bitmaps are returned unrounded.
     */
    final int mRadius;
    final TaskInfo mTaskInfo;
    final BaseImageManager mImageMgr;

    LRUWeakCache<String, Bitmap> mAvatarCache;
    MultiAsyncLoader.LoaderProxy<String, String, Void, ImageView, Bitmap> mAvatarProxy;
    MultiAsyncLoader<String, String, Void, ImageView, Bitmap> mAvatarLoader;

    /**
     * Volatile because setNetworkUp and the loader's background loadAvatar calls can run on
     * different threads.
     */
    volatile boolean mNetworkUp;
    /**
     * Cleared by stop so late results from the loader are dropped in onAvatarLoaded.
     */
    boolean mAlive;
    boolean mActive;

    public AvatarLoader(int defaultAvatar, TaskInfo taskInfo, BaseImageManager imageMgr,
            int maxDimen) {
        this(defaultAvatar, taskInfo, imageMgr, maxDimen, 0);
    }

    public AvatarLoader(int defaultAvatar, TaskInfo taskInfo, BaseImageManager imageMgr,
            int maxDimen, int radius) {
        mDefaultAvatar = defaultAvatar;
        mMaxDimen = maxDimen;
        mTaskInfo = taskInfo;
        mImageMgr = imageMgr;
        // A negative radius is clamped to 0, which turns rounding off.
        if (radius < 0) {
            mRadius = 0;
        } else {
            mRadius = radius;
        }

        // Holds up to 32 decoded avatars keyed by URL digest; pause shrinks it to 8.
        mAvatarCache = new LRUWeakCache<String, Bitmap>(32);
        mAvatarProxy = new MultiAsyncLoader.LoaderProxy<String, String, Void, ImageView, Bitmap>() {

            @Override
            public Bitmap doInBackground(String key, String url, Void extra) {
                return loadAvatar(key, url);
            }

            @Override
            public void onLoaded(String key, String url, Void extra, Set<ImageView> targets,
                    Bitmap bm) {
                onAvatarLoaded(key, url, targets, bm);
            }
        };

        mAvatarLoader = new MultiAsyncLoader<String, String, Void, ImageView, Bitmap>(
                MultiAsyncLoader.DEFAULT_CAPACITY, MultiAsyncLoader.DEFAULT_WORKERS, mAvatarProxy);

        mNetworkUp = true;
        mAlive = true;
        mActive = true;
    }

    public void setNetworkUp(boolean up) {
        mNetworkUp = up;
    }

    /**
     * The view's tag is set to the key before any early return, so a recycled view stops matching
     * results queued for its previous URL.
     */
    public void bindAvatar(ImageView imageView, String url) {
        if (null == imageView) {
            return;
        }
        String key = DigestUtils.md5Hex(url);
        imageView.setTag(key);

        // When no key comes back from the digest, the default avatar is shown and nothing is
        // queued.
        if (null == key) {
            imageView.setImageResource(mDefaultAvatar);
            return;
        }

        Bitmap bm = mAvatarCache.get(key);
        if (null != bm) {
            imageView.setImageBitmap(bm);
            return;
        }

        imageView.setImageResource(mDefaultAvatar);
        mAvatarLoader.loadData(key, url, null, imageView);
    }

    /**
     * Returns null on any failure, including a missing file while the network is down, a failed
     * download, a decode that yields nothing, or any Throwable, so callers only ever see a bitmap
     * or null.
     */
    Bitmap loadAvatar(String key, String url) {
        try {
            String path = mImageMgr.getImagePath(key);
            File f = new File(path);
            boolean ok = f.isFile();
            if (!ok && mNetworkUp) {
                String downloadDir = mImageMgr.getImageDir(key);
                String filename = mImageMgr.getImageName(key);
                // Passes -1 as the size limit and writes into the directory and file name derived
                // from the same key, so a later call finds the file at getImagePath(key).
                ok = NetworkUtils.downloadFile(-1, url, downloadDir, filename, null, mTaskInfo);
            }
            if (!ok) {
                return null;
            }

            Bitmap bm = BitmapUtils.getBitmapFromSD(path, mMaxDimen, mMaxDimen);
            if (null == bm) {
                return null;
            }
            if (mRadius > 0) {
                bm = mImageMgr.makeRoundedBitmap(bm, mRadius);
            }
            return bm;
        } catch (Exception e) {
            Logger.d(TAG, "loadAvatar exception " + e);
        } catch (Throwable t) {
        }
        return null;
    }

    /**
     * Only views whose tag still equals the key get the bitmap; a view rebound to another URL in
     * the meantime keeps its new image.
     */
    void onAvatarLoaded(String key, String url, Set<ImageView> targets, Bitmap bm) {
        if (!mAlive || key == null || targets == null || bm == null) {
            return;
        }

        if (null != bm) {
            mAvatarCache.put(key, bm);
        }
        for (ImageView iv : targets) {
            if (key.equals(iv.getTag())) {
                iv.setImageBitmap(bm);
            }
        }
    }

    public void resume() {
        mAlive = true;
        mActive = true;
        mAvatarLoader.resume();
    }

    /**
     * Keeps up to 8 cached bitmaps while paused, so a later resume can still show a few without
     * reloading.
     */
    public void pause() {
        mActive = false;
        mAvatarLoader.pause();
        mAvatarCache.shrink(8);
    }

    /**
     * Cancelling the TaskInfo also reaches any download running in loadAvatar, since that call is
     * given the same TaskInfo.
     */
    public void stop() {
        mAlive = false;
        mAvatarLoader.stop();
        if (mTaskInfo != null) {
            mTaskInfo.setCanceled();
        }
    }
}
