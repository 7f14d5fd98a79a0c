/*
 * Base screen for viewing one picture out of a list, with buttons for favorite, download, share
 * and comment; subclasses fill mData and mIndex and call init() once their layout is set. Each
 * button handler acts on the picture at mIndex and does nothing when the list is null or the index
 * is out of range. The sharing adapter follows the activity's resume, stop and destroy calls, and
 * the task info is cancelled on destroy. Results from the social SDK come back through
 * onActivityResult, where they are logged as analytics events.
 */
package com.ss.android.gallery.base.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.ss.android.common.lib.AsyncMobClickTask;
import com.ss.android.common.load.LoadingActivity;
import com.ss.android.common.util.DigestUtils;
import com.ss.android.common.util.TaskInfo;
import com.ss.android.common.util.UIUtils;
import com.ss.android.gallery.base.AppData;
import com.ss.android.gallery.base.ImageManager;
import com.ss.android.gallery.base.R;
import com.ss.android.gallery.base.data.CommentParam;
import com.ss.android.gallery.base.data.Picture;
import com.ss.android.gallery.base.data.PictureRef;
import com.ss.android.gallery.base.db.PictureDBManager;
import com.ss.android.sdk.CommentDialog;
import com.ss.android.sdk.SpipeAdapter;
import com.ss.android.sdk.SpipeCore;

import java.io.File;
import java.util.List;

/**
 * Abstract so each subclass supplies its own layout and paging over mData.
 */
public abstract class DetailActivity extends LoadingActivity
{
	protected String mTitle;
	protected String mTag;
	protected TaskInfo mTaskInfo;

	protected List<PictureRef> mData;
	/**
	 * Position of the shown picture in mData; each handler checks it against the list size.
	 */
	protected int mIndex;

	protected PictureDBManager mDBManager;
	protected ImageManager mImageManager;

	protected SpipeAdapter mSpipeAdapter;

	protected View mBackView;

	protected TextView mTitleView;

	protected View mToolbar;

	protected View mCommentView;
	
	protected View mDownloadView;
	protected ImageView mFavorView;
	protected View mShareView;
	
	protected final static String SELF_TAG = "detail";
	
