/*
 * Shows a swipeable detail pager over a picture list shared through AppData, with favor, download,
 * share, comment and "similar" actions on the current picture, and loads more pages as the user
 * nears the end. init reads the launch extras and picks the shared list before super.init();
 * getDetailAdapter creates the inner ImageAdapter, which refresh, favor changes, download progress
 * and page changes then go through. ImageAdapter loads a page in two stages: mLoader turns a URL
 * into a local file, downloading if needed, with progress routed through publishProgress and
 * mProgressHandler onto the UI thread. For still images mDecodeLoader then decodes that file into
 * a scaled bitmap kept in a small cache, while GIF pages pass the file to a gif view. Pages are
 * matched to results by the MD5 key of the picture URL, stored as the view tag, so a recycled page
 * drops results for a picture it no longer shows; paging queries run on GalleryQueryThread and
 * come back through onDataReceived.
 */
package com.ss.android.gallery.base.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ss.android.common.imagezoom.ImageViewTouch;
import com.ss.android.common.lib.AsyncMobClickTask;
import com.ss.android.common.load.AsyncLoader;
import com.ss.android.common.load.LRUWeakCache;
import com.ss.android.common.util.BitmapUtils;
import com.ss.android.common.util.DigestUtils;
import com.ss.android.common.util.IDownloadPublisher;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.TaskInfo;
import com.ss.android.common.util.UIUtils;
import com.ss.android.gallery.base.AppData;
import com.ss.android.gallery.base.Constants;
import com.ss.android.gallery.base.ImageManager;
import com.ss.android.gallery.base.R;
import com.ss.android.gallery.base.data.GalleryQueryObj;
import com.ss.android.gallery.base.data.Picture;
import com.ss.android.gallery.base.data.PictureRef;
import com.ss.android.gallery.base.db.PictureDBManager;
import com.ss.android.gallery.base.thread.GalleryQueryHandler;
import com.ss.android.gallery.base.thread.GalleryQueryListener;
import com.ss.android.gallery.base.thread.GalleryQueryThread;
import com.ss.android.gallery.base.view.gif.FileOnlyGifDecoder;
import com.ss.android.gallery.base.view.gif.FileOnlyGifView;
import com.ss.android.sdk.SpipeCore;
import com.ss.android.sdk.activity.BaseDetailActivity;
import com.ss.android.sdk.app.DetailAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements GalleryQueryListener to receive paging results for queries started in queryData, and
 * IDownloadPublisher so the downloads that loadLocalOrRemote starts can report progress back to
 * this activity.
 */
