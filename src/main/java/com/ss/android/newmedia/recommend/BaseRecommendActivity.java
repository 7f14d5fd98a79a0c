/*
 * Shows a recommendation screen as a title-less activity that inflates its layout, makes the back
 * view close it, and adds a fragment supplied by the subclass under a fixed tag. A static helper
 * fills a caller's Bundle with default values under the key constants declared here.
 */
package com.ss.android.newmedia.recommend;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;

import com.ss.android.common.app.AbsFragmentActivity;
import com.ss.android.newmedia.R;
import com.ss.android.newmedia.thread.RecommendThread;

public abstract class BaseRecommendActivity extends AbsFragmentActivity {
    public static final String BUNDLE_APP_NAME = "app_name";
    public static final String BUNDLE_SCREEN_TYPE = "screen_type";
    public static final String BUNDLE_TAG = "tag";
    public static final String BUNDLE_BANNER_DEFAULT_NAME = "banner_default_name";
    public static final String BUNDLE_BANNER_DEFAULT_PACKAGE = "banner_default_package";
    public static final String BUNDLE_BANNER_DEFAULT_URL = "banner_default_url";
    
    /**
     * Overwrites any values already stored under these six keys. The screen type comes from
     * RecommendThread for the given context, and the tag and banner values are fixed strings.
     */
    public static void setupDefaultArgs(Context context, Bundle bundle, String app_name) {
        String screenType = RecommendThread.getScreenType(context);
        bundle.putString(BUNDLE_TAG, "recommend");
        bundle.putString(BUNDLE_APP_NAME, app_name);
        bundle.putString(BUNDLE_SCREEN_TYPE, screenType);
        bundle.putString(BUNDLE_BANNER_DEFAULT_NAME, "funny");
        bundle.putString(BUNDLE_BANNER_DEFAULT_PACKAGE, "com.ss.android.gallery.funny");
        bundle.putString(BUNDLE_BANNER_DEFAULT_URL, "http://d.download.example/funny.apk");
    }
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.recommend_activity);
        init();
    }
    
    /**
     * Called only when no fragment with the tag is attached yet, so it runs on first creation but
     * not after a restore.
     */
    protected abstract  BaseRecommendFragment getRecommendFragment();
    
    protected void init() {
        View backView = findViewById(R.id.back);
         // The layout may have no back view, in which case no listener is set.
         if (backView != null) {
             backView.setOnClickListener(new View.OnClickListener() {
                 
                 @Override
                 public void onClick(View v) {
                     finish();
                 }
             });
         }
         
        // After recreation, the fragment manager restores the earlier fragment under this tag, so
        // this lookup stops a second copy being added to the container.
        Fragment existing = getSupportFragmentManager().findFragmentByTag("recommand_fragment");
        if (existing == null) {
            
            BaseRecommendFragment fragment = getRecommendFragment();
            
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.add(R.id.fragment_container, fragment, "recommand_fragment");
            trans.commit();
        }
    }
}
