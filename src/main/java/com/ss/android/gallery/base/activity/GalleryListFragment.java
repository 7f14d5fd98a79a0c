/*
 * Loads a paged list of picture references for one tag, list type and hot type, and passes each
 * batch to a subclass through refresh. When the activity is created it reads the arguments, adopts
 * the list AppData already holds for that key, and after a short delay either queries the network
 * or redraws the cached items. queryData builds a GalleryQueryObj stamped with a fresh mQueryId
 * and starts a GalleryQueryThread. Replies come back through onDataReceived, which drops any reply
 * whose id is stale; when offline, the database serves as a fallback. The class also opens the
 * detail screen, re-syncs the list when it returns, starts background downloads and shows a notice
 * that hides itself.
 */
package com.ss.android.gallery.base.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ss.android.common.app.AbsFragment;
import com.ss.android.common.lib.AsyncMobClickTask;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.TaskInfo;
import com.ss.android.common.util.UIUtils;
import com.ss.android.gallery.base.AppData;
import com.ss.android.gallery.base.Constants;
import com.ss.android.gallery.base.DownloadService;
import com.ss.android.gallery.base.ImageManager;
import com.ss.android.gallery.base.R;
import com.ss.android.gallery.base.data.GalleryQueryObj;
import com.ss.android.gallery.base.data.Picture;
import com.ss.android.gallery.base.data.PictureRef;
import com.ss.android.gallery.base.db.PictureDBManager;
import com.ss.android.gallery.base.thread.GalleryQueryHandler;
import com.ss.android.gallery.base.thread.GalleryQueryListener;
import com.ss.android.gallery.base.thread.GalleryQueryThread;

import java.util.ArrayList;
import java.util.List;

