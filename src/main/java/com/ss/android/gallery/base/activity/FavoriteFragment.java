/*
 * Shows the pictures favored under one tag in a grid, loads each thumbnail in the background, and
 * opens a detail gallery when a cell is tapped. refreshData compares the favor change time kept in
 * AppData with the one it last loaded. When they differ, RefreshFavorite queries the database off
 * the UI thread and swaps the list held in mData, which ImageAdapter reads; otherwise it only
 * restores the selection and resumes the adapter. The index returned by the detail screen is kept
 * in mPendingIndex and applied as the grid selection after the next refresh. startSyncFavorList
 * runs a FavoritesThread whose replies come back through mSyncHandler, show a notice, and on new
 * items bump the change time so the list reloads.
 */
package com.ss.android.gallery.base.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ss.android.common.app.AbsFragment;
import com.ss.android.common.lib.AsyncMobClickTask;
import com.ss.android.common.load.MultiLoadingAdapter;
import com.ss.android.common.util.BitmapUtils;
import com.ss.android.common.util.DigestUtils;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.TaskInfo;
import com.ss.android.common.util.UIUtils;
import com.ss.android.gallery.base.AppData;
import com.ss.android.gallery.base.Constants;
import com.ss.android.gallery.base.ImageManager;
import com.ss.android.gallery.base.R;
import com.ss.android.gallery.base.data.Picture;
import com.ss.android.gallery.base.data.PictureRef;
import com.ss.android.gallery.base.db.PictureDBManager;
import com.ss.android.gallery.base.thread.FavoritesThread;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FavoriteFragment extends AbsFragment {
	final static String TAG = "FavoriteFragment";


	GridView mGridView;
    TextView mNumberView;
    TextView mNotifyView;

    
	/**
	 * Default tag, replaced by the "tag" argument in onActivityCreated; it selects the database
	 * rows, names the analytics events and is passed on to the gallery.
	 */
	protected String mTag = "meng";
	/**
	 * Shared list read by the adapter's getCount and getView and handed to AppData for the
	 * gallery; it is only replaced in RefreshFavorite.onPostExecute on the UI thread.
	 */
	protected ArrayList<PictureRef> mData = new ArrayList<PictureRef>();
		    
	private ImageAdapter mImageAdapter;
	
	Activity mContext;
	
	private int mScreenWidth;
	ImageManager mImageManager;
	TaskInfo mTaskInfo;
	
	protected int getLayoutResource() {
		return R.layout.favorite_fragment;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutResource(), container, false);
		mGridView = (GridView) view.findViewById(R.id.grid);
		View emptyView = view.findViewById(R.id.empty_view);
		// The empty view is shown while the adapter reports zero items.
		mGridView.setEmptyView(emptyView);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(
					AdapterView<?> arg0, 
					View arg1, 
					int position, 
					long arg3) {
				startGallery(position);
			}
		});
		
        mNumberView = (TextView) view.findViewById(R.id.number);
        mNumberView.setVisibility(View.GONE);
        mNotifyView = (TextView) view.findViewById(R.id.notify);
		
		return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
        // The image manager and the adapter need the activity, so they are built here rather than
        // in onCreateView.
        mContext = this.getActivity();
		
        mImageMaxWidth = (int) UIUtils.dip2Px(mContext, 150);
        mImageMaxHeight = (int) UIUtils.dip2Px(mContext, 120);

        mScreenWidth = getResources().getDisplayMetrics().widthPixels;

        mTaskInfo = new TaskInfo();

        mImageManager = new ImageManager(mContext);
		mImageAdapter = new ImageAdapter(mContext);
		mGridView.setAdapter(mImageAdapter);
		
		Bundle bundle = getArguments();
		// Applied after the adapter exists; the first refresh comes from onResume, which runs
		// later, so it already queries with this tag.
		if (bundle != null && bundle.containsKey("tag"))
		    mTag = bundle.getString("tag");
    }

    /**
     * Does nothing when the list is empty. Otherwise it publishes mData through AppData under the
     * tag and LIST_FAVOR, and starts the gallery at the tapped position; its result comes back as
     * REQ_DETAIL.
     */
    protected void startGallery(int index) {
		if (mData == null || mData.isEmpty())
			return;
		
		AsyncMobClickTask.onEvent(mContext, "favorite_tab", mTag + "_fav_click_detail");
	
		Intent intent = new Intent(mContext, ExhibitionActivity2.class);
		
		Bundle bundle = new Bundle();
		bundle.putString("title", getString(R.string.title_favor));
		bundle.putString("tag", mTag);
		bundle.putInt("index", index);
		int listType = Constants.LIST_FAVOR;
		bundle.putInt("list_type", listType);
		// True only when the tag equals "gif", ignoring case.
		bundle.putBoolean("is_gif", "gif".equalsIgnoreCase(mTag));

        // The gallery receives the list through AppData, not through the intent extras.
        AppData.inst().setListData(mTag, listType, 0, mData);
		
		intent.putExtras(bundle);
	
		startActivityForResult(intent, REQ_DETAIL);
    }
    
    
    protected static final int REQ_DETAIL = 10;
    protected static final int REQ_SYNC_FAVOR = 11;
    
    
	/**
	 * -1 means no selection is pending.
	 */
	protected int mPendingIndex = -1;
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
	    	case REQ_DETAIL:
    			// Cleared first so an index from an earlier visit is not reused. Only a RESULT_OK
    			// reply with a non-negative "index" sets it; for example, index 7 makes the grid
    			// select cell 7 after the refresh, if the list holds at least 8 items.
    			mPendingIndex = -1;
    			
    			if (resultCode == Activity.RESULT_OK && data != null) {
    				int index = data.getIntExtra("index", -1);
    				if (index < 0)
    					break;
    				
    				mPendingIndex = index;
    			}
    			
    			Logger.v(TAG, "pendingIndex: " + mPendingIndex);
    			onGalleryResultHook();
    			
    			break;
    		default:
    			super.onActivityResult(requestCode, resultCode, data);
    			break;
    	}
    }
    
    /**
     * Favor change time of the list now in mData; -1 before the first load, so the first refresh
     * reloads unless the stored time is also -1.
     */
    long mRefreshedTime = -1;
    
    
    
    protected void refreshData() {
        
        long changedTime = AppData.inst().getFavorChangeTime();

        // A sync with new items stores the current time in seconds, so the times differ and the
        // list is reloaded; otherwise the current data is kept.
        if (mRefreshedTime != changedTime) {
            mRefreshedTime = changedTime;
        	RefreshFavorite task = new RefreshFavorite();
            task.execute();
        }
        else {
            // The bounds check skips an index past the end, such as 7 when only 5 items remain.
            if (mPendingIndex >= 0 && mPendingIndex < mImageAdapter.getCount()) {
				mGridView.setSelection(mPendingIndex);
			}
        	mImageAdapter.onResume();
		}
    }
    
    
    protected void onGalleryResultHook() {
    	refreshData();
    }
    
    /**
     * Event id for the sync analytics event; protected and not final, so it can be reassigned.
     */
    protected String EVENT_ID = "channels_list";
    @Override
	public void onResume() {
		super.onResume();
		refreshData();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		mImageAdapter.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// mTaskInfo is passed to every download in loadRemote, so cancelling it reaches downloads
		// still running.
		if (mTaskInfo != null)
			mTaskInfo.setCanceled();
		
		if (mImageAdapter != null)
			mImageAdapter.onDestroy();
	}
    
    /**
     * Blocks a second sync while one runs; cleared on MSG_OK, MSG_ERROR, or any message that
     * arrives after the view is gone.
     */
    boolean mIsSyncing = false;
    
    Runnable mHideNotifyTask = new Runnable() {
	
		public void run() {
			doHideNotify();
		}
	};
    
    /**
     * A Handler made with no arguments is bound to the looper of the thread that creates the
     * fragment, so replies from FavoritesThread are handled there.
     */
    final Handler mSyncHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			handleSyncMsg(msg);
		}
    };
    
    
 	/**
 	 * Does nothing when the view is invalid, the notify view is missing, or a sync is already
 	 * running; the "syncing" notice stays until a reply replaces it.
 	 */
 	public void startSyncFavorList() {
 		
 		if (isViewValid()) {
 			if (mNotifyView == null || mIsSyncing)
 				return;
 			
 			mIsSyncing = true;
 			
			String hint = getString(R.string.fav_hint_syncing);
			showNotify(hint, false);
 			
            // The thread gets the tag and the handler; handleSyncMsg reads arg1 of MSG_OK as the
            // number of new items and arg1 of MSG_ERROR as an error code.
            FavoritesThread t = new FavoritesThread(this.getActivity(), mSyncHandler, mTag, true);
    		t.start();
    		
    		AsyncMobClickTask.onEvent(mContext, EVENT_ID, "fav_sync");
 		}
 	}

 	public boolean isSyncing() {
 		return mIsSyncing;
 	}
 	
 	void handleSyncMsg(Message msg) {
		// Messages that arrive after the view is gone are dropped, but the sync is over.
		if (!isViewValid()) {
			mIsSyncing = false;
			return;
		}
		
		switch (msg.what) {
			// sync finished
			case Constants.MSG_OK: {
				mIsSyncing = false;
				
				String hint = null;
				// For example, arg1 = 5 shows the count hint with 5 and reloads the list; 0 shows
				// the "none" hint and only redraws the grid.
				if (msg.arg1 > 0) {
		            String format = getString(R.string.fav_hint_sync_number);
		            hint = String.format(format, msg.arg1);
				}
				else {
	            	hint = getString(R.string.fav_hint_sync_none);
				}

				showNotify(hint, true);
				
				if (msg.arg1 > 0) {
                	// The new time cannot match mRefreshedTime from an earlier load, which forces
                	// refreshData to query again.
                	AppData.inst().setFavorChangeTime(System.currentTimeMillis() / 1000);
	            	refreshData();
				}
				else {
					if (mImageAdapter != null) {
						mImageAdapter.notifyDataSetChanged();
					}				
				}
				
				break;
			}
	
			// sync failed
			case Constants.MSG_ERROR:
				mIsSyncing = false;
				handleSyncError(msg.arg1);
				break;
			default:
				break;
		}
	}
    
 	/**
 	 * Maps the sync error code to a hint; codes not listed fall back to the unknown-error text.
 	 */
 	void handleSyncError(int error) {
 		int hintId = R.string.fav_hint_unknown_error;
 		switch (error) {
 		case Constants.OP_ERROR_NO_CONNECTION:
 			hintId = R.string.fav_hint_no_connection;
 			break;
 		case Constants.OP_ERROR_NETWORK_TIMEOUT:
 			hintId = R.string.fav_hint_network_timeout;
 			break;
 		case Constants.OP_ERROR_NETWORK_ERROR:
 			hintId = R.string.fav_hint_network_error;
 			break;
 		default:
 			break;
 		}
 		
 		showNotify(getString(hintId), true);
 	}
 	
 	void showNotify(String text, boolean autoHide) {
 		
 		if (isViewValid()) {
			if (mNotifyView != null) {
				// Cancels a pending hide first so an earlier notice's timer cannot hide this new
				// text early.
				mNotifyView.removeCallbacks(mHideNotifyTask);
				mNotifyView.setText(text);
				mNotifyView.setVisibility(View.VISIBLE);
				// Hides after 3000 ms; with autoHide false the notice stays until a later notice
				// replaces it.
				if (autoHide) {
					mNotifyView.postDelayed(mHideNotifyTask, 3000);
				}
			}
 		}
 	}
 	
 	void doHideNotify() {
 		// The hide runs delayed and can fire after the view is destroyed, hence the check.
 		if (isViewValid()) {
 			if (mNotifyView != null) {
 				mNotifyView.setVisibility(View.GONE);
 			}
 		}
 	}

 	private int mImageMaxWidth = 0;
    private int mImageMaxHeight = 0;
	
	/**
	 * Cached child views of a grid cell, stored as the cell's tag so a recycled cell skips
	 * findViewById.
	 */
	private static class ViewHolder {
		public ImageView image;
		public View borderDummy;
		public View layout;
	}
	
	/**
	 * Keys are MD5 hashes of thumbnail URLs and values are decoded bitmaps kept in mCache.
	 */
	class ImageAdapter extends MultiLoadingAdapter<String, String, String, ImageView, Bitmap> {
		
		private final Context mContext;
		
		public ImageAdapter(Context context) {
			super(24, 32, 3);
			mContext = context;
		}

		public int getCount() {
			return mData.size();
		}

		/**
		 * Callers read pictures from mData directly; this returns no item.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_for_grid, null);

				holder = new ViewHolder();
				holder.layout = convertView;
				holder.image = (ImageView)convertView.findViewById(R.id.imageview);
				holder.borderDummy = convertView.findViewById(R.id.border_dummy);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Picture picture = mData.get(position).mItem;

			String url = picture.getThumbnail();
			String key = DigestUtils.md5Hex(url);

			// The key is stored on the ImageView so onLoaded can tell whether a recycled cell
			// still shows this picture.
			holder.image.setTag(key);
			bindView(key, url, picture.mTag, holder.image);

			return convertView;
		}
		
		
        /**
         * Each bind first shows the placeholder with CENTER_INSIDE, then swaps in a cached bitmap
         * with CENTER_CROP or queues a load; an empty or null URL leaves the placeholder.
         */
        protected void bindView(String key, String url, String source, ImageView image) {
        	
        	image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			image.setImageResource(R.drawable.default_image);

        	if (key != null) {
        		
        		Bitmap bitmap = mCache.get(key);
        		if (bitmap != null) {
        			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        			image.setImageBitmap(bitmap);
        		}
        		else {
            		if (url != null && url.length() > 0) {
            			mLoader.loadData(key, url, source, image);
            		}
            	}
        	}
        }
        
        // Crops the image to a third of the screen width and 80dp high, then re-decodes it as RGB_565.
        Bitmap loadBitmap(String imagePath) {
        	
        	Bitmap bitmap = null;
            
        	try {
	        	Bitmap bmp = BitmapUtils.getBitmapFromSD(imagePath, mScreenWidth);
				if (bmp == null)
					return null;
				
				int maxWidth = (int)(mScreenWidth * 1.0f / 3.0f);
				int maxHeight = (int)UIUtils.dip2Px(mContext, 80);
				
				int bitmapWidth = bmp.getWidth();
				int bitmapHeight = bmp.getHeight();		
				
				int dstHeight = (int)(maxWidth * 1.0f * bitmapHeight / bitmapWidth);
				
				Bitmap bmpDisplayed = null;
				
				if (dstHeight > maxHeight) {
					Matrix matrix = new Matrix();
					float scale = bitmapWidth * 1.0f / maxWidth;
					matrix.postScale(scale, scale);
					bmpDisplayed = Bitmap.createBitmap(bmp, 0, 0, bitmapWidth,
							(int)(maxHeight * scale), matrix, true);
					bmp.recycle();
					bmp = null;
				} else {
					Matrix matrix = new Matrix();
					float scale = bitmapHeight * 1.0f / maxHeight;
					matrix.postScale(scale, scale);
					bmpDisplayed = Bitmap.createBitmap(bmp, 0, 0, (int)(maxWidth * scale),
							bitmapHeight, matrix, true);
					bmp.recycle();
					bmp = null;
				}
				
				ByteArrayOutputStream streamBuffer = new ByteArrayOutputStream();
				bmpDisplayed.compress(Bitmap.CompressFormat.JPEG, 80, streamBuffer);
				bmpDisplayed.recycle();
				bmpDisplayed = null;
				
				byte[] buffer = streamBuffer.toByteArray();
				streamBuffer.close();
				streamBuffer = null;
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPurgeable = true;
				options.inPreferredConfig = Bitmap.Config.RGB_565;

				bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
				
				buffer = null;
			} catch (Throwable e) {
				Logger.w(TAG, "failed to load bitmap " + imagePath);
			}
			
			return bitmap;		
        }
        
        /**
         * Reads the stored file for the key, passing the screen width to ImageManager.
         */
        protected Bitmap loadLocal(String key, String url, String source) {
        	return mImageManager.loadBitmap(key, mScreenWidth);
        }
        
        /**
         * Downloads into the directory and file name that ImageManager derives from the key, then
         * decodes through loadLocal so both paths read the same file. A failed download returns
         * null.
         */
        protected Bitmap loadRemote(String key, String url, String source) {
        	
        	Bitmap bitmap = null;
        	
            try {
                String dir = mImageManager.getImageDir(key);
                String name = mImageManager.getImageName(key);
                
                NetworkUtils.downloadFile(AppData.MAX_IMAGE_SIZE, url, dir, name, null, mTaskInfo);
            }
            catch (Exception e) {
            	return bitmap;
            }
            
            bitmap = loadLocal(key, url, source);
        
        	return bitmap;
        }
        
        /**
         * Runs off the UI thread: the stored copy first, then the network; any error is logged and
         * yields null, which onLoaded ignores.
         */
        @Override
        public Bitmap doInBackground(String key, String url, String source) {
        	Bitmap b = null;
        	try {
	            b = loadLocal(key, url, source);
	            if (b == null)
	                b = loadRemote(key, url, source);
        	} catch (Throwable tr) {
        		Logger.w(TAG, "load image error: " + tr);
        	}
            return b;
        }
        
        public void onLoaded(String key, String url, String source, Set<ImageView> views, Bitmap bitmap) {
        	// Nothing is cached or shown after the adapter is destroyed or when loading failed.
        	if (isDestroyed() || key == null || bitmap == null)
        		return;
        	
        	mCache.put(key, bitmap);
        	
        	Iterator<ImageView> it = views.iterator();
        	
        	while (it.hasNext()) {
        		ImageView image = it.next();
        		Object oldTag = image.getTag();
        		// Views recycled for another picture carry a different key and keep their current
        		// image.
        		if (oldTag != null && key.equals(oldTag)) {
					image.setScaleType(ImageView.ScaleType.CENTER_CROP);
	        		image.setImageBitmap(bitmap);
        		}
        	}
        }
	}
	
	
	/**
	 * Reads the favored pictures for mTag from the database in the background and converts them to
	 * PictureRef through AppData.
	 */
	private class RefreshFavorite extends AsyncTask<Void, Void, List<PictureRef>> {

		
		@Override
		protected List<PictureRef> doInBackground(Void... params) {
            PictureDBManager dbManager = PictureDBManager.getInstance(mContext);
            List<Picture> finalList = dbManager.queryByFavor(mTag, true);
            List<PictureRef> favoredData = AppData.inst().getPictureData(finalList);
			
			return favoredData;
		}


		@Override
		protected void onPostExecute(List<PictureRef> result) {
            // mData is changed here, on the UI thread where the adapter reads it, and the grid is
            // notified below.
            mData.clear();
            mData.addAll(result);
			
			// mData is refreshed even when the view is gone; only the adapter and grid updates are
			// skipped.
			if (!isViewValid())
				return;
		
			// The loader is reset and resumed before the grid redraws with the new list.
			mImageAdapter.resetLoader();
			mImageAdapter.onResume();
			mImageAdapter.notifyDataSetChanged();

            if (mPendingIndex >= 0 && mPendingIndex < mImageAdapter.getCount()) {
				mGridView.setSelection(mPendingIndex);
			}
			
		}
		
	}
}
