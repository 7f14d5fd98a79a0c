/*
 * Hosts a GifListFragment for one tag. On creation it marks DownloadService as explicitly started
 * and starts it, then reads the tag, URL header and title from the intent extras, using the tag's
 * recent URL when no header is given. It wires the title bar and adds the fragment once. Tapping
 * the header asks the fragment to scroll to the top, and stopping the activity updates the tag's
 * timestamp in AppData.
 */
package com.ss.android.gallery.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ss.android.common.app.AbsFragmentActivity;
import com.ss.android.common.util.StringUtils;
import com.ss.android.gallery.base.AppData;
import com.ss.android.gallery.base.Constants;
import com.ss.android.gallery.base.DownloadService;
import com.ss.android.gallery.base.R;
import com.ss.android.gallery.base.thread.GalleryQueryThread;

public class GifListActivity extends AbsFragmentActivity {

    protected String mTag = "gif";
    protected String mTitle;
    protected String mUrlHeader;
    
    TextView mTitleView;
    View mBackImageView;
    View mHeader;

    boolean mNetworkUp = true;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.gif_list_activity);

        DownloadService.setExplicitStarted(true);
        Intent i = new Intent(this, DownloadService.class);
        startService(i);
        
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null && bundle.containsKey("tag")) {
            mTag = bundle.getString("tag");
        }
        if (bundle != null && bundle.containsKey("url_header")) {
            mUrlHeader = bundle.getString("url_header");
        }
        if (bundle != null && bundle.containsKey("title")) {
            mTitle = bundle.getString("title");
        }
        if (StringUtils.isEmpty(mUrlHeader)) {
            mUrlHeader = GalleryQueryThread.getRecentUrl(mTag);
        }
        
        init();
        
        // Looking up the fragment by tag avoids adding a second copy when the system recreates the
        // activity and restores the existing fragment.
        Fragment f = getSupportFragmentManager().findFragmentByTag("gif_list_fragment");
        if (f == null) {
            Bundle args = new Bundle();
            args.putString("tag", mTag);
            args.putString("url_header", mUrlHeader);
            // The fragment is always set up as a recent list for this tag and URL header.
            args.putInt("list_type", Constants.LIST_RECENT);
            GifListFragment fragment = new GifListFragment();
            fragment.setArguments(args);
            FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
            tr.add(R.id.fragment_container, fragment, "gif_list_fragment");
            tr.commit();
        }
    }
    
    /**
     * The back view is optional and is null-checked, while the title view and title bar are used
     * without a check.
     */
    protected void init() {
        mTitleView = (TextView) findViewById(R.id.title);
        if (!StringUtils.isEmpty(mTitle))
            mTitleView.setText(mTitle);
        else
            mTitleView.setText(R.string.app_name);
        
        mBackImageView = findViewById(R.id.back);
        if (mBackImageView != null) {
            mBackImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
        }
        
        mHeader = findViewById(R.id.title_bar);
        mHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment f = getSupportFragmentManager().findFragmentByTag("gif_list_fragment");
                if (f != null) {
                    // Casting to GalleryListFragment lets scrollToTop run whichever override the
                    // fragment provides.
                    GalleryListFragment gf = (GalleryListFragment)f;
                    gf.scrollToTop();
                }
            }
        });
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        // Records the tag's timestamp in AppData each time the activity stops.
        AppData.inst().updateTagTimestamp(this, mTag);
    }
}