public abstract class GalleryListFragment extends AbsFragment
        implements GalleryQueryListener {
    /**
     * Analytics event id, switched to "favorite_tab" when the arguments mark a favorite list.
     */
    protected String EVENT_ID = "channels_list";
    /**
     * Prefix put before event labels ("new_", "hot_" or "feed_"), chosen from mListType in
     * onActivityCreated.
     */
    protected String EVENT_LABEL_PREFIX = "";
    protected static final int REQ_DETAIL = 10;
    
    /**
     * Whether more pages may be fetched: true at start only for recent and feed lists, and cleared
     * when a fetch returns nothing or a hot fetch returns fewer items than requested.
     */
    protected boolean mHasMore;
    protected List<PictureRef> mData;    // picture list

    protected Activity mContext;
    protected AppData mAppData;
    protected PictureDBManager dbManager;
    protected GalleryQueryHandler mHandler;
    protected ImageManager mImageManager;
    protected TaskInfo mTaskInfo;
    /**
     * Incremented before each list query; onDataReceived ignores replies whose mReqId differs, so
     * only the latest request changes the list.
     */
    protected int mQueryId = 0;

    protected String mTag = "heavy";
    protected String mTitle;
    protected String mUrlHeader;
    protected int mListType;
    protected int mHotType;
    
    /**
     * Paging offset sent to the server for hot lists; after a pull-refresh it becomes the
     * refreshed list size, and it is passed to the detail screen.
     */
    protected int mOffset = 0;
    /**
     * True while a list query is outstanding; onPullRefresh refuses to start another while it is
     * set.
     */
    protected boolean mIsLoading = false;
    protected boolean mIsPullingToRefresh = false;

    /**
     * When true, a successful offline database fallback redraws the list once and clears this
     * flag.
     */
    protected boolean mJustInited = false;
    
    /**
     * Index returned by the detail screen, or -1 when none; it is set in onActivityResult before
     * onGalleryResultHook runs.
     */
    protected int mPendingIndex = -1;
    /**
     * Offset at which the offline notice was last shown, so repeated offline attempts at one
     * offset show it only once; -1 lets it show again.
     */
    protected int mNAOffset = -1;
    
    protected ProgressBar mProgressBar;
    protected TextView mNotifyView;
    
    protected boolean mNetworkUp = true;
    
    private static final String TAG = "GalleryListFragment";
    private static final int HIDE_NOTIFY_DELAY_MS = 3000;
    
    /**
     * Posted on mNotifyView to hide the notice; doShowNotify removes it first so an older timer
     * cannot hide a newer message.
     */
    protected Runnable mHideNotifyTask = new Runnable() {
        @Override
        public void run() {
            doHideNotify();
        }
    };
    
    protected String getTitle() {
        return mTitle;
    }
    
    /**
     * Receives the batch to draw: the whole list on first display or offline fallback, otherwise
     * only the newly merged items from a fetch.
     */
    protected abstract void refresh(final List<PictureRef> newPicList);

    /**
     * Ends the pull-to-refresh indicator; it is called on success, failure, when offline and when
     * a load is already running.
     */
    protected abstract void onPullRefreshComplete();

    /**
     * Runs after the list state is restored and before the delayed first load; initRefresh and
     * queryData dereference mProgressBar, so it needs to be assigned by then.
     */
    protected abstract void doOnActivityCreated();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mAppData = AppData.inst();
        // Placeholder only; onActivityCreated replaces it with AppData's list or a new one.
        mData = new ArrayList<PictureRef>();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        mContext = getActivity();
        dbManager = PictureDBManager.getInstance(mContext);
        mHandler = new GalleryQueryHandler(this);
        mImageManager = new ImageManager(mContext);

        mTaskInfo = new TaskInfo();

        // Arguments override the defaults: a missing title falls back to the app name, a missing
        // list_type gives 0 and a missing hot_type gives HOT_NONE.
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("tag"))
                mTag = bundle.getString("tag");
            if (bundle.containsKey("url_header"))
                mUrlHeader = bundle.getString("url_header");
            if (bundle.containsKey("title"))
                mTitle = bundle.getString("title");
            else
                mTitle = getString(R.string.app_name);
            mListType = bundle.getInt("list_type", 0);
            mHotType = bundle.getInt("hot_type", Constants.HOT_NONE);
            
            if (bundle.getBoolean("is_favorite"))
                EVENT_ID = "favorite_tab";
        }
        
        // Without a URL header the fragment uses the tag's recent URL and forces the recent list
        // type, whatever list_type said.
        if (StringUtils.isEmpty(mUrlHeader)) {
            Logger.w(TAG, "urlheader is empty");
            mUrlHeader = GalleryQueryThread.getRecentUrl(mTag);
            mListType = Constants.LIST_RECENT;
        }
        if (mListType == Constants.LIST_RECENT)
            EVENT_LABEL_PREFIX = "new_";
        else if (mListType == Constants.LIST_HOT)
            EVENT_LABEL_PREFIX = "hot_";
        else if (mListType == Constants.LIST_FEED)
            EVENT_LABEL_PREFIX = "feed_";
        
        mQueryId++;
        
        // Here we get the reference of the data from AppData. Any modification
        // on mData will be visible to AppData. Therefore must be cautious about
        // it.
        
        mData = mAppData.getListData(mTag, mListType, mHotType);
        // With no list cached in AppData, a new list is used; it is handed to AppData only when
        // startGallery calls setListData.
        if (mData == null) {
            mData = new ArrayList<PictureRef>();
        }
        // Hot lists start with mHasMore false; onDataReceived sets it again after a successful
        // fetch.
        mHasMore = (mListType == Constants.LIST_RECENT) ||
                (mListType == Constants.LIST_FEED);
        // Cached items count as loaded, so a non-empty cache skips the first network query in
        // initRefresh.
        mOffset = mData.size();
        
        doOnActivityCreated();
        
        Runnable r = new Runnable() {
            public void run() {
                initRefresh();
            }
        };
        // The first load is posted 200 ms later through the handler instead of running inline.
        mHandler.postDelayed(r, 200);
    }
    
    private void initRefresh() {
        // An offset of 0 means nothing is cached, so a fetch is needed; otherwise the spinner
        // shows until the next frame and the cached list is redrawn.
        if (mOffset == 0) {
            queryData();
        } else {
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar.post(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.GONE);
                    refresh(mData);
                }
            });
        }
    }

    protected void showLoadMore(boolean show) {}
    protected boolean isGifList() {
        return false;
    }

    protected void onRefreshDataReceivedHook() {}

    protected void onGalleryResultHook() {}
    
    /**
     * A pull while a load is running only shows a notice and closes the indicator; otherwise it
     * marks the pull so queryData and onDataReceived take their refresh paths.
     */
    protected void onPullRefresh() {
        if (mIsLoading) {
            showNotify(R.string.downloading_in_progress);
            onPullRefreshComplete();
        } else {
            mIsPullingToRefresh = true;
            queryData();
            onEvent(EVENT_LABEL_PREFIX + "refresh_pulldown");
        }
    }

    protected void queryData() {
        // Offline branch: it ends any pull-refresh, then loads up to OFFLINE_COUNT pictures from
        // the database only when the list is empty, else shows the offline notice.
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            showLoadMore(false);
            if (mIsPullingToRefresh) {
                mNAOffset = -1;
                onPullRefreshComplete();
                mIsPullingToRefresh = false;
            }
            if (mData.size() == 0) {
                mHasMore = false;
                List<Picture> list = dbManager.queryByTag(mTag,
                        Constants.OFFLINE_COUNT, mListType, mHotType);
                List<PictureRef> results = mAppData.getPictureData(list);
                mData.addAll(results);
                if (mData.size() > 0) {
                    if (mJustInited) {
                        mJustInited = false;
                        mProgressBar.setVisibility(View.VISIBLE);
                        mProgressBar.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mProgressBar.setVisibility(View.GONE);
                            }
                        }, 200);
                        refresh(mData);
                    }
                }
            } else {
                // Example: offline at offset 20 shows the notice and records 20; another attempt
                // at 20 stays silent until the offset changes or a pull-refresh resets it to -1.
                if (mNAOffset != mOffset) {
                    showNotify(R.string.network_unavailable);
                    mNAOffset = mOffset;
                }
            }
            return;
        } else {
            mJustInited = false;
            mIsLoading = true;
            int offset = 0;
            int count = Constants.QUERY_COUNT;
            long max_rank = 0;
            long min_rank = 0;
            
            // A pull-refresh asks for items newer than the first item's rank through min_rank,
            // while hot lists instead re-fetch QUERY_COUNT_FOR_HOT from offset 0. A load-more
            // pages hot lists by mOffset, using the hot count for the first page, and asks other
            // lists for items older than the last item's rank through max_rank.
            if (mIsPullingToRefresh) {
                if (mListType == Constants.LIST_HOT) {
                    count = Constants.QUERY_COUNT_FOR_HOT;
                } else {
                    if (mData.size() > 0) {
                        min_rank = mData.get(0).mItem.mRank;
                    }
                }
            } else {
                mProgressBar.setVisibility(View.VISIBLE);
                if (mListType == Constants.LIST_HOT) {
                    offset = mOffset;
                    if (offset == 0)
                        count = Constants.QUERY_COUNT_FOR_HOT;
                } else {
                    // load the oldest
                    int size = mData.size();
                    if (size > 0) {
                        max_rank = mData.get(size - 1).mItem.mRank;
                    }
                }
            }
            // Bumping the id makes any reply still pending from an earlier query stale.
            mQueryId++;

            GalleryQueryObj query = new GalleryQueryObj(mQueryId, mUrlHeader,
                    mTag, null, min_rank, max_rank, offset, count, mListType, mHotType, 0);
            new GalleryQueryThread(mContext, mHandler, query).start();
        }
    }
    
    /**
     * Called with results from GalleryQueryThread, delivered through mHandler.
     */
    @Override
    public void onDataReceived(boolean success, GalleryQueryObj query) {
        if (query == null)
            return;
        
        // Background-download replies carry id 0 and go to DownloadService whatever the view
        // state, so they are handled before the view and id checks.
        if (query.mExtra == Constants.EXTRA_DIB) { // download queue
            if (success) {
                DownloadService.notifyDownloadList(query.mData);
            }
            return;
        }
        if (!isViewValid()) {
            return;
        }
        if (query.mReqId != mQueryId) {
            return;
        }

        mIsLoading = false;
        mProgressBar.setVisibility(View.GONE);

        // On failure the loading flag and spinner are already cleared, and a pending pull-refresh
        // is closed.
        if (!success) {
            showNotify(R.string.loading_failed);
            if (mIsPullingToRefresh) {
                onPullRefreshComplete();
                mIsPullingToRefresh = false;
            }
            return;
        }
        
        boolean is_hot = (mListType == Constants.LIST_HOT);

        // Set true here, then cleared below if this page turns out to be the last.
        mHasMore = true;
        List<PictureRef> data = mAppData.getPictureData(query.mData);
        
        // An empty load-more result means the end of the list; an empty pull-refresh result
        // carries on so the user still gets an update notice.
        if (data.size() == 0 && !mIsPullingToRefresh) {
            mHasMore = false;
            showLoadMore(false);
            return;
        }
        
        if (data.size() > 0) {
            // A non-empty hot pull-refresh replaces the whole list instead of merging into it.
            if (mIsPullingToRefresh && is_hot) {
                mData.clear();
            }
        }
                
        List<PictureRef> cleanData = mAppData.getCleanList(mData, data);
        // The number shown in the update notice: the fetched count, capped at the size of
        // cleanData.
        int fetchedNumber = data.size();
        if (fetchedNumber > cleanData.size()) {
            fetchedNumber = cleanData.size();
        }
                
        if (mIsPullingToRefresh) {
            if (is_hot) {
                showNotify(R.string.hot_list_updated);
            } else {
                String nofityStr = String.format(getString(R.string.pattern_update), fetchedNumber);
                if (fetchedNumber > 0) {
                    showNotify(nofityStr);
                } else {
                    showNotify(R.string.have_a_rest);
                }

                // make the rest of the list show
                if (cleanData.size() < Constants.QUERY_COUNT) {
                    // Pads the refreshed batch with the head of the old list up to QUERY_COUNT;
                    // for example, with 3 new items, QUERY_COUNT minus 3 old items are appended,
                    // but no more than mData holds.
                    int size = Constants.QUERY_COUNT - cleanData.size();
                    if (size > mData.size()) {
                        size = mData.size();
                    }
                    cleanData.addAll(mData.subList(0, size));
                }
            }
            
            // mData is cleared here and refilled below with cleanData, so after a pull-refresh the
            // list holds only the new items plus the padding.
            mOffset = cleanData.size();

            // make sure mData is empty
            mData.clear();
            onRefreshDataReceivedHook();
            onPullRefreshComplete();
            mIsPullingToRefresh = false;
        } else {
            // For load-more on a hot list, the server offset advances by the number of items
            // received.
            if (is_hot) {
                mOffset += data.size();
            }

            if (data.size() == 0) {
                mHasMore = false;
            }
        }
        
        // A hot page shorter than the requested count is taken as the last page.
        if (is_hot) {
            if (data.size() < query.mCount)
                mHasMore = false;
        }
        
        // The merged batch is appended to mData, a cover is picked for the tag, and only the new
        // batch goes to refresh.
        if (cleanData != null && cleanData.size() > 0) {
            mData.addAll(cleanData);
            mAppData.pickCover(mTag);
            // refresh
            refresh(cleanData);
        }
    }
    
    /**
     * If the item is not in the list the detail screen opens at index 0; setListData hands this
     * list to AppData for the detail screen to use.
     */
    protected void startGallery(PictureRef itemRef) {
        if (mData == null || mData.isEmpty())
            return;
        
        int index = mData.indexOf(itemRef);
        if (index == -1) {
            index = 0;
        }
        
        Logger.v("GalleryListFragment", "" + mData.size());
        
        Intent intent = new Intent(mContext, ExhibitionActivity2.class);
        Bundle bundle = new Bundle();
        String title = getTitle();
        if (StringUtils.isEmpty(title)) {
            title = getString(R.string.app_name);
        }
        bundle.putString("title", title);
        bundle.putString("tag", mTag);
        bundle.putString("url_header", mUrlHeader);
        bundle.putInt("index", index);
        bundle.putInt("offset", mOffset);
        bundle.putBoolean("is_gif", isGifList());
        bundle.putInt("list_type", mListType);
        bundle.putInt("hot_type", mHotType);
        mAppData.setListData(mTag, mListType, mHotType, mData);
        intent.putExtras(bundle);
        
        startActivityForResult(intent, REQ_DETAIL);
        
        if (mListType == Constants.LIST_FEED) {
            onEvent("click_detail");
        } else {
            onEvent(mTag + "_" + EVENT_LABEL_PREFIX + "click_detail");
        }
    }

    /**
     * On return, AppData's list replaces mData when it holds at least as many items. mPendingIndex
     * is set only for RESULT_OK with a non-negative index and an idle, non-empty list, and the
     * early returns skip onGalleryResultHook.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_DETAIL) {
            List<PictureRef> listData = mAppData.getListData(mTag, mListType, mHotType);
            if (listData != null && listData.size() >= mData.size()) {
                mData.clear();
                mData.addAll(listData);
            }
            mPendingIndex = -1;
            if (resultCode == Activity.RESULT_OK && data != null) {
                if (!isViewValid() || mIsLoading || mData == null || mData.isEmpty())
                    return;
                int index = data.getIntExtra("index", -1);
                if (index < 0)
                    return;
                mPendingIndex = index;
            }
            onGalleryResultHook();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Query id 0 together with EXTRA_DIB sends the reply to DownloadService in onDataReceived;
     * downloadCount is the number of items requested.
     */
    public void startDownloadInBackground(int downloadCount) {
        GalleryQueryObj query = new GalleryQueryObj(0, mUrlHeader, mTag, null,
                0, 0, 0, downloadCount, mListType, mHotType, Constants.EXTRA_DIB);
        GalleryQueryThread thread = new GalleryQueryThread(mContext, mHandler, query);
        thread.start();
        onEvent(EVENT_LABEL_PREFIX + "download");
    }

    /**
     * Checks run in order: storage, network, a download already running, then the configured
     * count. Off Wi-Fi the download waits for the user to confirm.
     */
    public void handleDownload() {
        if (mContext == null)
            return;
        
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            UIUtils.displayToast(mContext, R.string.hint_sdcard_not_avail);
            return;
        }
        
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            UIUtils.displayToast(mContext, R.string.hint_network_not_avail);
            return;
        }
        
        if (DownloadService.isDownloading()) {
            UIUtils.displayToast(mContext, R.string.downloading);
            return;
        }
        
        final int n = mAppData.getDownloadNumber();
        if (n <= 0) {
            UIUtils.displayToast(mContext, R.string.hint_set_download_number);
            return;
        }
        
        if (NetworkUtils.isWifi(mContext)) {
            startDownloadInBackground(n);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.tip);
            builder.setMessage(R.string.hint_confirm_download);
            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    startDownloadInBackground(n);
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
        }
    }
    
    // override this to implement scroll to top
    public void scrollToTop() {}
    
    /**
     * The short overloads hide the notice after HIDE_NOTIFY_DELAY_MS.
     */
    protected void showNotify(int textId) {
        showNotify(textId, true);
    }
    
    protected void showNotify(int textId, boolean hideAfter) {
        doShowNotify(null, textId, hideAfter);
    }
    
    protected void showNotify(String text) {
        showNotify(text, true);
    }
    
    protected void showNotify(String text, boolean hideAfter) {
        doShowNotify(text, 0, hideAfter);
    }
    
    private void doShowNotify(String text, int textId, boolean hideAfter) {
        if (!isViewValid())
            return;
        if (mNotifyView == null)
            return;
        // A textId of 0 or less means no resource, which is why the String overloads pass 0.
        if (text == null && textId <= 0)
            return;

        mNotifyView.removeCallbacks(mHideNotifyTask);
        
        if (text != null) {
            mNotifyView.setText(text);
        } else {
            mNotifyView.setText(textId);
        }
        mNotifyView.setVisibility(View.VISIBLE);
        
        if (hideAfter) {
            mNotifyView.postDelayed(mHideNotifyTask, HIDE_NOTIFY_DELAY_MS);
        }
    }
    
    /**
     * Does nothing once the view is gone or no notice view was assigned.
     */
    protected void doHideNotify() {
        if (!isViewValid())
            return;
        
        if (mNotifyView == null)
            return;
        mNotifyView.setVisibility(View.GONE);
    }

    /**
     * Every event goes under EVENT_ID with the given label.
     */
    protected void onEvent(String labelName) {
        AsyncMobClickTask.onEvent(mContext, EVENT_ID, labelName);
    }
}
