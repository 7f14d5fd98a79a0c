/*
 * Lays out picture thumbnails in a two-column waterfall inside a pull-to-refresh scroll view, and
 * loads bitmaps only for items near the viewport. refresh places each PictureRef in whichever
 * column is currently shorter. For each item it builds a view and a ViewHolder that records the
 * item's top offset and slot height. The running column heights h0 and h1 are the state that
 * drives this placement. On scroll, scrollTo turns a pixel window into a holder index range for
 * each column and diffs it against the range kept in mVisibleIndice0/1. Holders entering the range
 * are loaded through that column's MultiAsyncLoader, and holders leaving it are released.
 * Background work downloads or reads the file, then scales, crops and re-encodes it. Results
 * return through handleLoaded into the views and into a shared weak LRU cache. The loaders that
 * scrollTo hands its batches to are created in doOnActivityCreated.
 */
package com.ss.android.gallery.base.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ss.android.common.load.AsyncTaskItem;
import com.ss.android.common.load.LRUWeakCache;
import com.ss.android.common.load.MultiAsyncLoader;
import com.ss.android.common.pulltorefresh.PullableScrollView;
import com.ss.android.common.ui.view.FlowScrollView;
import com.ss.android.common.util.BitmapUtils;
import com.ss.android.common.util.DigestUtils;
import com.ss.android.common.util.Logger;
import com.ss.android.gallery.base.AppData;
import com.ss.android.gallery.base.Constants;
import com.ss.android.gallery.base.R;
import com.ss.android.gallery.base.data.Picture;
import com.ss.android.gallery.base.data.PictureRef;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class FlowFragment extends GalleryListFragment implements FlowScrollView.FlowListener {
    static final boolean mDebug = false;
    /**
     * When true, scrollTo gathers the tasks for holders entering its range into one list and
     * passes them to the loader in a single loadData call after the diff.
     */
    static final boolean BATCH_LOAD = true;

    /**
     * Height cap, in pixels, for items without image dimensions. refresh folds taller slots back
     * into the 350 to 449 band using MOD_HEIGHT; for example, a 480 slot becomes 350 + 480 % 100 =
     * 380.
     */
    public static final int THRESHOLD_HEIGHT = 350;
    /**
     * Remainder step for that folding. loadLocal also uses it as the tolerance above the column
     * width before it scales a decoded bitmap down.
     */
    public static final int MOD_HEIGHT = 100;
    /**
     * Plain cap on slot height for items that carry mImageWidth and mImageHeight; such items are
     * never folded.
     */
    static final int MEDIUM_MAX_HEIGHT = 600;

    /**
     * Per-item state linking a PictureRef to its views and bitmap. refresh makes one per item and
     * appends it to its column's list in layout order, so mLayoutY rises with list position.
     */
    private static class ViewHolder {
        PictureRef mPictureRef;
        View mLayout;
        ImageView mImageView;
        ImageView mAvatar;
        Bitmap mBitmap;
        /**
         * Position of the item in its column's data list, which equals its position in that
         * column's holder list.
         */
        int mIndex;
        /**
         * Set by releaseView and cleared by loadView. loadLocal and handleLoaded check it, so a
         * load that finishes after the item scrolled away is dropped.
         */
        boolean mRecycled;
        /**
         * Column width in pixels at layout time; loadLocal decodes, scales and crops against it.
         */
        int mWidth;
        /**
         * Slot height assigned in refresh, the same value used as the item's layout height.
         */
        int mHeight;
        /**
         * Column height at the moment the item was placed, that is, its top offset including
         * earlier items' margins; scrollTo and the pending-index scroll rely on it.
         */
        int mLayoutY;
        boolean mHasLoaded;
    }

    /**
     * Spacing unit in pixels. Columns get double margin on their outer side and single elsewhere,
     * and each item gets it above and below, so an item adds its height plus twice this to its
     * column height.
     */
    private int mItemMargin = 5;

    protected int getLayoutResource() {
        return R.layout.flow_fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutResource(), container, false);
        mNotifyView = (TextView)rootView.findViewById(R.id.notify);
        mDefaultDrawable = getResources().getDrawable(R.drawable.default_image);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        mPullToRefresh = (PullableScrollView) rootView.findViewById(R.id.pullable_scroll);
        // The scroll view is inflated on its own and handed to the pull-to-refresh container, and
        // this fragment registers as its FlowListener to receive scroll and bottom callbacks.
        mScrollView = (FlowScrollView) inflater.inflate(R.layout.flow_pipe, null);
        mPullToRefresh.setScrollView(mScrollView);
        mScrollView.setFLowListener(this);
        mLL0 = (LinearLayout) rootView.findViewById(R.id.line0);
        mLL1 = (LinearLayout) rootView.findViewById(R.id.line1);
        // Column 0 gets a doubled left margin and column 1 a doubled right margin. The instanceof
        // check leaves the margins alone if the parent uses another layout type.
        ViewGroup.LayoutParams params = mLL0.getLayoutParams();
        if (params != null && (params instanceof LinearLayout.LayoutParams)) {
            LinearLayout.LayoutParams rp = (LinearLayout.LayoutParams) params;
            rp.setMargins(mItemMargin * 2, mItemMargin, mItemMargin, mItemMargin);
            mLL0.setLayoutParams(rp);
        }
        params = mLL1.getLayoutParams();
        if (params != null && (params instanceof LinearLayout.LayoutParams)) {
            LinearLayout.LayoutParams rp = (LinearLayout.LayoutParams) params;
            rp.setMargins(mItemMargin, mItemMargin, mItemMargin * 2, mItemMargin);
            mLL1.setLayoutParams(rp);
        }
        // The load-more button is looked up in the scroll view's own hierarchy, not in rootView.
        mLoadMoreButton = (Button) mScrollView.findViewById(R.id.btn_load_more);
        return rootView;
    }

    @Override
    protected void doOnActivityCreated() {
        // Loaders from an earlier creation are stopped before being replaced, so only the newly
        // built pair stays running.
        if (mLoader0 != null) {
            mLoader0.stop();
        }
        if (mLoader1 != null) {
            mLoader1.stop();
        }
        // Each column gets its own loader and proxy; refresh and onScrollChanged always pair
        // mLoader0 with column 0 holders and mLoader1 with column 1 holders.
        mLoader0 = new MultiAsyncLoader<String, String, ViewHolder, ViewHolder, Bitmap>(32, 2, mProxy0);
        mLoader1 = new MultiAsyncLoader<String, String, ViewHolder, ViewHolder, Bitmap>(32, 2, mProxy1);
        // While mJustCreated stays true, the first onResume skips resuming the loaders, because
        // they were only just built.
        mJustCreated = true;
        mJustInited = true;
        mPullToRefresh.setOnRefreshListener(new PullableScrollView.OnRefreshListener(){
            @Override
            public void onRefresh() {
                onPullRefresh();
            }
        });
        mLoadMoreButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Shows the refreshing label while queryData fetches the next page.
                mLoadMoreButton.setText(R.string.pull_to_refresh_refreshing_label);
                queryData();
            }});
    }

    @Override
    protected void onPullRefreshComplete() {
        mPullToRefresh.onRefreshComplete();
    }

    protected Class<? extends Activity> getDetailClass() {
        return ExhibitionActivity2.class;
    }

    @Override
    protected void showLoadMore(boolean show) {
        // GONE rather than INVISIBLE, so the hidden button takes no space at the end of the scroll
        // content.
        if (show) {
            mLoadMoreButton.setVisibility(View.VISIBLE);
        } else {
            mLoadMoreButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onRefreshDataReceivedHook() {
        // Resets every piece of layout state so the next refresh starts both columns at height 0.
        // The visible ranges go back to -1 so scrollTo loads the whole first range instead of
        // diffing.
        mData0.clear();
        mData1.clear();
        h0 = 0;
        h1 = 0;
        mLL0.removeAllViews();
        mLL1.removeAllViews();
        mViewHolders0.clear();
        mViewsHolder1.clear();
        mVisibleIndice0[0] = -1;
        mVisibleIndice0[1] = -1;
        mVisibleIndice1[0] = -1;
        mVisibleIndice1[1] = -1;
    }

    /**
     * Bridges a loader to this fragment: background work goes to loadImage, and results come back
     * to handleLoaded for each holder in the target set.
     */
    class LoadingProxy implements MultiAsyncLoader.LoaderProxy<String, String, ViewHolder, ViewHolder, Bitmap> {
        @Override
        public Bitmap doInBackground(String key, String url,
                ViewHolder extraKey) {
            Bitmap res = null;
            try {
                // Any exception becomes a null bitmap, which handleLoaded turns into the
                // placeholder avatar.
                res = loadImage(key, url, extraKey);
            } catch (Exception e) { }
            return res;
        }

        @Override
        public void onLoaded(String key, String url, ViewHolder extraKey, Set<ViewHolder> target, Bitmap bitmap) {
            handleLoaded(key, url, extraKey, target, bitmap);
        }
    }

    MultiAsyncLoader<String, String, ViewHolder, ViewHolder, Bitmap> mLoader0;
    MultiAsyncLoader<String, String, ViewHolder, ViewHolder, Bitmap> mLoader1;
    LoadingProxy mProxy0 = new LoadingProxy();
    LoadingProxy mProxy1 = new LoadingProxy();
    /**
     * Shared by both columns and created with 20. It is keyed by the MD5 hex of the thumbnail URL,
     * and loadView checks it before queuing a load.
     */
    LRUWeakCache<String, Bitmap> mCache = new LRUWeakCache<String, Bitmap>(20);

    /**
     * Decodes a local file into a bitmap fitted to the holder's slot, returning null if the holder
     * was released before this started or decoding fails. Example with column width 300 and slot
     * 350: a 600x800 decode is scaled to 300x400, then, since 400 > 370, cropped from the top to
     * 300x350.
     */
    Bitmap loadLocal(String path, ViewHolder extraKey) throws Exception {
        Bitmap res = null;
        if (extraKey.mRecycled) {
            return res;
        }
        res = BitmapUtils.getBitmapFromSD(path, extraKey.mWidth);
        if (res == null) {
            return res;
        }
        int width = res.getWidth();
        int height = res.getHeight();
        // scale down images that are much wider than the column
        if (width > extraKey.mWidth + MOD_HEIGHT) {
            // Keeps the aspect ratio: the new height is column width times height over width.
            int rh = (int)(1.0f * extraKey.mWidth * height / width);
            Bitmap rb = Bitmap.createScaledBitmap(res, extraKey.mWidth, rh, true);
            res.recycle();
            res = rb;
            if (res == null) {
                return res;
            }
        }
        width = res.getWidth();
        height = res.getHeight();
        // Height the bitmap would have when drawn at column width, compared below with the slot
        // height plus a 20 pixel tolerance.
        int heightTemp = (int)(1.0f * extraKey.mWidth * height / width);
        // crop images that are taller than the slot reserved for them
        if (heightTemp > extraKey.mHeight + 20) {
            int trueWidth = width;
            // Crop height that gives the bitmap the slot's aspect ratio; the crop starts at the
            // origin, so the top of the image is kept.
            int trueHeight = (int)(1.0f * trueWidth * extraKey.mHeight / extraKey.mWidth);
            if (trueHeight < height) {
                Bitmap bmp = Bitmap.createBitmap(res, 0, 0, trueWidth, trueHeight);
                res.recycle();
                res = bmp;
            }
            if (res == null) {
                return res;
            }
        }

        // re-encode as purgeable RGB_565 to reduce memory use
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The JPEG round trip at quality 80 replaces the scaled or cropped bitmap, which is
        // recycled once its bytes are written.
        res.compress(Bitmap.CompressFormat.JPEG, 80, bos);
        res.recycle();
        byte[] array = bos.toByteArray();
        bos.close();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        res = BitmapFactory.decodeByteArray(array, 0, array.length, options);
        return res;
    }

    /**
     * Returns the bitmap for a key. It reads the local file if already downloaded, otherwise
     * downloads it first, passing mTaskInfo, the same object onDestroy cancels. Any Throwable is
     * logged and yields null.
     */
    protected Bitmap loadImage(String key, String url, ViewHolder extraKey) {
        Bitmap res = null;
        if (key == null) {
            return res;
        }
        try {
            String path = mImageManager.getImageDir(key);
            String name = mImageManager.getImageName(key);
            String file = mImageManager.getImagePath(key);
            if (mImageManager.isImageDownloaded(key)) {
                res = loadLocal(file, extraKey);
            } else {
                boolean ret = AppData.downloadFile(mContext,
                        true, AppData.MAX_IMAGE_SIZE, url, path, name, null, mTaskInfo);
                // Decodes only when the download reported success and the file is then found, so a
                // failed download gives null.
                if (ret && mImageManager.isImageDownloaded(key)) {
                    res = loadLocal(file, extraKey);
                }
            }
        } catch (Throwable tr) {
            Logger.d("FlowFragment", "failed to load bitmap " + extraKey.mWidth + " " + extraKey.mHeight + " " + url + " " + tr);
            res = null;
        }
        return res;
    }

    /**
     * Applies one result to one holder. A released holder is left alone, and null shows the
     * placeholder avatar. A bitmap is cached if the key is non-empty, kept on the holder and
     * shown.
     */
    protected void handleLoaded(String key, String url, ViewHolder extraKey, ViewHolder ext, Bitmap bitmap) {
        if (ext.mRecycled) {
            return;
        }
        if (bitmap == null) {
            ext.mImageView.setImageDrawable(null);
            ext.mAvatar.setVisibility(View.VISIBLE);
        } else {
            if (key != null && key.length() > 0) {
                // Cache hits from loadView also pass through here and are put back under the same
                // key.
                mCache.put(key, bitmap);
            }
            ext.mBitmap = bitmap;
            ext.mImageView.setImageBitmap(bitmap);
            ext.mAvatar.setVisibility(View.GONE);
        }
    }

    /**
     * Fans one loaded bitmap out to each holder in the target set; a null set does nothing.
     */
    protected void handleLoaded(String key, String url, ViewHolder extraKey, Set<ViewHolder> target, Bitmap bitmap) {
        if (target == null) {
            return;
        }
        for (ViewHolder ext : target) {
            handleLoaded(key, url, extraKey, ext, bitmap);
        }
    }

    /**
     * Running pixel heights of column 0 and column 1, each the sum of slot heights plus twice
     * mItemMargin per item.
     */
    int h0;
    int h1;
    /**
     * Absolute height difference of the columns after the last refresh, returned as the bottom
     * threshold.
     */
    int hGap;
    LinearLayout mLL0;
    LinearLayout mLL1;
    List<PictureRef> mData0 = new ArrayList<PictureRef>();
    List<PictureRef> mData1 = new ArrayList<PictureRef>();
    /**
     * Count of mData entries already laid out; onGalleryResultHook lays out only the entries past
     * it.
     */
    int mLayoutedSize = 0;
    FlowScrollView mScrollView;
    PullableScrollView mPullToRefresh;

    Drawable mDefaultDrawable;

    int mMaxWidth = 160;
    int mMaxHeight = 200;

    ArrayList<ViewHolder> mViewHolders0 = new ArrayList<FlowFragment.ViewHolder>();
    ArrayList<ViewHolder> mViewsHolder1 = new ArrayList<FlowFragment.ViewHolder>();

    Button mLoadMoreButton;

    /**
     * The four getShortest methods share the h0 > h1 test, so ties choose column 0, and all four
     * name the same column as long as h0 and h1 don't change between the calls.
     */
    int getShortestHeight() {
        return h0 > h1 ? h1 : h0;
    }

    List<PictureRef> getShortestData() {
        return h0 > h1 ? mData1 : mData0;
    }

    LinearLayout getShortestLayout() {
        return h0 > h1 ? mLL1 : mLL0;
    }

    ArrayList<ViewHolder> getShortestViewList() {
        return h0 > h1 ? mViewsHolder1 : mViewHolders0;
    }

    /**
     * Matches the list by identity; a list that is neither column list leaves both heights
     * unchanged.
     */
    void increaseHeight(List<PictureRef> data, int height) {
        if (data == mData0) {
            h0 += height;
        } else if (data == mData1) {
            h1 += height;
        }
    }

    @Override
    protected void refresh(List<PictureRef> data) {
        int scrollY = mScrollView.getScrollY();
        int height = mScrollView.getHeight() ;
        int layoutWidth = mLL0.getMeasuredWidth();
        // Preload limit: two viewport heights below the current scroll top.
        int yend = scrollY + height * 2;

        int[] indice0 = new int[] { -1, -1 };
        int[] indice1 = new int[] { -1, -1 };

        // each item goes into the currently shorter column
        for (PictureRef ref : data) {
            Picture item = ref.mItem;
            int width = item.mWidth;
            int itemHeight = item.mHeight;
            boolean have_medium = false;
            if (item.mImageWidth > 0 && item.mImageHeight > 0) {
                width = item.mImageWidth;
                itemHeight = item.mImageHeight;
                have_medium = true;
            }
            // Ratio of source width to column width; dividing the source height by it gives the
            // height at column width. For example, 400x600 in a 200 column gives aspect 2 and a
            // 300 slot.
            double aspect = width * 1.0 / layoutWidth;
            final List<PictureRef> columnData = getShortestData();
            final LinearLayout columnLayout = getShortestLayout();
            final ArrayList<ViewHolder> columnViews = getShortestViewList();
            // Read before increaseHeight below, so y is the new item's top and all four getters
            // still point at the same column.
            final int y = getShortestHeight();

            int thisHeight = (int)(itemHeight / aspect);
            if (have_medium) {
                if (thisHeight > MEDIUM_MAX_HEIGHT) {
                    thisHeight = MEDIUM_MAX_HEIGHT;
                }
            } else {
                // Between 351 and 450 the folded value is used only if it is smaller: 420 becomes
                // 370, but 360 stays 360 since 410 is larger. Above 450 folding always applies.
                if (thisHeight > THRESHOLD_HEIGHT) {
                    if (thisHeight > THRESHOLD_HEIGHT + MOD_HEIGHT) {
                        thisHeight = THRESHOLD_HEIGHT + thisHeight % MOD_HEIGHT;
                    } else {
                        int scaledHeight = thisHeight;
                        thisHeight = THRESHOLD_HEIGHT + thisHeight % MOD_HEIGHT;
                        if (thisHeight > scaledHeight) {
                            thisHeight = scaledHeight;
                        }
                    }
                }
            }
            columnData.add(ref);
            increaseHeight(columnData, thisHeight + mItemMargin * 2);
            // The first time a column's height reaches yend, its load range ends at the item just
            // added and starts at the previous visible start, or 0. Later items stay unloaded
            // until scrolling reaches them.
            if (h0 >= yend && indice0[0] == -1) {
                if (mVisibleIndice0[0] == -1) {
                    indice0[0] = 0;
                } else {
                    indice0[0] = mVisibleIndice0[0];
                }
                indice0[1] = mData0.size() - 1;
            }
            if (h1 >= yend && indice1[0] == -1) {
                if (mVisibleIndice1[0] == -1) {
                    indice1[0] = 0;
                } else {
                    indice1[0] = mVisibleIndice1[0];
                }
                indice1[1] = mData1.size() - 1;
            }
            // Each item is a RelativeLayout stacking a centered placeholder, the image, and a
            // border view on top that takes clicks.
            final RelativeLayout rl = new RelativeLayout(mContext);
            rl.setBackgroundColor(getResources().getColor(R.color.flow_item_background));
            ImageView avatar = new ImageView(mContext);
            avatar.setBackgroundDrawable(mDefaultDrawable);
            RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            rl.addView(avatar, rp);
            ImageView image = new ImageView(mContext);
            rp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Negative margins size the image mItemMargin larger than the cell on each side, and
            // FIT_XY stretches the bitmap to that size.
            rp.setMargins(-mItemMargin, -mItemMargin, -mItemMargin, -mItemMargin);
            rl.addView(image, rp);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            image.setImageDrawable(null);
            final ViewHolder holder = new ViewHolder();
            rl.setTag(holder);
            holder.mPictureRef = ref;
            holder.mLayout = rl;
            holder.mImageView = image;
            holder.mAvatar = avatar;
            holder.mIndex = columnData.size() - 1;
            holder.mWidth = layoutWidth;
            holder.mHeight = thisHeight;
            holder.mLayoutY = y;
            TextView border = new TextView(mContext);
            rp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            border.setBackgroundResource(R.drawable.border_for_adapter_item);
            rl.addView(border, rp);
            // Clicks land on the border because it is the top child; the captured holder supplies
            // the PictureRef to open.
            border.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    startGallery(holder.mPictureRef);
                }});
            columnViews.add(holder);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Each child then occupies exactly what was added to its column height: thisHeight
            // plus mItemMargin above and below.
            llp.height = thisHeight;
            llp.setMargins(0, mItemMargin, 0, mItemMargin);
            columnLayout.addView(rl, llp);
        }
        hGap = Math.abs(h0 - h1);
        mScrollView.invalidate();
        // A pull-to-refresh layout ends the refresh gesture and returns to the top instead of the
        // old scroll position.
        if (mIsPullingToRefresh) {
            mPullToRefresh.onRefreshComplete();
            mIsPullingToRefresh = false;
            scrollY = 0;
        }
        // A column that never reached yend covers all its items, from the previous start or 0.
        if (indice0[0] == -1) {
            if (mVisibleIndice0[0] == -1) {
                indice0[0] = 0;
            } else {
                indice0[0] = mVisibleIndice0[0];
            }
            indice0[1] = mData0.size() - 1;
        }

        if (indice1[0] == -1) {
            if (mVisibleIndice1[0] == -1) {
                indice1[0] = 0;
            } else {
                indice1[0] = mVisibleIndice1[0];
            }
            indice1[1] = mData1.size() - 1;
        }
        // Each column is diffed against its stored range, loading new holders and releasing ones
        // now outside it.
        scrollTo(mLoader0, mViewHolders0, mVisibleIndice0, indice0);
        scrollTo(mLoader1, mViewsHolder1, mVisibleIndice1, indice1);
        // Restores the scroll position read at the start, or 0 after a pull to refresh.
        mScrollView.scrollTo(0, scrollY);
        mLayoutedSize = mData.size();
    }

    @Override
    protected void onGalleryResultHook() {
        mOffset = mData.size();
        // Only entries appended since the last layout are built, so existing views keep their
        // positions.
        if (mLayoutedSize < mData.size()) {
            ArrayList<PictureRef>refreshList = new ArrayList<PictureRef>();
            for (int i = mLayoutedSize; i < mData.size(); ++i) {
                refreshList.add(mData.get(i));
            }
            refresh(refreshList);
        }
        // When the pending index is valid, the holder showing that PictureRef is found by
        // reference in column 0, then column 1, and the scroll view jumps to its top.
        if (mPendingIndex >= 0 && mPendingIndex < mData.size()) {
            PictureRef ref = mData.get(mPendingIndex);
            ViewHolder holder0 = null;
            for (ViewHolder holder : mViewHolders0) {
                if (holder.mPictureRef == ref) {
                    holder0 = holder;
                    break;
                }
            }
            if (holder0 == null) {
                for (ViewHolder holder: mViewsHolder1) {
                    if (holder.mPictureRef == ref) {
                        holder0 = holder;
                        break;
                    }
                }
            }
            if (holder0 != null) {
                final ViewHolder fViewHolder = holder0;
                // Posted to the view's message queue so the scroll runs after the current layout
                // work.
                mScrollView.post(new Runnable(){

                    @Override
                    public void run() {
                        mScrollView.scrollTo(0, fViewHolder.mLayoutY);
                    }});
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!mJustCreated) {
            mLoader0.resume();
            mLoader1.resume();
        } else {
            mJustCreated = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Loaders are paused rather than stopped so onResume can resume them; the cache is trimmed
        // with shrink(8).
        mLoader0.pause();
        mLoader1.pause();
        mCache.shrink(8);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the task info passed to downloads, then stops both loaders and empties the
        // cache.
        if (mTaskInfo != null) {
            mTaskInfo.setCanceled();
        }
        if (mLoader0 != null) {
            mLoader0.stop();
        }
        if (mLoader1 != null) {
            mLoader1.stop();
        }
        if (mCache != null) {
            mCache.clear();
        }
    }

    boolean mJustCreated = true;

    /**
     * Starts showing a holder's thumbnail. A cache hit is applied at once; otherwise one load is
     * queued on the given loader, with the holder as both extra key and target.
     */
    public void loadView(MultiAsyncLoader<String, String, ViewHolder, ViewHolder, Bitmap> loader, final ViewHolder holder) {
        holder.mHasLoaded = true;
        holder.mRecycled = false;
        String url = holder.mPictureRef.mItem.getThumbnail();
        // The MD5 hex of the thumbnail URL is the cache and loader key, and is also set as the
        // image view's tag.
        String key = DigestUtils.md5Hex(url);
        holder.mImageView.setTag(key);
        Bitmap bm = mCache.get(key);
        if (bm != null) {
            handleLoaded(key, url, holder, holder, bm);
        } else {
            loader.loadData(key, url, holder, holder);
        }
    }

    /**
     * Same as the loader variant, but a cache miss is appended to tasklist so scrollTo can submit
     * all misses together.
     */
    public void loadView(List<AsyncTaskItem<String, String, ViewHolder, ViewHolder>>tasklist, final ViewHolder holder) {
        holder.mHasLoaded = true;
        holder.mRecycled = false;
        String url = holder.mPictureRef.mItem.getThumbnail();
        String key = DigestUtils.md5Hex(url);
        holder.mImageView.setTag(key);
        Bitmap bm = mCache.get(key);
        if (bm != null) {
            handleLoaded(key, url, holder, holder, bm);
        } else {
            AsyncTaskItem<String, String, ViewHolder, ViewHolder> task =
                    new AsyncTaskItem<String,String,ViewHolder,ViewHolder>(key, url, holder, holder);
            tasklist.add(task);
        }
    }

    /**
     * Marks a holder as scrolled out. The image is cleared and the bitmap only dereferenced, not
     * recycled, since handleLoaded also put it in mCache where another holder may get it.
     * mRecycled makes a load still running discard its result.
     */
    public void releaseView(final ViewHolder holder) {
        holder.mImageView.setImageDrawable(null);
        if (holder.mBitmap != null) {
            holder.mBitmap = null;
        }
        holder.mHasLoaded = false;
        holder.mRecycled = true;
    }

    /**
     * Turns a pixel window into a holder index range. begin is the first holder whose bottom
     * passes ybegin, and end the last whose top is at most yend; with no match either stays 0.
     * Example: viewport 800 at t 1000 gives the window 200 to 2600.
     */
    void scrollTo(MultiAsyncLoader<String, String, ViewHolder, ViewHolder, Bitmap> loader,
            ArrayList<ViewHolder> viewHolders, int[] oldIndice,
            int ybegin, int yend) {
        if (viewHolders.size() == 0) {
            return;
        }
        int begin = 0;
        int end = 0;
        int size = viewHolders.size();

        for (int i = 0; i < size; ++i) {
            ViewHolder holder = viewHolders.get(i);
            int ybottom = holder.mLayoutY + holder.mHeight;
            if (ybottom > ybegin) {
                begin = i;
                break;
            }
        }
        for (int i = size - 1; i >= 0; --i) {
            ViewHolder holder = viewHolders.get(i);
            int ytop = holder.mLayoutY;
            if (ytop <= yend) {
                end = i;
                break;
            }
        }
        int[] newIndice = new int[] { begin, end };
        scrollTo(loader, viewHolders, oldIndice, newIndice);
    }

    // loads holders entering the visible range and releases those leaving it
    void scrollTo(MultiAsyncLoader<String, String, ViewHolder, ViewHolder, Bitmap> loader,
            ArrayList<ViewHolder> viewHolders, int[] oldIndice,
            int[] indice) {
        // Diffs the new range against oldIndice and updates oldIndice in place, which is why
        // callers pass the mVisibleIndice arrays. Example: old [3, 8] and new [5, 10] release 3
        // and 4 and load 9 and 10.
        if (viewHolders.size() == 0) {
            return;
        }
        final int begin = indice[0];
        final int end = indice[1];
        LinkedList<AsyncTaskItem<String, String, ViewHolder, ViewHolder>> tasklist =
                new LinkedList<AsyncTaskItem<String,String,ViewHolder,ViewHolder>>();

        if (oldIndice[0] != -1 && oldIndice[1] != -1) {
            // Top moved up: load from the new begin to just above the old begin, capped at end
            // when the ranges don't overlap.
            if (begin < oldIndice[0]) {
                int tmpUp = oldIndice[0] - 1;
                if (tmpUp > end) {
                    tmpUp = end;
                }
                for (int i = begin; i <= tmpUp; ++i) {
                    final ViewHolder holder = viewHolders.get(i);
                    loadView(tasklist, holder);
                }
            } else {
                // Top moved down: release holders above the new begin. If the new range lies
                // wholly below the old one, this also covers holders that were never loaded, which
                // releaseView treats the same way.
                for (int i = oldIndice[0]; i < begin; ++i) {
                    final ViewHolder holder = viewHolders.get(i);
                    releaseView(holder);
                }
            }

            // Bottom moved up: release the holders below the new end.
            if (end < oldIndice[1]) {
                for (int i = end + 1; i <= oldIndice[1]; ++i) {
                    final ViewHolder holder = viewHolders.get(i);
                    releaseView(holder);
                }
            } else {
                // Bottom moved down: load below the old end, starting no earlier than begin so
                // nothing above the new range is loaded.
                int tmpBottom = oldIndice[1] + 1;
                if (tmpBottom < begin) {
                    tmpBottom = begin;
                }
                for (int i = tmpBottom; i <= end; ++i) {
                    final ViewHolder holder = viewHolders.get(i);
                    loadView(tasklist, holder);
                }
            }
        } else {
            // No previous range: load every holder in the new range.
            for (int i = begin; i <= end; ++i) {
                final ViewHolder holder = viewHolders.get(i);
                loadView(tasklist, holder);
            }
        }
        if (BATCH_LOAD && !tasklist.isEmpty()) {
            loader.loadData(tasklist);
        }
        oldIndice[0] = begin;
        oldIndice[1] = end;
    }

    int[] mVisibleIndice0 = new int[] { -1, -1 };
    int[] mVisibleIndice1 = new int[] { -1, -1 };

    @Override
    public void onScrollChanged(int t, int oldt, int lastt, int height, int total) {
        scrollTo(mLoader0, mViewHolders0, mVisibleIndice0, t - height, t + height * 2);
        scrollTo(mLoader1, mViewsHolder1, mVisibleIndice1, t - height, t + height * 2);
    }

    @Override
    public void onScrollToBottom() {
        // Queries only when no load is running and more data exists, then logs an event named for
        // the list type; other list types log nothing.
        if (!mIsLoading && mHasMore) {
            queryData();
            if (mListType == Constants.LIST_FEED) {
                onEvent("load_more");
            } else if (mListType == Constants.LIST_RECENT) {
                onEvent(mTag + "_new_load_more");
            } else if (mListType == Constants.LIST_HOT) {
                onEvent(mTag + "_hot_load_more");
            }
        }
    }

    @Override
    public int getBottomThreshold() {
        return hGap;
    }

    @Override
    public void scrollToTop() {
        if (isViewValid()) {
            mScrollView.scrollTo(0, 0);
        }
    }
}
