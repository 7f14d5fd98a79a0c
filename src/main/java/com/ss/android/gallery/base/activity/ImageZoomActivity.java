/*
 * Shows one stored image full-screen with pinch zoom. init reads the tag and name from the intent
 * extras, loads the image by name through a new ImageManager within 1024 by 1024, and sets it on
 * the touch view with a reset zoom.
 */
package com.ss.android.gallery.base.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.ss.android.common.app.AbsActivity;
import com.ss.android.common.imagezoom.ImageViewTouch;
import com.ss.android.gallery.base.ImageManager;
import com.ss.android.gallery.base.R;

public class ImageZoomActivity extends AbsActivity {
    
    public static final String BUNDLE_IMAGE_TAG = "tag";
    public static final String BUNDLE_IMAGE_NAME = "name";
    
    protected String mImageTag;
    protected String mImageName;

    private ImageViewTouch mImageView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android throws; the fullscreen
        // flag can be added afterward.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.image_zoom_activity);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        init();
    }
    
    protected void init() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        mImageTag = bundle.getString(BUNDLE_IMAGE_TAG);
        mImageName = bundle.getString(BUNDLE_IMAGE_NAME);
        
        mImageView = (ImageViewTouch) findViewById(R.id.imageView1);
        
        ImageManager imageManager =  new ImageManager(this);
        Bitmap bitmap = imageManager.getImage(mImageName, 1024, 1024);
        mImageView.setImageBitmapReset( bitmap, 0, true);
    }
}