	/**
	 * Starts as the app-wide counter. Any value of zero or more becomes 1, and a negative value is
	 * kept as it is.
	 */
	protected int mCounterUnderGPRS = 0;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mDBManager = PictureDBManager.getInstance(this);
		mImageManager = new ImageManager(this);
		mSpipeAdapter = new SpipeAdapter(this);
		mTaskInfo = new TaskInfo();
		mCounterUnderGPRS = AppData.inst().getCounterUnderGPRS();
	    if (mCounterUnderGPRS >= 0) {
	    	mCounterUnderGPRS = 1;
	    }
	}

	@Override
	protected void onStop() {
		super.onStop();
		mSpipeAdapter.onStop();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mSpipeAdapter.onResume();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (mTaskInfo != null)
			mTaskInfo.setCanceled();
		if (mSpipeAdapter != null)
			mSpipeAdapter.onDestroy();
	}
	
	/**
	 * Must run after setContentView, because it looks up the back button and toolbar views and
	 * fails if they are absent. It also creates the comment dialog, so handleComment depends on
	 * this having run first.
	 */
	protected void init()
	{
		mBackView = findViewById(R.id.back);
		mBackView.setOnClickListener(new OnClickListener()
		{
	        public void onClick(final View v)
	        {
		        finish();
	        }
		});
		
		mToolbar = findViewById(R.id.tool_bar);
		
		mCommentView = findViewById(R.id.start_comment);
		mDownloadView = findViewById(R.id.download);
		mFavorView = (ImageView)findViewById(R.id.favor);
		mShareView = findViewById(R.id.share);
		
		mToolbar.setOnTouchListener(mToolbarTouchListener);
		mCommentView.setOnClickListener(mCommentListener);
		mDownloadView.setOnClickListener(mDownloadListener);
		mFavorView.setOnClickListener(mFavorListener);
		mShareView.setOnClickListener(mShareListener);

		mCommentDialog = new CommentDialog(this);
	}
	
	CommentDialog mCommentDialog;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Only social SDK results are handled here; every other request code goes to the
		// superclass.
		if (requestCode == SpipeCore.REQ_SOCIAL_SDK) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					String label_name = null;
					if (extras.containsKey("user_label")) {
						label_name = extras.getString("user_label");
					}
					// A missing label becomes an empty string, so it is logged as "write_comment"
					// instead of causing a null comparison.
					if (label_name == null) label_name = "";
					if (label_name.equals("label_button")) {
						AsyncMobClickTask.onEvent(this, "xiangping", "xiangping_button");
					} else if (label_name.equals("label_more")) {
						AsyncMobClickTask.onEvent(this, "xiangping", "more_comment");
					} else {
						AsyncMobClickTask.onEvent(this, "xiangping", "write_comment");
					}
					
					int post_count = extras.getInt("post_count", 0);
					if (post_count > 0) {
						CommentParam param = extras.getParcelable("user_data");
						if (param != null) {
							int pos = param.mPos;
							// Stops when the position from the returned parcel no longer points
							// into the current list, for example after the list has changed.
							if (pos < 0 || mData == null || pos >= mData.size()) {
								return;
							}
							String key = param.mKey;
							if (key == null || key.length() == 0) 
								return;
							
							if (mData != null &&
								mIndex >= 0 &&
								mIndex < mData.size())
							{
								Picture p = mData.get(pos).mItem;
								// The key must equal the MD5 hex of the picture's URL, which ties
								// the result to the same picture the comment was started from.
								if (!key.equals(DigestUtils.md5Hex(p.mUrl))) {
									return;
								}
							}
						}
					}
				}
			}
		}
		else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Flips the favorite flag on the current picture, reports it to SpipeCore and writes it
	 * through the DB manager. addFavored is called in both directions, so the stored row carries
	 * the new flag either way.
	 */
	void handleFavor(View v)
    {
		if (mData != null &&
			mIndex >= 0 &&
			mIndex < mData.size())
		{
			Picture p = mData.get(mIndex).mItem;
			p.mIsFavored = !p.mIsFavored;
			if (p.mIsFavored) {
				AsyncMobClickTask.onEvent(this, "xiangping", "favorite");
			}
			SpipeCore.markFavorite(this, p, p.mIsFavored);
			mDBManager.addFavored(p);
			
			// The view passed in is taken to be the favor ImageView, because only mFavorListener
			// calls this method.
			ImageView fimg = (ImageView)v;
			if (!p.mIsFavored) {
				fimg.setImageResource(R.drawable.icon_collect);
				UIUtils.displayToast(this, R.string.toast_unfavored);
			} else {
				fimg.setImageResource(R.drawable.icon_collect_pressed);
				UIUtils.displayToast(this, R.string.toast_favored);
			}
		}
    }

	void handleDownload()
    {
		if (mData != null &&
			mIndex >= 0 &&
			mIndex < mData.size())
		{
			Picture p = mData.get(mIndex).mItem;
			String url = p.mUrl;
			// The MD5 hex of the URL is the cache key that ImageManager uses to find the
			// downloaded image.
			String key = DigestUtils.md5Hex(url);
			if (key != null)
			{
				AsyncMobClickTask.onEvent(this, SELF_TAG, "download");

				// A failed download report is ignored, so the image is still saved to the sdcard.
				try {
					SpipeCore.sendDownload(this, p);
				} catch (Exception e) {
				}

				mImageManager.saveCacheToSdcard(this, key, url);
			}
		}
    }

	protected void handleShare()
	{
		if (mData != null &&
			mIndex >= 0 &&
			mIndex < mData.size())
		{
			Picture p = mData.get(mIndex).mItem;
			AsyncMobClickTask.onEvent(this, "xiangping", "system_share");

		    Intent it = new Intent(Intent.ACTION_SEND);
		    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		    // Null description or share URL become empty strings so the format string never prints
		    // "null".
		    String desc = p.mDesc;
		    if (desc == null) desc = "";
			String shareUrl = p.mShareUrl;
		    if (shareUrl == null) shareUrl = "";
	        String message = String.format(this.getString(R.string.share), desc, shareUrl);
	        it.putExtra(Intent.EXTRA_TEXT, message);
	        it.setType("text/plain");
	        
	        // The cached image is attached only when its file exists. It is sent as a copy that
	        // has a file suffix. Any failure leaves a text-only share.
	        try {
	        	String key = DigestUtils.md5Hex(p.mUrl);
				String path = mImageManager.getImagePath(key);
				File f = new File(path);
				if (f.isFile()) {
					String newpath = mImageManager.makeCopyWithSuffix(key, p.mUrl);
					if (newpath != null) {
						it.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(newpath)));
					}
				}
	        } catch (Exception e) {
	        }
	        
	        Intent newIt = Intent.createChooser(it, getResources().getString(R.string.title_share));
	        newIt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        startActivity(newIt);
		}
	}
	
	void handleComment()
	{
		if (mData != null &&
			mIndex >= 0 &&
			mIndex < mData.size())
		{
			Picture p = mData.get(mIndex).mItem;
			if (p != null) {
				mCommentDialog.show();
			}
		}
	}

	public OnClickListener mFavorListener = new OnClickListener() {
		public void onClick(View v) {
			handleFavor(v);
		}
	};

	public OnClickListener mDownloadListener = new OnClickListener()
	{
		public void onClick(View v) {
			handleDownload();
		}
	};

	public OnClickListener mShareListener = new OnClickListener()
	{
		public void onClick(View v) {
			handleShare();
		}
	};
	
	protected OnClickListener mCommentListener = new OnClickListener()
	{
		public void onClick(View v) {
			handleComment();
		}
	};

	/**
	 * Returns true for every event, so touches on the toolbar are consumed there and go no
	 * further.
	 */
	protected OnTouchListener mToolbarTouchListener = new OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			return true;
		}
	};

	protected void onEvent(String labelName) {
		AsyncMobClickTask.onEvent(this, SELF_TAG, labelName);
	}
}
