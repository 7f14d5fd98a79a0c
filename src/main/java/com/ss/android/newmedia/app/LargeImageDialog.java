/*
 * Shows one remote image full-screen in a dialog, driving a LargeImageLoader and reflecting its
 * progress and result in the views. The caller sets the URL with setImage, and reload then asks
 * the loader for it. Progress arrives through updateProgress, keyed by the cached image name, and
 * the final bitmap through onImageLoaded, keyed by URL. Both are ignored unless the dialog is
 * showing and still holds the matching key. Views are looked up in onCreate, so every other method
 * that touches them relies on it having run.
 */
package com.ss.android.newmedia.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ss.android.common.imagezoom.ImageViewTouch;
import com.ss.android.common.lib.AsyncMobClickTask;
import com.ss.android.common.util.DigestUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.newmedia.BaseImageManager;
import com.ss.android.newmedia.R;

public class LargeImageDialog extends Dialog
{
    final Context mContext;
    
    final LargeImageLoader mImageLoader;
    
    final BaseImageManager mImageMgr;
    
    ProgressBar mProgress;
    
    TextView mProgressText;
    
    View mRetryView;
    
    View mDownloadView;
    
    ImageViewTouch mImageView;
    
    /**
     * Current image URL. It is null before setImage and after dismissal, which makes onImageLoaded
     * ignore results and reload request nothing.
     */
    String mUrl;
    
    /**
     * Cached file name derived from the MD5 hash of the URL; updateProgress matches incoming
     * reports against it.
     */
    String mName;
    
    public LargeImageDialog(Context context, LargeImageLoader imageLoader, 
            BaseImageManager img_mgr)
    {
        super(context, android.R.style.Theme_NoTitleBar);
        mContext = context;
        mImageLoader = imageLoader;
        mImageMgr = img_mgr;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.full_image_dlg);
        mProgress = (ProgressBar) findViewById(R.id.progress);
        mProgressText = (TextView) findViewById(R.id.progress_text);
        mRetryView = findViewById(R.id.retry);
        mDownloadView = findViewById(R.id.download);
        mImageView = (ImageViewTouch) findViewById(R.id.full_image);
        mProgress.setVisibility(View.GONE);
        mProgress.setVisibility(View.GONE);
        mDownloadView.setVisibility(android.view.View.GONE);
        
        View root = findViewById(R.id.full_image_root);
        
        setCancelable(true);
        
        // Clearing the image and both keys on dismiss means a load still running afterwards is
        // dropped by updateProgress and onImageLoaded.
        setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            public void onDismiss(DialogInterface dialog)
            {
                mImageView.clear();
                mUrl = null;
                mName = null;
            }
        });
        
        root.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                LargeImageDialog.this.dismiss();
            }
        });
        
        mImageView.setMyOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                LargeImageDialog.this.dismiss();
            }
        });
        
        mImageView.setOnDClickListener(new ImageViewTouch.OnDClickListner()
        {
            public void onDClick(View view)
            {
                LargeImageDialog.this.onEvent("zoom_in");
            }
        });
        
        mDownloadView.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                saveImage();
                onEvent("download");
            }
        });
        
        mRetryView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                reload();
            }
        });
    }
    
    /**
     * Only computes the keys and does not start loading, so reload must be called afterwards. If
     * hashing yields null, mName stays null and no progress report will match.
     */
    public void setImage(String url)
    {
        mUrl = url;
        String img_name = DigestUtils.md5Hex(mUrl);
        if (img_name == null) {
            mName = null;
        } else {
            mName = mImageMgr.getImageName(img_name);
        }
    }
    
    public void updateProgress(int value, String name)
    {
        // Clamps to 0..99, so 120 becomes 99 and -5 becomes 0, and the text never reads 100%.
        // Completion is shown instead by onImageLoaded hiding the progress views.
        if (isShowing() && mName != null && mName.equals(name)) {
            if (value < 0) {
                value = 0;
            }
            if (value >= 100) {
                value = 99;
            }
            mProgress.setProgress(value);
            mProgressText.setText("" + value + "%");
        }
    }
    
    public void onImageLoaded(String url, Bitmap bm)
    {
        // A null bitmap is a failed load, so only the retry view is shown. Otherwise the image
        // replaces the progress views and the download button appears.
        if (!isShowing() || (mUrl == null) || !(mUrl.equals(url))) {
            return;
        }
        
        if (bm == null) {
            mImageView.setVisibility(View.GONE);
            mDownloadView.setVisibility(View.GONE);
            mProgress.setVisibility(View.GONE);
            mProgressText.setVisibility(View.GONE);
            mRetryView.setVisibility(View.VISIBLE);
        }
        else {
            mProgress.setVisibility(View.GONE);
            mProgressText.setVisibility(View.GONE);
            mRetryView.setVisibility(View.GONE);
            mImageView.setImageBitmapReset(bm, 0, true);
            mImageView.setVisibility(View.VISIBLE);
            mDownloadView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Resets the views to the loading state and requests mUrl; the retry button calls this too.
     * Without a URL everything stays hidden and nothing is requested.
     */
    public void reload()
    {
        mImageView.setVisibility(View.GONE);
        mDownloadView.setVisibility(android.view.View.GONE);
        mRetryView.setVisibility(View.GONE);
        
        if (mUrl == null) {
            mProgress.setVisibility(View.GONE);
        } else {
            mProgress.setVisibility(View.VISIBLE);
            mProgress.setProgress(0);
            mProgressText.setVisibility(View.VISIBLE);
            mProgressText.setText("");
            mImageLoader.loadImage(mUrl);
        }
    }
    
    /**
     * Uses the same MD5 name that the loader caches under, so the image manager can locate the
     * downloaded file. Does nothing for an empty URL.
     */
    void saveImage()
    {
        if(!StringUtils.isEmpty(mUrl))
        {
            String img_name = DigestUtils.md5Hex(mUrl);
            mImageMgr.saveCacheToSdcard(mContext, img_name, mUrl);
        }
    }
    
    /**
     * Logs an analytics event under the "image" category with the given label.
     */
    public void onEvent(String labelName)
    {
        AsyncMobClickTask.onEvent(mContext, "image", labelName);
    }
}
