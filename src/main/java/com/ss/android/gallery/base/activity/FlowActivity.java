/*
 * Hosts a FlowFragment that shows the recent image list for one tag under a title bar. onCreate
 * starts DownloadService, reads "tag", "url_header" and "title" from the extras with defaults,
 * uses GalleryQueryThread's recent URL when no header is given, and adds the fragment under
 * "flow_fragment" unless one already exists. Tapping the title bar scrolls that fragment to the
 * top, and each stop records a timestamp for the tag.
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

/**
 * the activity for display image flow
 *
 */
public class FlowActivity extends AbsFragmentActivity {
	
	View mBackView;

    View mHeader;
    
	protected TextView mTitleView;
	     
	protected String mTitle;
    /**
     * Used when the intent carries no "tag" extra.
     */
    protected String mTag = "heavy";
    protected String mUrlHeader;

	
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.flow_activity);

        // Marked as explicitly started before the service is started.
        DownloadService.setExplicitStarted(true);
		Intent i = new Intent(this, DownloadService.class);
		startService(i);

        Intent intent= getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null && bundle.containsKey("tag"))
            mTag = bundle.getString("tag");
        
        if (bundle != null && bundle.containsKey("url_header"))
            mUrlHeader = bundle.getString("url_header");
        
        if (bundle != null && bundle.containsKey("title"))
        	mTitle = bundle.getString("title");
        else
        	mTitle = getString(R.string.app_name);
        
        if (StringUtils.isEmpty(mUrlHeader))
        	mUrlHeader = GalleryQueryThread.getRecentUrl(mTag);
        
        init();
        
        Fragment f = getSupportFragmentManager()
                .findFragmentByTag("flow_fragment");

        // After recreation the fragment manager restores the fragment under the same tag, so a new
        // one is added only when none exists, avoiding two stacked lists.
        if (f == null) {
            Bundle args = new Bundle();
            args.putString("tag", mTag);
            args.putString("url_header", mUrlHeader);
            args.putInt("list_type", Constants.LIST_RECENT);
            Fragment flowFragment = new FlowFragment();
            flowFragment.setArguments(args);

            FragmentTransaction tr = getSupportFragmentManager()
                    .beginTransaction();
            tr.add(R.id.fragment_container, flowFragment, "flow_fragment");
            tr.commit();
        }
    }
    
    @Override
    protected void onStop() {
    	
    	// Runs on every stop, before super.onStop.
    	AppData.inst().updateTagTimestamp(this, mTag);
    	
    	super.onStop();
    }
	
	protected void init() {
		mTitleView = (TextView) findViewById(R.id.title);
		mTitleView.setText(mTitle);

		mBackView = findViewById(R.id.back);
		// The back view may be absent from the layout; mHeader is used without such a check.
		if (mBackView != null) {
			mBackView.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					finish();
				}
			});
		}
		
		mHeader = findViewById(R.id.title_bar);
		mHeader.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Fragment f = getSupportFragmentManager()
		                .findFragmentByTag("flow_fragment");

				if (f != null) {
		            // The fragment stored under this tag must be a GalleryListFragment, as the
		            // FlowFragment added in onCreate is expected to be; otherwise the cast throws.
		            GalleryListFragment gf = (GalleryListFragment)f;
		            gf.scrollToTop();
		        }
			}
		});
	}
	
	
}