public class ExhibitionActivity2 extends BaseDetailActivity
        implements GalleryQueryListener, IDownloadPublisher<String> {
    protected static final String TAG = "ExhibitionActivity";

    /**
     * Page-change count on a mobile connection at which onPageChanged shows the data alert. init
     * starts the counter at 1 and each page change adds one, so page changes bring it to 2, 3, 4
     * and then 5, and the alert comes on the fourth change.
     */
    public static final int THRESHOLD_SCALE = 5;

    /**
     * Shared list taken from AppData for the (tag, list type, hot type) triple; new pages are
     * appended to it in place, and onBackPressed stores it back so the calling screen sees the
     * added items.
     */
    protected List<PictureRef> mData; 

    protected PictureDBManager mDBManager;
    protected String mTitle;
    protected View mBackView;
    protected View mCommentView;
    protected View mDownloadView;
    protected View mShareView;
    protected View mToolbar;
    protected ImageView mFavorView;
    protected TextView mTitleView;
    protected String mTag;
    protected TaskInfo mTaskInfo;
    /**
     * Counter for the mobile-data alert; -1 means the user chose never, which init keeps and
     * onPageChanged treats as disabled.
     */
    protected int mCounterUnderGPRS = 0;
    protected ImageManager mImageManager;

    /**
     * Built with this activity as its listener, and passed to every GalleryQueryThread that
     * queryData starts.
     */
    GalleryQueryHandler mHandler = new GalleryQueryHandler(this);
    int mOffset = 0;

    /**
     * Paging is allowed while true; cleared when a page comes back empty or the list type does not
     * page.
     */
    private boolean mHasMore = true;
    /**
     * Set before a query thread starts and cleared in onDataReceived, so only one paging query
     * runs at a time.
     */
    private boolean mIsLoading = false;

    private int mHotType;

    /**
     * Base URL passed into GalleryQueryObj; when the extras give none, it falls back to the
     * recent-list URL for mTag.
     */
    private String mUrlHeader;
    private int mListType;

    private ImageAdapter mImageAdapter;
    private View mSimilarView;
    private int mScreenWidth;
    private int mScreenHeight;
    View mOutermost;
    int mImageMargin;
    /**
     * Switches ImageAdapter between the gif view path and the decoded-bitmap path; set by the
     * "is_gif" extra or by the tag "gif".
     */
    boolean mIsGif = false;
    boolean mNetworkUp = true;

    /**
     * Bundle keys shared by publishProgress, which packs a download's file name and percent, and
     * mProgressHandler, which unpacks them.
     */
    public static String BUNDLE_NAME = "name";
    public static String BUNDLE_PROGRESS = "progress";

    AppData mAppData;

    @Override
    protected void init() {
        // Sets up managers, toolbar listeners and screen metrics, then reads the extras; it
        // finishes the activity when there are no extras or the shared list is empty, and
        // otherwise prepares mData and mIndex before super.init().
        mDBManager = PictureDBManager.getInstance(this);
        mImageManager = new ImageManager(this);
        mCounterUnderGPRS = AppData.inst().getCounterUnderGPRS();
        // A stored value of zero or more restarts the count at 1 on every open, while a negative
        // value, which the never button saves as -1, is kept and disables the alert.
        if (mCounterUnderGPRS >= 0) mCounterUnderGPRS = 1;
        mAppData = AppData.inst();
        mBackView = findViewById(R.id.back);
        mBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mToolbar = findViewById(R.id.tool_bar);
        mCommentView = findViewById(R.id.start_comment);
        mDownloadView = findViewById(R.id.download);
        mFavorView = (ImageView) findViewById(R.id.favor);
        mShareView = findViewById(R.id.share);

        mCommentView.setOnClickListener(mCommentListener);
        mDownloadView.setOnClickListener(mDownloadListener);
        mFavorView.setOnClickListener(mFavorListener);
        mShareView.setOnClickListener(mShareListener);

        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;
        // Only two thirds of the display height is kept in mScreenHeight.
        mScreenHeight = mScreenHeight * 2 / 3;
        mOutermost = findViewById(R.id.outermost);
        mImageMargin = getResources().getDimensionPixelOffset(R.dimen.image_margin);

        Intent intent = getIntent();
        Bundle bundle = null;
        if (intent != null) {
            bundle = intent.getExtras();
        }

        if (bundle == null) {
            // With no extras there is nothing to show; finish() does not return, so the remaining
            // setup sits in the else branch.
            finish();
        } else {
            mTitle = bundle.getString("title");
            mTag = bundle.getString("tag");
            mUrlHeader = bundle.getString("url_header");
            if (StringUtils.isEmpty(mUrlHeader)) {
                mUrlHeader = GalleryQueryThread.getRecentUrl(mTag);
            }
            mOffset = bundle.getInt("offset");
            mIndex = bundle.getInt("index");
            mListType = bundle.getInt("list_type", 0);
            mHotType = bundle.getInt("hot_type", Constants.HOT_NONE);
            mIsGif = bundle.getBoolean("is_gif");
            if ("gif".equals(mTag)) mIsGif = true;
            mData = mAppData.getListData(mTag, mListType, mHotType);
            // Only the recent and feed lists can load further pages; other list types only show
            // what AppData already holds.
            mHasMore = (mListType == Constants.LIST_RECENT
                        || mListType == Constants.LIST_FEED);

            if (mData == null || mData.size() == 0) {
                finish();
            } else {
                mTitleView = (TextView) findViewById(R.id.title);
                mTitleView.setText(mTitle);
                mAppData.tweakDetailTitle(mTitleView, mTag, mListType);
                mSimilarView = findViewById(R.id.btn_similar);
                // The similar button is shown only for the feed list, where items come from mixed
                // tags and showSimilar can open the current item's tag.
                if (mListType == Constants.LIST_FEED) {
                    mSimilarView.setVisibility(View.VISIBLE);
                    mSimilarView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showSimilar();
                        }
                    });
                } else {
                    mSimilarView.setVisibility(View.GONE);
                }
                if (mData == null) {
                    mData = new ArrayList<>();
                }
                // Clamps an out-of-range start position, e.g. index 7 with 5 items becomes 0.
                if (mIndex < 0 || mIndex >= mData.size()) {
                    mIndex = 0;
                }

                // mData and mIndex have to be ready here, because the adapter reads mData for its
                // count and refresh moves the pager to mIndex.
                super.init();

                if (mData == null || mData.size() == 0) {
                    queryData();
                } else {
                    // refresh is a no-op until mImageAdapter exists; when it exists it moves the
                    // pager to mIndex and sets the favor icon.
                    refresh();
                }

            }
        }
    }

    /**
     * Toggles the favored flag on the shared Picture at mIndex, reports it through SpipeCore,
     * stores it through addFavored, swaps the icon and shows a toast, then lets the adapter react
     * to the new state. The stats event is sent only when a picture becomes favored.
     */
    void handleFavor(View v) {
        if (mData != null && mIndex >= 0 && mIndex < mData.size()) {
            Picture p = mData.get(mIndex).mItem;
            p.mIsFavored = !p.mIsFavored;
            if (p.mIsFavored) AsyncMobClickTask.onEvent(this, "xiangping", "favorite");
            SpipeCore.markFavorite(this, p, p.mIsFavored);
            mDBManager.addFavored(p);
            // The clicked view is mFavorView, so the cast to ImageView holds for the listener set
            // in init.
            ImageView image = (ImageView) v;
            if (!p.mIsFavored) {
                image.setImageResource(R.drawable.icon_collect);
                UIUtils.displayToast(this, R.string.toast_unfavored);
            } else {
                image.setImageResource(R.drawable.icon_collect_pressed);
                UIUtils.displayToast(this, R.string.toast_favored);
            }
            mImageAdapter.onFavorChanged(p.getItemKey(), p.mIsFavored);
        }
    }

    /**
     * Saves the current picture using the MD5 of its URL, the same key ImageAdapter uses to name
     * the cached file, so saveCacheToSdcard gets the key of the file the pager already downloaded.
     */
    void handleDownload() {
        if (mData != null && mIndex >= 0 && mIndex < mData.size()) {
            Picture p = mData.get(mIndex).mItem;
            String url = p.mUrl;
            String key = DigestUtils.md5Hex(url);
            if (key != null) {
                AsyncMobClickTask.onEvent(this, "detail", "download");
                // A failure while reporting the download is swallowed so the save still runs.
                try {
                    SpipeCore.sendDownload(this, p);
                } catch (Exception e) {
                }
                mImageManager.saveCacheToSdcard(this, key, url);
            }
        }
    }

    @Override
    protected void handleSystemShare() {
        if (mData != null && mIndex >= 0 && mIndex < mData.size()) {
            Picture p = mData.get(mIndex).mItem;
            AsyncMobClickTask.onEvent(this, "xiangping", "system_share");
            Intent it = new Intent(Intent.ACTION_SEND);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            String desc = p.mDesc;
            if (desc == null) desc = "";
            String shareUrl = p.mShareUrl;
            if (shareUrl == null) shareUrl = "";
            String message = String.format(getString(R.string.share), desc, shareUrl);
            it.putExtra(Intent.EXTRA_TEXT, message);

            it.setType("text/plain");
            // Any failure while attaching the image leaves the share as text only; the chooser
            // still opens.
            try {
                String key = DigestUtils.md5Hex(p.mUrl);
                String path = mImageManager.getImagePath(key);
                File f = new File(path);
                if (f.isFile()) {
                    String newpath = mImageManager.makeCopyWithSuffix(key, p.mUrl);
                    // A null path from makeCopyWithSuffix means no stream is attached.
                    if (newpath != null) {
                        it.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(newpath)));
                    }
                }
            } catch (Exception e) { }
            Intent newIt = Intent.createChooser(it,
                    getResources().getString(R.string.title_share));
            newIt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(newIt);
        }
    }

    protected void onEvent(String labelName) {
        AsyncMobClickTask.onEvent(this, "detail", labelName);
    }

    /**
     * Opens the tag list for the pager's current picture, not mIndex, using the GIF list screen
     * when this screen shows GIFs or the tag is "gif". Empty tags and "__all__" do nothing, and a
     * tag with no readable name gets the app name as title.
     */
    void showSimilar() {
        if (mListType == Constants.LIST_FEED && mPager != null) {
            int index = mPager.getCurrentItem();
            if (mData != null && index >= 0 && index < mData.size()) {
                Picture item = mData.get(index).mItem;
                if (item != null) {
                    String tag = item.mTag;
                    if (!StringUtils.isEmpty(tag) && !"__all__".equals(tag)) {
                        AsyncMobClickTask.onEvent(this, "recommend_tab",
                                tag + "_similar_button");

                        String title = mAppData.getTagVerbose(this, tag);
                        if (StringUtils.isEmpty(title)) {
                            title = getString(R.string.app_name);
                        }

                        Intent intent;
                        if (mIsGif || "gif".equals(tag)) {
                            intent = new Intent(this, TabedTagGifListActivity.class);
                        } else {
                            intent = new Intent(this, TabedTagActivity.class);
                        }
                        Bundle bundle = new Bundle();
                        bundle.putString("title", title);
                        bundle.putString("tag", tag);
                        bundle.putString("url_header", GalleryQueryThread.getRecentUrl(tag));
                        bundle.putString("hot_url_header", GalleryQueryThread.getHotUrl(tag));
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            }
        }
    }

    @Override
    protected void onPageChanged(int index) {
        setFavorStatus(index);
        if (mImageAdapter != null) mImageAdapter.handlePageChange(index);
        onPageChanged();
    }

    /**
     * Decides whether to warn about browsing on mobile data. No network, Wi-Fi, an alert already
     * shown, or a counter of -1 each skip the count; otherwise the counter grows by one per page
     * change and the alert appears at THRESHOLD_SCALE.
     */
    protected void onPageChanged() {
        final boolean showNotice;
        if (! NetworkUtils.isNetworkAvailable(this)) {
            showNotice = false;
        } else if (NetworkUtils.isWifi(this)) {
            showNotice = false;
        } else if (AppData.inst().isAlertForGPRSShown()) {
            showNotice = false;
        } else if (mCounterUnderGPRS < 0) {
            showNotice = false;
        } else {
            mCounterUnderGPRS += 1;
            showNotice = mCounterUnderGPRS >= THRESHOLD_SCALE;
        }

        if (showNotice) {
            // The shown flag is set before the dialog appears, so later page changes fall into the
            // skip branch while AppData keeps it true.
            AppData.inst().setAlertForGPRSShown(true);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.alert_under_gprs));
            builder.setPositiveButton(getString(R.string.aug_option_continue),
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    onEvent("network_alert_goon");
                    // Continue restarts the count in memory only; the shown flag stays set.
                    mCounterUnderGPRS = 0;
                }
            });
            builder.setNegativeButton(getString(R.string.aug_option_never),
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    onEvent("network_alert_cancel");
                    // Never stores -1 in AppData, which init keeps on later opens and
                    // onPageChanged treats as disabled.
                    mCounterUnderGPRS = -1;
                    AppData.inst().setCounterUnderGPRS(mCounterUnderGPRS);
                }
            });
            AlertDialog alertDialog = builder.show();
            // A tap outside the dialog does not dismiss it, so the user has to pick one of the two
            // buttons or go back.
            alertDialog.setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public void onBackPressed() {
        if (mData != null && !mData.isEmpty() && mPager != null) {
            mAppData.setListData(mTag, mListType, mHotType, mData);
            Intent i = new Intent();
            int index = mPager.getCurrentItem();
            i.putExtra("index", index);
            setResult(Activity.RESULT_OK, i);
        }
        super.onBackPressed();
    }

    /**
     * Shows the pressed icon when the picture at index is favored and the plain icon otherwise;
     * when the list is null or mIndex is out of range it shows the pressed icon.
     */
    protected void setFavorStatus(int index) {
        if (mData != null && mIndex >= 0 && mIndex < mData.size()) {
            if (! mData.get(index).mItem.mIsFavored) {
                mFavorView.setImageResource(R.drawable.icon_collect);
            } else {
                mFavorView.setImageResource(R.drawable.icon_collect_pressed);
            }
        } else {
            mFavorView.setImageResource(R.drawable.icon_collect_pressed);
        }
    }

    public View.OnClickListener mFavorListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleFavor(v);
        }
    };

    public View.OnClickListener mDownloadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleDownload();
        }
    };

    public View.OnClickListener mShareListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleShare();
        }
    };

    /**
     * handleComment and handleShare are not defined in this class, so they come from
     * BaseDetailActivity.
     */
    protected View.OnClickListener mCommentListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleComment();
        }

    };

    /**
     * Starts a background query for the next page using the rank of the last loaded picture as the
     * max rank and Constants.QUERY_COUNT as the count; the result comes back through
     * onDataReceived.
     */
    protected void queryData() {
        if (!mHasMore) return;
        if (mIsLoading) return;
        // A list type that does not page clears mHasMore, so later calls stop at the first check.
        if (mListType != Constants.LIST_RECENT && mListType != Constants.LIST_FEED) {
            mHasMore = false;
            return;
        }
        if (mData == null || mData.isEmpty()) return;
        // Set before the thread starts so that buffer calls from other pages cannot start a second
        // query while this one runs.
        mIsLoading = true;
        long max_rank = mData.get(mData.size() - 1).mItem.mRank;
        GalleryQueryObj query = new GalleryQueryObj(0,
                mUrlHeader, mTag, null, 0L, max_rank, 0, Constants.QUERY_COUNT, mListType,
                0, 0);
        Thread thread = new GalleryQueryThread(this, mHandler, query);
        thread.start();
    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and may touch the adapter's views.
     */
    private Handler mProgressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            String name = bundle.getString(BUNDLE_NAME);
            int progress = bundle.getInt(BUNDLE_PROGRESS);
            mImageAdapter.processProgress(progress, name);
        }
    };

    @Override
    public void publishProgress(int progress, String name) {
        Message msg = mProgressHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_NAME, name);
        bundle.putInt(BUNDLE_PROGRESS, progress);
        msg.setData(bundle);
        mProgressHandler.sendMessage(msg);
    }

    @Override
    public void onDataReceived(boolean successful, GalleryQueryObj query) {
        mIsLoading = false;
        if (successful) {
            mHasMore = true;
            List<PictureRef> data = mAppData.getPictureData(query.mData);
            if (data.size() == 0) {
                mHasMore = false; 
                return;
            }
            if (data.size() == 0) {
                mHasMore = false; 
            }
            // Only items that getCleanList returns for the current list and the new page are
            // appended; when it returns none, the pager is not refreshed.
            List<PictureRef> cleanData = mAppData.getCleanList(mData, data);
            if (cleanData != null && cleanData.size() > 0) {
                mData.addAll(cleanData);
                mAppData.pickCover(mTag);
                refresh();
            }
        }
    }

    /**
     * Does nothing before getDetailAdapter has run. Otherwise it updates the pager, clamps mIndex
     * to the list, e.g. 12 with 10 items becomes 0, and reselects it.
     */
    void refresh() {
        if (mImageAdapter != null) {
            mImageAdapter.notifyDataSetChanged();
            if (mIndex < 0 || mIndex >= mData.size()) mIndex = 0;
            mPager.setCurrentItem(mIndex);
            setFavorStatus(mIndex);
        }
    }

    @Override
    protected DetailAdapter getDetailAdapter() {
        mImageAdapter = new ImageAdapter(this);
        return mImageAdapter;
    }

    /**
     * Per-page view references. key is the MD5 of the picture URL, fileName is the cache file name
     * for that key, which processProgress matches against download names, and pos is the adapter
     * position used to pick the GIF to play.
     */
    private static class ViewHolder {
        public ImageView image;
        View imageContainer;
        public TextView mDescView;
        public FileOnlyGifView mGifView;
        ProgressBar mProgressBar;
        View mProgressLayout;
        View retryContainer;
        String key;
        String fileName;
        int    pos;
    }

    /**
     * Loads pages in two stages: this class is the proxy for mLoader, which turns a key and URL
     * into a local file path, and mDecodeProxy serves mDecodeLoader, which turns that path into a
     * bitmap. Decoded bitmaps go into mCache under the same key, which bindView, buffer and
     * switchFullScreen read.
     */
    class ImageAdapter extends DetailAdapter implements AsyncLoader.LoaderProxy<String, String, Void, View, String> {
        boolean mActive = true;
        LRUWeakCache<String, Bitmap> mCache;
        AsyncLoader<String, String, Void, View, String> mLoader;
        AsyncLoader<String, String, String, View, Bitmap> mDecodeLoader;
        /**
         * Decode stage: its background step turns a downloaded file into a scaled bitmap, and its
         * result step hands the bitmap to onBitmapLoaded under the same key.
         */
        AsyncLoader.LoaderProxy<String, String, String, View, Bitmap> mDecodeProxy = new AsyncLoader.LoaderProxy<String, String, String, View, Bitmap>() {
            @Override
            public Bitmap doInBackground(String key, String url, String path) {
                return loadBitmap(path);
            }

            @Override
            public void onLoaded(String key, String url, String path, View view, Bitmap data) {
                onBitmapLoaded(key, view, data);
            }

        };

        public ImageAdapter(Context context) {
            super(context);
            mCache = new LRUWeakCache<>(3);
            mLoader = new AsyncLoader<>(16, 3, this);
            mDecodeLoader = new AsyncLoader<>(16, 1, mDecodeProxy);
        }

        @Override
        public String doInBackground(String key, String url, Void obj) {
            return loadLocalOrRemote(key, url);
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Picture getSpipeItem(int position) {
            return mData.get(position).mItem;
        }

        public View.OnClickListener mRetryListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleRetry();
            }
        };

        public View.OnClickListener mFullScreenListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchFullScreen();
                onEvent("click_big");
            }
        };

        @Override
        protected View getDetailView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).
                        inflate(R.layout.item_for_exhibition_gallery2, null);
                holder = new ViewHolder();
                holder.mGifView = (FileOnlyGifView) convertView.findViewById(R.id.gifview);
                holder.image = (ImageView) convertView.findViewById(R.id.imageview);
                holder.mDescView = (TextView) convertView.findViewById(R.id.desc);
                holder.retryContainer = convertView.findViewById(R.id.retry_container);
                holder.imageContainer = convertView.findViewById(R.id.imageview_container);

                holder.image.setOnClickListener(mFullScreenListener);
                holder.retryContainer.setOnClickListener(mRetryListener);

                holder.mProgressLayout = convertView.findViewById(R.id.progress_bar_container);
                holder.mProgressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
                Drawable pgDrawable = ExhibitionActivity2.this.getResources().getDrawable(
                        R.drawable.bg_loading_in_progress);
                // Clipped from the bottom and vertically, so the loading image fills from the
                // bottom up as progress rises.
                ClipDrawable progress = new ClipDrawable(pgDrawable, Gravity.BOTTOM,
                        ClipDrawable.VERTICAL);
                holder.mProgressBar.setProgressDrawable(progress);
                holder.mProgressBar.setBackgroundDrawable(ExhibitionActivity2.this.getResources().getDrawable(R.drawable.bg_loading));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Picture picture = mData.get(position).mItem;
            String url = picture.mUrl;
            String key = DigestUtils.md5Hex(url);

            if (StringUtils.isEmpty(picture.mDesc)) {
                holder.mDescView.setVisibility(View.GONE);
            } else {
                holder.mDescView.setVisibility(View.VISIBLE);
                holder.mDescView.setText(picture.mDesc);
            }

            if (mIsGif) {
                holder.mGifView.setVisibility(View.VISIBLE);
                holder.image.setVisibility(View.GONE);
                // Each bind gives the gif view a new listener tied to this holder, so parse
                // results switch this page's progress and retry views.
                holder.mGifView.setParsedListener(new GifProgressListener(holder));
            } else {
                holder.mGifView.setVisibility(View.GONE);
                holder.image.setVisibility(View.VISIBLE);
                int width = picture.mWidth;
                int height = picture.mHeight;
                boolean fixedWidth = true;
                int measuredWidth = mScreenWidth - mImageMargin * 2;
                if (!fixedWidth && measuredWidth > width) { 
                    measuredWidth = width;
                }
                int measuredHeight = (int) (height / ((double) width / measuredWidth));
                holder.image.setMaxWidth(measuredWidth);
                holder.image.setMaxHeight(measuredHeight);
                if (fixedWidth) {
                    holder.image.setMinimumWidth(measuredWidth);
                    holder.image.setMinimumHeight(measuredHeight);
                }

                ViewGroup.LayoutParams lp = holder.image.getLayoutParams();
                if (lp != null) {
                    lp.width = measuredWidth;
                    lp.height = measuredHeight;
                } else {
                    lp = new ViewGroup.LayoutParams(measuredWidth, measuredHeight);
                }
                holder.image.setLayoutParams(lp);
            }

            // Resets the page to the loading state so a recycled view does not show the previous
            // picture's image or retry state.
            holder.imageContainer.setVisibility(View.GONE);
            holder.retryContainer.setVisibility(View.GONE);
            holder.mProgressLayout.setVisibility(View.VISIBLE);
            holder.mProgressBar.setProgress(0);
            holder.key = key;
            holder.fileName = mImageManager.getImageName(key);
            holder.pos = position;
            // Prefetch runs before this page binds, so buffer's check for pages already tagged
            // with a key still sees the view's previous tag.
            buffer(position);
            bindView(key, url, convertView);

            return convertView;
        }

        /**
         * Tags the image and gif views with the key, which onLoaded, onBitmapLoaded and
         * onGifFileDownloaded compare against. A null key shows retry, a cached bitmap shows at
         * once, and otherwise the download starts unless a decode for the key is already queued,
         * because that decode will reach this view through onBitmapLoaded.
         */
        void bindView(String key, String url, View view) {
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.image.setTag(key);
            holder.mGifView.setTag(key);

            if (key == null) {
                holder.mProgressLayout.setVisibility(View.GONE);
                holder.retryContainer.setVisibility(View.VISIBLE);
                holder.imageContainer.setVisibility(View.GONE);
            } else if (mIsGif) {
                bindGifView(key, url, view);
            } else {
                Bitmap bm = mCache.get(key);
                if (bm != null) {
                    holder.mProgressLayout.setVisibility(View.GONE);
                    holder.retryContainer.setVisibility(View.GONE);
                    holder.imageContainer.setVisibility(View.VISIBLE);
                    holder.image.setImageBitmap(bm);
                } else {
                    holder.imageContainer.setVisibility(View.GONE);
                    if (url != null && url.length() > 0) {
                        holder.mProgressBar.setProgress(0);
                        holder.mProgressLayout.setVisibility(View.VISIBLE);
                        holder.retryContainer.setVisibility(View.GONE);
                        if (! mDecodeLoader.isInQueue(key)) {
                            mLoader.loadData(key, url, null, view);
                        }
                    } else {
                        holder.mProgressLayout.setVisibility(View.GONE);
                        holder.retryContainer.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        
        /**
         * GIF pages skip the bitmap cache and decode stage and always queue the download;
         * loadLocalOrRemote returns the existing path when the file is already on disk.
         */
        void bindGifView(String key, String url, View view) {
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.imageContainer.setVisibility(View.GONE);
            if (url != null && url.length() > 0) {
                holder.mProgressBar.setProgress(0);
                holder.mProgressLayout.setVisibility(View.VISIBLE);
                holder.retryContainer.setVisibility(View.GONE);
                mLoader.loadData(key, url, null, view);
            } else {
                holder.mProgressLayout.setVisibility(View.GONE);
                holder.retryContainer.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void unbindDetailView(View view) {
            ViewHolder holder = (ViewHolder) view.getTag();
            if (FileOnlyGifDecoder.mPauseDebug) {
                Log.e("unbindView", "" + holder.mGifView.mId);
            }
            holder.image.setTag(null);
            holder.image.setImageDrawable(null);
            holder.mGifView.setTag(null);
            holder.mGifView.stop();
        }

        /**
         * Rebinds every page view whose key matches the pager's current picture, which restarts
         * its load through bindView.
         */
        void handleRetry() {
            int i = mPager.getCurrentItem();

            if (mData != null && i >= 0 && i < mData.size()) {
                Picture item = mData.get(i).mItem;
                String key = DigestUtils.md5Hex(item.mUrl);
                if (key != null) {
                    Iterable<View> views = detailViews();
                    for (View view : views) {
                        if (view != null) {
                            Object tag = view.getTag();
                            if (tag != null && tag instanceof ViewHolder) {
                                ViewHolder holder = (ViewHolder) tag;
                                if (key.equals(holder.key)) {
                                    bindView(key, item.mUrl, view);
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Shows the current picture in a zoomable full-screen dialog that closes on tap. A cached
         * bitmap is used unless it is narrower than the picture width minus 50, e.g. 680 wide for
         * a 1000-wide picture, since 680 < 950; then the downloaded file is decoded at full size.
         * With neither, a toast reports failure.
         */
        void switchFullScreen() {
            int i = mPager.getCurrentItem();
            if (mData != null && i >= 0 && i < mData.size()) {
                Picture item = mData.get(i).mItem;
                String key = DigestUtils.md5Hex(item.mUrl);
                if (key != null) {
                    Bitmap bm = mCache.get(key);
                    if (bm != null){
                        int width = bm.getWidth();
                        if (width < item.mWidth - 50) {
                            bm = null;
                        }
                    }
                    if (bm == null && mImageManager.isImageDownloaded(key)) {
                        String path = mImageManager.getImagePath(key);
                        bm = loadFullImage(path, key, item.mUrl);
                    }

                    if (bm == null) {
                        UIUtils.displayToast(ExhibitionActivity2.this, R.string.failed_to_show_full_image);
                    } else {
                        final Dialog d = new Dialog(ExhibitionActivity2.this,
                                android.R.style.Theme_NoTitleBar);
                        d.setCancelable(true);
                        d.setCanceledOnTouchOutside(true);
                        d.setContentView(R.layout.full_image);
                        ImageViewTouch image = (ImageViewTouch) d.findViewById(R.id.full_image);
                        image.setImageBitmapReset(bm, 0, true);
                        Logger.v(TAG, "full image " + bm.getWidth() + " " + bm.getHeight());
                        image.setMyOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                d.dismiss();
                            }
                        });
                        d.show();
                    }
                }
            }
        }

        /**
         * Decodes the whole file in RGB_565, re-encodes it as JPEG at quality 80, recycles the
         * first bitmap and decodes the bytes again with inPurgeable set. It returns null when the
         * file does not decode or when any Throwable, OutOfMemoryError included, is thrown.
         */
        Bitmap loadFullImage(String path, String key, String url) {
            Logger.v(TAG, "try to load full bitmap " + key + " " + url);
            Bitmap bitmap = null;
            try {
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap bm = BitmapFactory.decodeFile(path, o);

                if (bm == null) return null;

                ByteArrayOutputStream os = new ByteArrayOutputStream();
                bm.compress(Bitmap.CompressFormat.JPEG, 80, os);
                bm.recycle();

                byte[] data = os.toByteArray();
                os.close();

                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPurgeable = true;
                opts.inPreferredConfig = Bitmap.Config.RGB_565;
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);

            } catch (Throwable e) {
                Logger.w(TAG, "failed to load full bitmap " + key + " " + url);
                bitmap = null;
            }
            return bitmap;
        }

        /**
         * Sets the bar on every page whose cache file name equals the reported name, after
         * clamping values above 100, e.g. 130 becomes 100.
         */
        public void processProgress(int progress, String name){
            if (progress > 100) {
                progress = 100;
            }
            Iterable<View> views = detailViews();
            for (View view : views) {
                if (view != null) {
                    Object tag = view.getTag();
                    if (tag != null && tag instanceof ViewHolder) {
                        ViewHolder holder = (ViewHolder) tag;
                        if (name.equals(holder.fileName)) {
                            holder.mProgressBar.setProgress(progress);
                        }
                    }
                }
            }
        }

        protected void buffer(int position) {
            // Starts the next page query when position is within QUERY_THRESHOLD of the end, e.g.
            // with 20 items and a threshold of 5, positions 16 and up. It then prefetches
            // positions +2 and +1, skipping those outside the list, already cached or queued for
            // decode (still images only), or already bound to a page.
            if (mHasMore && position > mData.size() - Constants.QUERY_THRESHOLD && !mIsLoading) {
                queryData();
            }
            for (int pos = position + 2; pos > position; pos--) {
                if (mData.size() > pos) {
                    Picture p = mData.get(pos).mItem;
                    String url = p.mUrl;
                    String key = DigestUtils.md5Hex(url);
                    if (key == null) continue;
                    if (! mIsGif) {
                        if (mCache.get(key) != null) continue;
                        if (mDecodeLoader.isInQueue(key)) continue;
                    }

                    boolean found = false;
                    Iterable<View> views = detailViews();
                    for (View view : views) {
                        ViewHolder holder = (ViewHolder) view.getTag();
                        Object tag = holder.image.getTag();
                        if ((tag != null) && (key.equals(tag))) {
                            found = true;
                            break;
                        }
                    }
                    if (! found) {
                        // With a null view the file only lands on disk; onLoaded returns early
                        // unless some page has been tagged with this key in the meantime.
                        mLoader.loadData(key, url, null, null);
                    }
                }
            }
        }

        /**
         * Returns the cached file path when the image is on disk; otherwise it downloads into the
         * key's directory and name, reporting progress to this activity, and rechecks the file
         * before returning its path. It returns null on a failed download or any exception.
         */
        String loadLocalOrRemote(String key, String url) {
            try {
                if (mImageManager.isImageDownloaded(key)) {
                    return mImageManager.getImagePath(key);
                } else {
                    String dir = mImageManager.getImageDir(key);
                    String name = mImageManager.getImageName(key); 
                    boolean downloaded = AppData.downloadFile(mContext, false, AppData.MAX_IMAGE_SIZE, url, dir, name, ExhibitionActivity2.this, mTaskInfo);
                    if (! downloaded) return null;
                }

                if (mImageManager.isImageDownloaded(key)) {
                    return mImageManager.getImagePath(key);
                }
            } catch (Exception e) {
                Logger.d(TAG, "loadLocalOrRemote exception: " + e);
            }
            return null;
        }

        /**
         * Reads the file through BitmapUtils with the screen width, then scales down when the
         * bitmap is more than 150 px wider than the screen, or wider at all while taller than
         * 4000. Example: screen 720, bitmap 1000x1500 scales to 720x1080, and 800x5000 scales to
         * 720x4500. The result is re-encoded as JPEG 80 and decoded again purgeable in RGB_565,
         * with null on any Throwable.
         */
        Bitmap loadBitmap(String path) {
            Bitmap bitmap = null;
            try {
                Bitmap bm = BitmapUtils.getBitmapFromSD(path, mScreenWidth);
                if (bm == null) return null;
                int width = mScreenWidth;
                int w = bm.getWidth();
                int h = bm.getHeight();
                if (w > width + 150 || (w > width && h > 4000)) {
                    int height = (int) (width * 1.0f * h / w);
                    Bitmap bm1 = Bitmap.createScaledBitmap(bm, width, height, true);
                    bm.recycle();
                    bm = bm1;
                    if (bm == null) return null;
                }

                ByteArrayOutputStream os = new ByteArrayOutputStream();

                bm.compress(Bitmap.CompressFormat.JPEG, 80, os);
                bm.recycle();

                byte[] data = os.toByteArray();
                os.close();

                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPurgeable = true;
                opts.inPreferredConfig = Bitmap.Config.RGB_565;
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            } catch (Throwable e) {
                Logger.w(TAG, "failed to load bitmap " + path);
                bitmap = null;
            }
            return bitmap;
        }

        @Override
        public void onLoaded(String key, String url, Void obj, View v, String path) {
            boolean found = false;
            Iterable<View> views = detailViews();
            for (View view : views) {
                ViewHolder holder = (ViewHolder) view.getTag();
                Object tag = holder.image.getTag();
                if ((tag != null) && (key.equals(tag))) {
                    found = true;
                    break;
                }
            }
            if (! found) return;

            if (mIsGif) {
                onGifFileDownloaded(key, path, v);
            } else {
                if (path == null) {
                    onBitmapLoaded(key, v, null);
                } else {
                    mDecodeLoader.loadData(key, url, path, v);
                }
            }
        }

        /**
         * Updates every page tagged with the key, showing the bitmap or, for null, the retry view,
         * and caches the bitmap only when at least one page took it.
         */
        void onBitmapLoaded(String key, View v, Bitmap bm) {
            boolean found = false;
            Iterable<View> views = detailViews();
            for (View view : views) {
                ViewHolder holder = (ViewHolder) view.getTag();
                Object tag = holder.image.getTag();
                if ((tag != null) && (key.equals(tag))) {
                    found = true;
                    holder.mProgressLayout.setVisibility(View.GONE);
                    if (bm == null) {
                        holder.retryContainer.setVisibility(View.VISIBLE);
                        holder.imageContainer.setVisibility(View.GONE);
                    } else {
                        holder.retryContainer.setVisibility(View.GONE);
                        holder.imageContainer.setVisibility(View.VISIBLE);
                        holder.image.setImageBitmap(bm);
                    }
                }
            }
            if (bm != null && found) { 
                mCache.put(key, bm);
            }
        }

        /**
         * found is recomputed for each view, so only the pages whose image tag equals the key are
         * updated; a null path shows retry, and a file path hands the GIF to the view, whose
         * GifProgressListener then switches the containers once parsing ends.
         */
        void onGifFileDownloaded(String key, String path, View v) {
            boolean found = false;
            Iterable<View> views = detailViews();
            for (View view : views) {
                ViewHolder holder = (ViewHolder) view.getTag();
                Object tag = holder.image.getTag();
                if ((tag != null) && (key.equals(tag))) found = true;
                else found = false;
                if (found) {
                    if (path == null) {
                        holder.mProgressLayout.setVisibility(View.GONE);
                        holder.retryContainer.setVisibility(View.VISIBLE);
                        holder.imageContainer.setVisibility(View.GONE);
                    } else {
                        holder.retryContainer.setVisibility(View.GONE);
                        holder.mGifView.setFilePath(path);
                    }
                }
            }
        }
        
        /**
         * Resumes the GIF on the page at position and pauses every other page's GIF; the calls are
         * posted to each view's message queue.
         */
        void handlePageChange(int position) {
            if (! mIsGif) return;
            Iterable<View> views = detailViews();
            for (View view : views) {
                ViewHolder holder = (ViewHolder) view.getTag();
                final FileOnlyGifView gifView = holder.mGifView;
                if (gifView != null) {
                    if (holder.pos == position) {
                        if (FileOnlyGifDecoder.mPauseDebug) {
                            Log.e("SlideTo", "" + gifView.mId);
                        }
                        gifView.post(new Runnable() {
                            @Override
                            public void run() {
                                gifView.resume();
                            }
                        });
                    } else {
                        gifView.post(new Runnable() {
                            @Override
                            public void run() {
                                gifView.pause();
                            }
                        });
                    }
                }
            }
        }

        /**
         * Called from onStop for GIF screens; pauses every page's GIF through the view's queue.
         */
        void pauseAllGif() {
            Iterable<View> views = detailViews();
            for (View view : views) {
                ViewHolder holder = (ViewHolder) view.getTag();
                final FileOnlyGifView gifView = holder.mGifView;
                if (gifView != null) {
                    gifView.post(new Runnable() {
                        @Override
                        public void run() {
                            gifView.pause();
                        }
                    });
                }
            }
        }

        /**
         * Resumes only the GIF of the page whose position equals mIndex.
         */
        void resumeCurrentGif() {
            Iterable<View> views = detailViews();
            for (View view : views) {
                ViewHolder holder = (ViewHolder) view.getTag();
                final FileOnlyGifView gifView = holder.mGifView;
                if (gifView != null && holder.pos == mIndex) {
                    gifView.post(new Runnable() {
                        @Override
                        public void run() {
                            gifView.resume();
                        }
                    });
                }
            }
        }

        void stopAllGif() {
            Iterable<View> views = detailViews();
            for (View view : views) {
                ViewHolder holder = (ViewHolder) view.getTag();
                final FileOnlyGifView gifView = holder.mGifView;
                if (gifView != null) {
                    gifView.stop();
                }
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            mCache.clear();
            mLoader.stop();
            mDecodeLoader.stop();
            if (mIsGif) stopAllGif();
        }

        @Override
        public void onStop() {
            super.onStop();
            FileOnlyGifView.ID_INDEX = 0;
            FileOnlyGifDecoder.ID_INDEX = 0;
            mCache.clear();
            mLoader.pause();
            mDecodeLoader.pause();
            if (mIsGif) pauseAllGif();
        }

        @Override
        public void onResume() {
            super.onResume();
            mLoader.resume();
            mDecodeLoader.resume();
            if (mIsGif) resumeCurrentGif();
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public void onPause() {
            super.onPause();
        }

        /**
         * Bound to one page's holder; every view change is posted to that page's gif view, and
         * playback resumes only when the page's position equals mIndex, so off-screen pages stay
         * paused after parsing.
         */
        class GifProgressListener implements FileOnlyGifView.OnGifParsedListener {
            ViewHolder holder;

            GifProgressListener(ViewHolder holder) {
                this.holder = holder;
            }

            @Override
            public void onGifParsed(boolean successful) {
                if (! successful) {
                    holder.mGifView.post(new Runnable() {
                        @Override
                        public void run() {
                            holder.mProgressLayout.setVisibility(View.GONE);
                            holder.retryContainer.setVisibility(View.VISIBLE);
                            holder.imageContainer.setVisibility(View.GONE);
                        }
                    });
                } else {
                    holder.mGifView.post(new Runnable() {
                        @Override
                        public void run() {
                            holder.mProgressLayout.setVisibility(View.GONE);
                            holder.retryContainer.setVisibility(View.GONE);
                            holder.imageContainer.setVisibility(View.VISIBLE);
                        }
                    });
                    if (holder.pos == mIndex) {
                        holder.mGifView.post(new Runnable() {
                            @Override
                            public void run() {
                                holder.mGifView.resume();
                            }
                        });
                    }
                }
            }
        }
    }
}
