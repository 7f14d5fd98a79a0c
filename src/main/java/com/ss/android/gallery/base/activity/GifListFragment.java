/*
 * Shows a pull-to-refresh list of pictures, each row with a thumbnail and its description, and
 * asks for more rows when the list is scrolled to its end. onCreateView wires the inner ListView,
 * the footer and the click and scroll listeners; doOnActivityCreated then reads the pixel sizes
 * and builds the ImageAdapter over mData, which it shares with the base class. Thumbnails go
 * through an AsyncLoader: its doInBackground callback calls loadImage, which reads or downloads
 * the file and re-encodes it in loadLocal. onLoaded applies the bitmap only if the row still shows
 * the same key, and caches it. Fragment lifecycle calls are passed on to the adapter to pause,
 * resume or stop loading.
 */
package com.ss.android.gallery.base.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ss.android.common.load.AsyncLoader;
import com.ss.android.common.load.LRUWeakCache;
import com.ss.android.common.load.LoadingActivity;
import com.ss.android.common.pulltorefresh.PullToRefreshBase;
import com.ss.android.common.pulltorefresh.PullToRefreshListView;
import com.ss.android.common.util.BitmapUtils;
import com.ss.android.common.util.DigestUtils;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.TaskInfo;
import com.ss.android.gallery.base.AppData;
import com.ss.android.gallery.base.R;
import com.ss.android.gallery.base.data.Picture;
import com.ss.android.gallery.base.data.PictureRef;
import com.ss.android.gallery.base.thread.GalleryQueryListener;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class GifListFragment extends GalleryListFragment implements GalleryQueryListener {
    
    public static String TAG = "GifListFragment";

    /**
     * Wraps the footer's result view; hide uses GONE, so the footer takes no space in the list
     * while nothing is loading.
     */
    class ResultFooter{
        private View mView;
        public ResultFooter(View view) {
            mView =  view;
        }
        
        public void show() {
            mView.setVisibility(View.VISIBLE);
        }
        
        public void hide(){
            mView.setVisibility(View.GONE);
        }
        
    }
    private ResultFooter mFooter;
    
    ListView mContainer0;
    
    private ImageAdapter mImageAdapter0;
    
    /**
     * These are defaults until doOnActivityCreated reads the gif_item dimensions; loadLocal passes
     * them as the bounds for decoding from storage.
     */
    private int mImageMaxWidth = 80;
    private int mImageMaxHeight = 60;
    
    boolean mNetworkUp = true;
    
    /**
     * Lets onResume skip resuming the adapter on the first call after creation, since a new
     * adapter already starts active.
     */
    boolean mJustCreated = true;
    public boolean mCalculating = false;
    PullToRefreshListView mPullToRefresh;
    
    protected int getLayoutResource() {
        return R.layout.gif_list_fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResource(), container, false);
        mNotifyView = (TextView) view.findViewById(R.id.notify);
        
        mPullToRefresh = (PullToRefreshListView) view.findViewById(R.id.list0);
        mPullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onPullRefresh();
            }
        });
        
        // The refresh widget wraps the real ListView, so the footer and listeners are attached to
        // that inner view.
        mContainer0 = mPullToRefresh.getAdapterView();
        
        View footer = inflater.inflate(R.layout.list_footer, null, false);
        mFooter = new ResultFooter(footer.findViewById(R.id.result_footer));
        // The footer is added as non-selectable before doOnActivityCreated sets the adapter; on
        // older Android versions addFooterView must come before setAdapter.
        mContainer0.addFooterView(footer, null, false);
        mFooter.hide();
        
        
        mContainer0.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position maps straight into mData because the list has no header views.
                PictureRef itemRef = mData.get(position);
                startGallery(itemRef);
            }
        });

        mContainer0.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            
            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // Paging is skipped when nothing more is available, when the list holds at most
                // one row (the footer alone counts as one), or when a query is already running.
                // With 20 data rows plus the footer, total is 21; when first is 14 and visible is
                // 7, 14 + 7 equals 21, so the footer shows and queryData runs.
                if(!mHasMore || total <= 1 || mIsLoading){
                    return;
                }else if( total == first+visible ){
                    mFooter.show();
                    queryData();
                }
            }
        });

        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        return view;
    }
    
    @Override
    protected void doOnActivityCreated() {
        mImageMaxWidth = getResources().getDimensionPixelSize(R.dimen.gif_item_width);
        mImageMaxHeight = getResources().getDimensionPixelSize(R.dimen.gif_item_height);
        mImageAdapter0 = new ImageAdapter(mContext, mData);
        mContainer0.setAdapter(mImageAdapter0);
    }
    
    @Override
    protected boolean isGifList() {
        return true;
    }

    @Override
    protected void onPullRefreshComplete() {
        mPullToRefresh.onRefreshComplete();
    }

    @Override
    protected void showLoadMore(boolean show) {
        if (show) {
            mFooter.show();
        } else {
            mFooter.hide();
        }
    }

    @Override
    protected void refresh(List<PictureRef> data) {
        mImageAdapter0.notifyDataSetChanged();
        // Only a load that a pull started must close the refresh header; clearing the flag keeps
        // later paged loads from calling onRefreshComplete again.
        if (mIsPullingToRefresh) {
            mPullToRefresh.onRefreshComplete();
            mIsPullingToRefresh = false;
        }
        
    }
    
    @Override
    public void onResume(){
        super.onResume();
        if (!mJustCreated) {
            mImageAdapter0.onResume();
        } else {
            mJustCreated = false;
        }
    }
    
    @Override
    protected void onGalleryResultHook() {
        mImageAdapter0.notifyDataSetChanged();
        // A negative mPendingIndex means there is no position to restore.
        if(mPendingIndex >= 0){
            mContainer0.setSelection(mPendingIndex);
        }
    }
    
    @Override
    public void onStop(){
        super.onStop();
        mImageAdapter0.onStop();
    }
    
    @Override
    public void onDestroy(){
        super.onDestroy();
        if(mImageAdapter0 != null)
            mImageAdapter0.onDestroy();
    }

    /**
     * Binds the rows and owns thumbnail loading. mCache is keyed by the MD5 of the thumbnail URL,
     * mLoader calls doInBackground for a bitmap and reports it to onLoaded, and every download
     * shares mTaskInfo, so onDestroy marks all of them canceled at once.
     */
    class ImageAdapter extends BaseAdapter implements LoadingActivity.LifeCycleMoniter,AsyncLoader.LoaderProxy<String, String, Void, ImageView, Bitmap>{
        
        final int mDefaultImage = R.drawable.default_image;
        
        private final Context mContext;
        List<PictureRef> data;
        TaskInfo mTaskInfo;
        LRUWeakCache<String, Bitmap> mCache;
        AsyncLoader<String, String, Void, ImageView, Bitmap> mLoader;
        boolean mActive = true;
        
        public ImageAdapter(Context context, List<PictureRef> data) {
            mContext = context;
            this.data = data;
            mTaskInfo = new TaskInfo();
            mCache = new LRUWeakCache<String, Bitmap>(16);
            mLoader = new AsyncLoader<String, String, Void, ImageView, Bitmap>(32, 3, this);
        }

        @Override
        public Bitmap doInBackground(String tag, String url, Void param){
            return loadImage(tag, url);
        }
        
        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_for_gif_list, null);
                holder = new ViewHolder();
                holder.layout = convertView;
                holder.image = (ImageView) convertView.findViewById(R.id.imageview);
                holder.desc = (TextView) convertView.findViewById(R.id.desc);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Picture picture = data.get(position).mItem;
            String url = picture.mThumbnail;
            // The MD5 of the thumbnail URL serves as cache key, view tag and image-manager key, so
            // the same URL always maps to the same cached bitmap and stored file.
            String key = DigestUtils.md5Hex(url);
            holder.desc.setText(picture.mDesc);
            bindView(key, url, holder.image);
            return convertView;
        }

        void bindView(String tag, String url, ImageView imageview) {
            // The tag is set before any loading starts, so a recycled view that now shows another
            // row rejects a late result for its old row in onLoaded.
            imageview.setTag(tag);
            if (tag == null) {
                // use the two same image as default pic and download failed image
                imageview.setImageResource(mDefaultImage);
            } else {
                Bitmap bm = mCache.get(tag);
                if (bm != null) {
                    imageview.setImageBitmap(bm);
                } else {
                    // The placeholder stays on screen while loading. No request is made while
                    // mNetworkUp is false or the URL is empty, so the row keeps the default image
                    // until it is bound again.
                    imageview.setImageResource(mDefaultImage);
                    if(mNetworkUp && url != null && url.length() > 0){
                        mLoader.loadData(tag, url, null, imageview);
                    }
                }
            }
        }

        /**
         * Decodes the stored file within the max width and height, re-encodes it as JPEG at
         * quality 80, recycles the first bitmap and decodes the bytes again as purgeable RGB_565.
         * RGB_565 uses 2 bytes per pixel, so an 80 by 60 thumbnail takes 9,600 bytes instead of
         * 19,200 in ARGB_8888. The result is null when the file cannot be decoded.
         */
        Bitmap loadLocal(String localpath) throws Exception {
            Bitmap bm = BitmapUtils.getBitmapFromSD(localpath, mImageMaxWidth, mImageMaxHeight);
            if(bm == null){
                bm = null;
            }else{
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                bm.compress(Bitmap.CompressFormat.JPEG, 80, os);
                bm.recycle();
                byte[] data = os.toByteArray();
                os.close();
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPurgeable = true;
                opts.inPreferredConfig = Bitmap.Config.RGB_565;
                bm = BitmapFactory.decodeByteArray(data,0,data.length, opts);
            }
            return bm;
        }
        
        /**
         * Uses the stored copy when the image manager reports it downloaded; otherwise it
         * downloads into the tag's directory and name and decodes only if the download reports
         * success and the file is now present. Any Throwable, including running out of memory
         * while decoding, is logged and yields null, so onLoaded leaves the placeholder in place.
         */
        Bitmap loadImage(String tag, String url) {
            Bitmap result = null;
            if(tag == null){
                result = null;
            }else{
                try{
                    String dir = mImageManager.getImageDir(tag);
                    String name = mImageManager.getImageName(tag);
                    String localFullPath = mImageManager.getImagePath(tag);
                    if(mImageManager.isImageDownloaded(tag)){
                        result = loadLocal(localFullPath);
                    }else{
                        boolean downloaded = AppData.downloadFile(mContext, true, AppData.MAX_IMAGE_SIZE, url, dir, name, null, mTaskInfo);
                        if(downloaded && mImageManager.isImageDownloaded(tag)){
                            result = loadLocal(localFullPath);
                        }
                    }
                }catch(Throwable tr){
                    Logger.w("GifListActivity", "failed to load bitmap "+url+" "+tr);
                }
            }
            return result;
        }

        @Override
        public void onLoaded(String tag, String url, Void param, ImageView imageview, Bitmap bm) {
            Object curTag = imageview.getTag();
            boolean viewShowsTag = false;
            // The flag is true when the view still shows this tag, and only then is the bitmap
            // applied.
            if(curTag != null && tag.equals(curTag)){
                viewShowsTag = true;
            }else{
                viewShowsTag = false;
            }
            if(bm != null){
                if (viewShowsTag) {
                    imageview.setImageBitmap(bm);
                }
                // While active the bitmap is held in the cache strongly; after onStop it is only
                // held weakly, so it can be reclaimed.
                if(mActive){               
                    mCache.put(tag, bm);
                }else{
                    mCache.putWeak(tag, bm);
                }
            }
        }
        
        public void onDestroy(){
            mTaskInfo.setCanceled();
            mCache.clear();
            mLoader.stop();
        }
        
        /**
         * Marks the adapter inactive, so bitmaps arriving later are cached weakly, and pauses the
         * loader until onResume.
         */
        public void onStop(){
            mActive = false;
            mCache.shrink(8);
            mCache.clear();
            mLoader.pause();
        }
        
        public void onResume(){
            mActive = true;
            mLoader.resume();
        }
        
        public void onPause(){
        }

        public void notifyDataSetChanged() {
            mLoader.invalidate();
            super.notifyDataSetChanged();
        }
    };
    @Override
    public void scrollToTop() {
        // Guards against the view being gone; setSelection on an empty list would have no row to
        // select.
        if(isViewValid()){
            if(mData.size() > 0)
                mContainer0.setSelection(0);
        }
    }

    /**
     * Held in each row view's tag, so a recycled row reuses its child views without calling
     * findViewById again.
     */
    private static class ViewHolder {
        public View layout;
        public ImageView image;
        public TextView desc;
    }
}
