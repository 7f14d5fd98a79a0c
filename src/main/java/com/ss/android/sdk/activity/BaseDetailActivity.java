/*
 * Sets the detail layout and asks the subclass for a DetailAdapter. The adapter is wired to the
 * comment handler, registered for lifecycle callbacks and attached to a ViewPager. Page changes
 * update mIndex, log a forward or back flip, and are passed to onPageChanged. The current item and
 * the comment post callback are both taken from the adapter.
 */
package com.ss.android.sdk.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;

import com.ss.android.common.lib.AsyncMobClickTask;
import com.ss.android.newmedia.R;
import com.ss.android.sdk.CommentDialog;
import com.ss.android.sdk.ISpipeItem;
import com.ss.android.sdk.app.DetailAdapter;

/**
 * The detail activity could slide between all of the items in the list.
 */
public abstract class BaseDetailActivity extends AbsDetailActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested before setContentView, as Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ss_detail_activity);
		init();
	}

	@Override
	protected void init() {
		mAdapter = getDetailAdapter();
		// Comment taps inside the adapter's pages reach handleComment through mCommentListener.
		mAdapter.setCommentClickListener(mCommentListener);
		addLifeCycleMonitor(mAdapter);

		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Compares against the previous index; reselecting the same position logs nothing
				// but still updates mIndex and calls onPageChanged.
				if (position > mIndex) {
					AsyncMobClickTask.onEvent(BaseDetailActivity.this, "detail", "flip_forward");
				} else if (position < mIndex) {
					AsyncMobClickTask.onEvent(BaseDetailActivity.this, "detail", "flip_back");
				}
				mIndex = position;
				onPageChanged(mIndex);
			}
		});
		mPager.setAdapter(mAdapter);
		// super.init runs only after the pager and its adapter are set up.
		super.init();
	}

	@Override
	protected ISpipeItem getCurrentItem() {
		// Returns null until init has created the adapter.
		return mAdapter == null ? null : mAdapter.getSpipeItem(mIndex);
	}

	@Override
	protected CommentDialog.PostCallback getCommentCallback() {
		return mAdapter;
	}

	final View.OnClickListener mCommentListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			handleComment();
		}
	};

	protected abstract DetailAdapter getDetailAdapter();
	
	protected abstract void onPageChanged(int index);

	protected ViewPager mPager;
	protected int mIndex;

	DetailAdapter mAdapter;
}
