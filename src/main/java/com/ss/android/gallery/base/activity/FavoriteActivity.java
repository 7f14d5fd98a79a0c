/*
 * Screen that hosts a FavoriteFragment under the title bar and passes on the intent's "tag" and
 * "is_favorite" extras. The fragment is found again by its tag when the activity is recreated, and
 * only created when none exists and the tag is non-empty. Otherwise mFragment stays null and the
 * sync button does nothing. The sync button starts a favorites sync on the fragment unless one is
 * already running.
 */
package com.ss.android.gallery.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.ss.android.common.app.AbsFragmentActivity;
import com.ss.android.common.util.StringUtils;
import com.ss.android.gallery.base.R;

public class FavoriteActivity extends AbsFragmentActivity
{
	Fragment mFragment = null;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must come before setContentView, since window features cannot be requested after content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.favorite_activity);
		
		Intent i = getIntent();
		Bundle data = i.getExtras();
		String tag = null;
		boolean isFromFavorite = false;
		if (data != null) {
			if (data.containsKey("tag"))
				tag = data.getString("tag");
		}
		if (data != null) {
			isFromFavorite = data.getBoolean("is_favorite");
		}
		
		TextView titleView = (TextView)findViewById(R.id.title);
		titleView.setText(R.string.title_favor);
		
		View backView = findViewById(R.id.back);
		backView.setOnClickListener(new OnClickListener()
		{
			public void onClick(final View v)
			{
				finish();
			}
		});
		
		View syncFavorView = this.findViewById(R.id.sync_favor);
		if (syncFavorView != null) {
			syncFavorView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					handleSyncFavor();
				}
			});
		}
		
		// Reuses the fragment restored by the fragment manager so that recreation does not add a
		// second copy to the container.
		Fragment f = getSupportFragmentManager().findFragmentByTag("favorite_fragment");
		if (f != null) {
			mFragment = f;
		} else {
			if (!StringUtils.isEmpty(tag)) {
				Bundle intentData = new Bundle();
				intentData.putString("tag", tag);
				intentData.putBoolean("is_favorite", isFromFavorite);
				FavoriteFragment fragment = new FavoriteFragment();
				fragment.setArguments(intentData);
				mFragment = fragment;
				FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
				tr.add(R.id.fragment_container, fragment, "favorite_fragment");
				tr.commit();
			}
		}
	}
	
	/**
	 * Skips the call while a sync is in progress, so repeated taps do not start overlapping syncs.
	 */
	void handleSyncFavor() {
		if (mFragment != null && mFragment instanceof FavoriteFragment) {
			FavoriteFragment fragment = (FavoriteFragment)mFragment;
			if (!fragment.isSyncing()) {
				fragment.startSyncFavorList();
			}
		}
	}
}
