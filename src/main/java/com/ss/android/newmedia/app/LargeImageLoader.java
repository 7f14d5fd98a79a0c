/*
 * Fetches large images by URL, caching each one in a file named from the URL's MD5 hash, and hands
 * the decoded bitmap to a listener. loadImage queues work on an AsyncLoader whose proxy runs
 * doLoadImage as its background step and routes the result to onImageLoaded. doLoadImage reuses
 * the cached file if it exists, or else downloads it with the shared publisher and TaskInfo, then
 * decodes it through loadLocal. mAlive gates delivery: stop clears it and cancels the TaskInfo,
 * resume sets it again, and pause only pauses the queue.
 */
package com.ss.android.newmedia.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ss.android.common.load.AsyncLoader;
import com.ss.android.common.util.BitmapUtils;
import com.ss.android.common.util.DigestUtils;
import com.ss.android.common.util.IDownloadPublisher;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.TaskInfo;
import com.ss.android.newmedia.BaseImageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class LargeImageLoader
{
    static final String TAG = "LargeImageLoader";

    /**
     * Passed to every download and marked canceled by stop.
     */
    final TaskInfo mTaskInfo;

    /**
     * When false, finished loads are discarded instead of being passed to the listener.
     */
    boolean mAlive;

    final BaseImageManager mImageMgr;

    final OnImageLoadedListener mListener;

    AsyncLoader.LoaderProxy<String, String, Void, Void, Bitmap> mImageProxy;

    AsyncLoader<String, String, Void, Void, Bitmap> mImageLoader;

    final IDownloadPublisher<String> mPublisher;

    public interface OnImageLoadedListener
    {
        /**
         * Notify user of the downloaded image
         * 
         * @param url
         *            url
         * @param bm
         *            bitmap
         */
        public void onImageLoaded(String url, Bitmap bm);
    }

    /**
     * Constructor
     * 
     * @param task_info
     *            task info passed to downloads, canceled on stop
     * @param img_mgr
     *            image manager
     * @param listener
     *            callback function
     */
    public LargeImageLoader(TaskInfo task_info, BaseImageManager img_mgr, IDownloadPublisher<String> publisher, OnImageLoadedListener listener)
    {
        mTaskInfo = task_info;
        mImageMgr = img_mgr;
        mListener = listener;
        mPublisher = publisher;

        // The key is the MD5 image name and the data is the URL; the extra and target types are
        // Void and unused.
        mImageProxy = new AsyncLoader.LoaderProxy<String, String, Void, Void, Bitmap>() {
            /*
             * (non-Javadoc)
             * @see
             * com.ss.android.common.load.AsyncLoader.LoaderProxy#doInBackground
             * (java.lang.Object, java.lang.Object, java.lang.Object)
             */
            public Bitmap doInBackground(String imgName, String url, Void extra) {
                return doLoadImage(imgName, url);
            }

            /*
             * (non-Javadoc)
             * @see
             * com.ss.android.common.load.AsyncLoader.LoaderProxy#onLoaded(java
             * .lang.Object, java.lang.Object, java.lang.Object,
             * java.lang.Object, java.lang.Object)
             */
            public void onLoaded(String imgName, String url, Void extra, Void target, Bitmap bm) {
                onImageLoaded(url, bm);
            }
        };

        mImageLoader = new AsyncLoader<String, String, Void, Void, Bitmap>(16, 2, mImageProxy);
        mAlive = true;
    }
    
    public void loadImage(String url)
    {
        // A null hash reports failure at once without queueing. This path calls the listener
        // directly and skips the mAlive check.
        String img_name = DigestUtils.md5Hex(url);
        if (img_name == null) {
            mListener.onImageLoaded(url, null);
        } else {
            mImageLoader.loadData(img_name, url, null, null);
        }
    }
    
    /**
     * Decodes a local file into a compact bitmap. The first decode is re-encoded as JPEG at
     * quality 80 and then recycled. The bytes are decoded again as purgeable RGB_565, which uses 2
     * bytes per pixel instead of the 4 of ARGB_8888. Returns null if the file can't be read or
     * decoding fails.
     */
    Bitmap loadLocal(String url)
    {
        Bitmap bm = null;
        
        try {
            // do/while(false) lets break jump to the return with bm still null.
            do {
                Bitmap tmp = BitmapUtils.getBitmapFromSD(url, -1);
                if (tmp == null) {
                    break;
                }
                
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                tmp.compress(Bitmap.CompressFormat.JPEG, 80, os);
                
                tmp.recycle();
                
                byte[] data = os.toByteArray();
                os.close();
                
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inPurgeable = true;
                opt.inPreferredConfig = Bitmap.Config.RGB_565;
                bm = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
            } while(false);
        } catch(Exception e) {
            Logger.w(TAG, "loadLocal exception " + e);
        } catch(Throwable tr)
        {
            // Catching Throwable covers an OutOfMemoryError from the large decode, so the method
            // returns null instead of propagating it.
            Logger.d(TAG, "loadLocal oom:" + tr);
        }
        
        return bm;
    }
    
    /**
     * Returns null on download failure or any exception; onImageLoaded passes that null on as a
     * failed load.
     */
    Bitmap doLoadImage(String img_name, String url)
    {
        Bitmap bm = null;

        try
        {
            do {
                String localpath = mImageMgr.getImagePath(img_name);
                
                boolean success = false;
                File f = new File(localpath);
                if (f.isFile()) {
                    success = true;
                }
                
                if (!success) {
                    String dir = mImageMgr.getImageDir(img_name);
                    String fname = mImageMgr.getImageName(img_name);
                    // Downloads into the directory and name the image manager gives for this key;
                    // a success is then read back from localpath.
                    success = NetworkUtils.downloadFile(-1, url, dir, fname, mPublisher, mTaskInfo);
                }
                
                if (success) {
                    bm = loadLocal(localpath);
                    break;
                }
            } while(false);
        }
        catch(Exception e) {
            Logger.d(TAG, "loadImage exception " + e);
        }
        
        return bm;
    }
    
    void onImageLoaded(String url, Bitmap bm)
    {
        if (mAlive) {
            mListener.onImageLoaded(url, bm);
        }
    }
    
    public void resume()
    {
        mAlive = true;
        mImageLoader.resume();
    }
    
    public void pause()
    {
        mImageLoader.pause();
    }
    
    /**
     * Clears mAlive before stopping, so results finishing after this never reach the listener.
     */
    public void stop()
    {
        mAlive = false;
        mImageLoader.stop();
        
        if (mTaskInfo != null) {
            mTaskInfo.setCanceled();
        }
    }
}
