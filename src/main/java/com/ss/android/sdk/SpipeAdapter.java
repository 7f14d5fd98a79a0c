package com.ss.android.sdk;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ss.android.common.load.CacheStrategy;
import com.ss.android.common.load.MultiAsyncLoader;
import com.ss.android.common.util.DigestUtils;
import com.ss.android.common.util.TaskInfo;
import com.ss.android.newmedia.AvatarLoader;
import com.ss.android.newmedia.BaseImageManager;
import com.ss.android.newmedia.R;
import com.ss.android.sdk.app.SpipeData;
import com.ss.android.sdk.data.CommentItem;
import com.ss.android.sdk.data.ItemSummary;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

/**
 * Adapter for doing the following:
 * <p>
 * <li>Organize {@link SpipeView}s and conveniently bind data to them</li>
 * <li>Load item summary data, like comments</li>
 * </p>
 * 
 * It usually involves the following:
 * <p>
 * <li>Create and bind {@link SpipeView}s to a {@link SpipeAdapter}</li>
 * <li>{@link #bindView(SpipeView, ISpipeItem)} the view with data</li>
 * <li>Dispose this adapter on activity's onDestroy()</li>
 */
public class SpipeAdapter {

    /**
     * Shared login and network state; the same instance backs summary loading for every adapter.
     */
    private final SpipeData mSpipe;
    private final boolean mShowAction;
    private boolean mDestroyed = false;
    /**
     * While false, initSummary shows the error and retry state instead of starting a network load.
     * Nothing in this class ever sets it false.
     */
    private volatile boolean mNetworkUp = true;
    private final OnSummaryLoadedListener mSummaryListener;

    /**
     * Status callback for {@link SpipeAdapter}
     */
    public static interface OnSummaryLoadedListener {

        /**
         * Called at most once per completed load, with the data url and tag of the first matching
         * view's item. It is never called when the summary is null.
         */
        public abstract void onSummaryLoaded(String dataUrl, String tag, ItemSummary summary);
    }

    /**
     * @param showAction show action buttons or not
     * @param listener callback for summary loading
     */
    public SpipeAdapter(Activity context, boolean showAction, OnSummaryLoadedListener listener) {
        mSpipe = SpipeData.instance();
        mContext = context;
        mShowAction = showAction;
        mSummaryListener = listener;
        mInflater = LayoutInflater.from(mContext);

        // Misc util objects
        mItemCache = new CacheStrategy<String, ItemSummary>(128);
        // The loader reports back through mProxy, which is assigned in its field initializer.
        // Field initializers run before this constructor body, so mProxy is already set here.
        mLoader = new MultiAsyncLoader<String, ISpipeItem, Void, SpipeView, ItemSummary>(mProxy);
        mTaskInfo = new TaskInfo();
        mImageMgr = new BaseImageManager(context);
        int size = context.getResources().getDimensionPixelSize(R.dimen.ss_avatar_size);
        // The avatar loader shares mTaskInfo and mImageMgr with this adapter. onStop, onResume and
        // onDestroy pause, resume and stop it together with mLoader.
        mImageLoader = new AvatarLoader(R.drawable.ss_avatar_rounded, mTaskInfo, mImageMgr, size, 6);

        // Create platform map for verbose platform names
        mMap = new HashMap<String, String>();
        final String from = context.getString(R.string.ss_from);
        // PLATFORM_NAMES and PLATFORM_VERBOSE are read by the same index, so the two arrays must
        // have equal length. Each entry becomes the ss_from prefix followed by the verbose name.
        for (int i = 0; i < SpipeData.PLATFORM_NAMES.length; i++) {
            final String s = from + context.getString(SpipeData.PLATFORM_VERBOSE[i]);
            mMap.put(SpipeData.PLATFORM_NAMES[i], s);
        }

        // Uses the default locale and shows no year; the format is applied only on the UI thread
        // in bindSummary.
        mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
        mCommentFmt = mContext.getString(R.string.ss_comment_count_fmt);
    }

    /**
     * @see #SpipeAdapter(Activity, boolean, OnSummaryLoadedListener)
     * @param context The activity context
     */
    public SpipeAdapter(Activity context) {
        this(context, true, null);
    }

    private Activity mContext;
    private LayoutInflater mInflater;

    /**
     * Read once, when the adapter is created. SpipeCore.setAppId must be called before
     * construction, or every bound view stays hidden.
     */
    private final String mAppId = SpipeCore.getAppId();

    private HashMap<String, String> mMap;
    private SimpleDateFormat mDateFormat;
    private String mCommentFmt;

    AvatarLoader mImageLoader;
    private TaskInfo mTaskInfo;
    private BaseImageManager mImageMgr;

    /**
     * The summary cache, keyed by item key.
     */
    CacheStrategy<String, ItemSummary> mItemCache;

    /**
     * Here we do all the background data loading, including item summary
     * (comments, digg/bury)
     */
    MultiAsyncLoader<String, ISpipeItem, Void, SpipeView, ItemSummary> mLoader;
    /**
     * doInBackground runs off the UI thread and must not touch views. onLoaded delivers the result
     * to every SpipeView that requested the same key.
     */
    MultiAsyncLoader.LoaderProxy<String, ISpipeItem, Void, SpipeView, ItemSummary> mProxy =
            new MultiAsyncLoader.LoaderProxy<String, ISpipeItem, Void, SpipeView, ItemSummary>() {
                @Override
                public ItemSummary doInBackground(String key, ISpipeItem item, Void data) {
                    return loadSummary(key, item);
                }

                @Override
                public void onLoaded(String key, ISpipeItem item, Void data, Set<SpipeView> objs,
                        ItemSummary summary) {
                    onSummaryLoaded(key, objs, summary);
                }
            };

    /**
     * Enable or disable loading of avatar images over the network.
     * 
     * @param state
     */
    public void setLoadImage(boolean state) {
        mImageLoader.setNetworkUp(state);
    }

    /**
     * Bind a Spipe list item view To the adapter. It stays associated with the
     * adapter forever, unless {@link #onDestroy()}.
     * 
     * @param view
     * @param item
     */
    public void bindView(SpipeView view, ISpipeItem item) {
        // Check object
        if (view == null) return;
        // All per-view state hangs off this child's tag. Views without it are ignored here and in
        // every click handler.
        View v = view.findViewById(R.id.ss_embedded_view);
        if (v == null) return;
        // App-id check
        if (mAppId == null || mAppId.length() == 0) {
            // Do not show if appId unknown
            v.setVisibility(View.GONE);
            return;
        }
        // Always re-use the ViewHolder if possible
        ViewHolder holder;
        // The tag is assumed to be a ViewHolder created by this adapter. Any other non-null tag
        // fails the cast.
        Object holderTag = v.getTag();
        if (holderTag == null) {
            holder = new ViewHolder();
            holder.topDivider = v.findViewById(R.id.ss_top_divider);
            holder.topDivider2 = v.findViewById(R.id.ss_top_divider2);
            holder.diggCount = (TextView)v.findViewById(R.id.ss_digg);
            holder.buryCount = (TextView)v.findViewById(R.id.ss_bury);
            holder.commentCount = (TextView)v.findViewById(R.id.ss_comment_count);
            holder.altView = v.findViewById(R.id.ss_alt_view);
            holder.progress = v.findViewById(R.id.ss_progress);
            holder.error = (TextView)v.findViewById(R.id.ss_error);
            holder.retry = (Button)v.findViewById(R.id.ss_retry);
            holder.summary = v.findViewById(R.id.ss_summary);
            holder.commentContainer = (LinearLayout)v.findViewById(R.id.ss_comment_container);
            holder.moreView = v.findViewById(R.id.ss_more_view);
            v.setTag(holder);
        } else {
            holder = (ViewHolder)holderTag;
        }
        // Cache key for this item's summary
        final String url = item.getDataUrl();
        final String tag = item.getTag();
        // The key is the md5 of the data url, prefixed with the tag when one exists, e.g. "hot_" +
        // hex digest. A null key hides the view.
        String key = DigestUtils.md5Hex(url);
        if (key != null && tag != null) key = tag + "_" + key;
        // The key is stored before the early return. A recycled view then carries its new key, and
        // a late result for its old key will not match in onSummaryLoaded.
        holder.key = key;
        holder.mItem = item;
        // Render the Spipe view
        if (key == null) {
            // No usable key for this item, so hide the view
            v.setVisibility(View.GONE);
            return;
        }

        /**
         * Bind listeners. This adapter does not handle button click events
         * itself; for actions like "digg", "bury", "retry" or "more" it passes
         * the events through to {@link SpipeView}
         */
        view.mAdapter = this;
        // Vote and comment-count clicks are wired only when actions are shown. Retry and more are
        // always wired.
        if (mShowAction) {
            holder.diggCount.setOnClickListener(view.mDiggListener);
            holder.buryCount.setOnClickListener(view.mBuryListener);
            holder.commentCount.setOnClickListener(view.mCommentsListener);
        }
        holder.retry.setOnClickListener(view.mRetryListener);
        holder.moreView.setOnClickListener(view.mMoreListener);
        /**
         * Init summary; it also loads it if it is not cached, with call-back
         * from {@link #mLoader}.
         */
        initSummary(holder, view, v);
    }

    /**
     * Show the cached summary or start loading it
     * 
     * @param holder
     * @param view
     * @param v
     */
    void initSummary(ViewHolder holder, SpipeView view, View v) {
        v.setVisibility(View.VISIBLE);
        final String key = holder.key;
        // The data is already there: bind it
        ItemSummary summary = mItemCache.get(key);
        if (summary != null) {
            bindSummary(holder, summary);
            return;
        }
        if (!mNetworkUp) {
            bindSummary(holder, null);
            return;
        }

        // Not loaded yet: show progress
        holder.summary.setVisibility(View.GONE);
        holder.commentContainer.setVisibility(View.GONE);
        holder.moreView.setVisibility(View.GONE);
        holder.altView.setVisibility(View.VISIBLE);
        holder.progress.setVisibility(View.VISIBLE);
        holder.error.setVisibility(View.GONE);
        holder.retry.setVisibility(View.GONE);
        // Async load the data
        mLoader.loadData(key, holder.mItem, null, view);
    }

    void onSummaryLoaded(String key, Set<SpipeView> views, ItemSummary summary) {
        // Results that arrive after onDestroy are dropped, and so is anything with no waiting
        // views.
        if (mDestroyed || views == null || views.size() == 0) return;
        // A null summary is never cached, so retry and later binds try the network again.
        if (key != null && summary != null) mItemCache.put(key, summary);

        boolean called = false;
        for (SpipeView view : views) {
            if (view == null) continue;
            View v = view.findViewById(R.id.ss_embedded_view);
            if (v == null) continue;
            Object tag = v.getTag();
            if (tag == null || !(tag instanceof ViewHolder)) continue;
            final ViewHolder holder = (ViewHolder)tag;
            // Compares against the holder's current key, so views rebound to another item since
            // the request are skipped.
            if (key.equals(holder.key)) {
                bindSummary(holder, summary);
                // Trigger the call-back to parent
                if (!called && summary != null && mSummaryListener != null) {
                    called = true;
                    final String dataUrl = holder.mItem.getDataUrl();
                    final String itemTag = holder.mItem.getTag();
                    mSummaryListener.onSummaryLoaded(dataUrl, itemTag, summary);
                }
            }
        }
    }

    ItemSummary loadSummary(String key, ISpipeItem item) {
        final String url = item.getDataUrl();
        final String tag = item.getTag();
        final long id = item.getId();
        final SpipeCore.ItemType type = item.getItemType();
        // A null item type is sent as 0, the same value as ARTICLE.
        final int item_type = type != null ? type.getValue() : 0;
        // Requests at most 5 comments per summary.
        return mSpipe.getItemSummary(url, id, tag, item_type, 5);
    }

    /**
     * A null summary means the load failed. It shows the error text and the retry button and hides
     * the content.
     */
    private void bindSummary(ViewHolder holder, ItemSummary summary) {
        holder.summaryData = summary;
        holder.progress.setVisibility(View.GONE);
        if (summary == null) {
            holder.summary.setVisibility(View.GONE);
            holder.commentContainer.setVisibility(View.GONE);
            holder.moreView.setVisibility(View.GONE);
            holder.altView.setVisibility(View.VISIBLE);
            holder.error.setVisibility(View.VISIBLE);
            holder.retry.setVisibility(View.VISIBLE);
            return;
        }
        holder.commentContainer.setVisibility(View.VISIBLE);
        holder.altView.setVisibility(View.GONE);
        if (mShowAction) {
            holder.summary.setVisibility(View.VISIBLE);
            holder.diggCount.setSelected(false);
            holder.buryCount.setSelected(false);
            // Digg takes priority: when both flags are set, only digg appears selected.
            if (summary.mFlagDigg)
                holder.diggCount.setSelected(true);
            else if (summary.mFlagBury) holder.buryCount.setSelected(true);
            holder.diggCount.setText(String.valueOf(summary.mDiggCount));
            holder.buryCount.setText(String.valueOf(summary.mBuryCount));
            holder.topDivider.setVisibility(View.VISIBLE);
            holder.topDivider2.setVisibility(View.VISIBLE);
        } else {
            holder.summary.setVisibility(View.GONE);
            holder.topDivider.setVisibility(View.GONE);
            holder.topDivider2.setVisibility(View.GONE);
        }

        holder.commentCount.setText(String.format(mCommentFmt, summary.mCommentCount));
        holder.moreView.setVisibility(View.VISIBLE);
        // Rebind comments:
        // Make all the views invisible
        LinearLayout container = holder.commentContainer;
        // Existing comment rows are hidden and then reused in order; new rows are inflated only
        // past the current child count. Rows are never removed, so the container only grows.
        final int count = container.getChildCount();
        for (int i = 0; i < count; i++)
            container.getChildAt(i).setVisibility(View.GONE);
        // The creation/reuse logic
        int position = 0;
        for (CommentItem comment : summary.mComments) {
            View view;
            CommentHolder h;
            if (position < count) {
                view = container.getChildAt(position);
                h = (CommentHolder)view.getTag();
                view.setVisibility(View.VISIBLE);
            } else {
                view = mInflater.inflate(R.layout.ss_embedded_comment_row, container, false);
                h = new CommentHolder();
                h.avatar = (ImageView)view.findViewById(R.id.ss_avatar);
                h.user = (TextView)view.findViewById(R.id.ss_user);
                h.time = (TextView)view.findViewById(R.id.ss_time);
                h.content = (TextView)view.findViewById(R.id.ss_content);
                h.from = (TextView)view.findViewById(R.id.ss_from);
                view.setTag(h);
                container.addView(view);
            }
            position++;
            h.user.setText(comment.mUserName);
            // mPushlishTime is in seconds. For example, 1000 becomes 1,000,000 ms for Date.
            h.time.setText(mDateFormat.format(new Date(comment.mPushlishTime * 1000L)));
            h.content.setText(comment.mContent);
            /**
             * Platform fix-up. Comments may come from platforms that are not
             * in the pre-defined platform array.
             */
            String from = "";
            // A platform missing from mMap, or a null platform, shows an empty "from" label.
            if (comment.mPlatform != null) {
                from = mMap.get(comment.mPlatform);
                if (from == null) {
                    from = "";
                }
            }
            h.from.setText(from);
            // Bind the avatar image
            mImageLoader.bindAvatar(h.avatar, comment.mAvatar);
        }
    }

    /**
     * Holds the sub-views of an embedded Spipe view
     */
    static class ViewHolder {
        public View topDivider;
        public View topDivider2;
        public TextView diggCount;
        public TextView buryCount;
        public TextView commentCount;
        public View altView;
        public View progress;
        public TextView error;
        public Button retry;
        public View summary;
        public LinearLayout commentContainer;
        public View moreView;

        /**
         * Identifies which summary this view currently expects; results for any other key are
         * ignored.
         */
        public String key;
        public ISpipeItem mItem;
        public ItemSummary summaryData;
    }

    private static class CommentHolder {
        public ImageView avatar;
        public TextView content;
        public TextView user;
        public TextView time;
        public TextView from;
    }

    void onMoreClick(SpipeView view) {
        if (view == null) return;
        View v = view.findViewById(R.id.ss_embedded_view);
        if (v == null) return;
        Object tag = v.getTag();
        if (tag == null || !(tag instanceof ViewHolder)) return;
        final ViewHolder holder = (ViewHolder)tag;
        final ISpipeItem item = holder.mItem;
        if (item == null) return;
    }

    void onCommentsClick(SpipeView view) {
        if (view == null) return;
        View v = view.findViewById(R.id.ss_embedded_view);
        if (v == null) return;
        Object tag = v.getTag();
        if (tag == null || !(tag instanceof ViewHolder)) return;
        final ViewHolder holder = (ViewHolder)tag;
        final ISpipeItem item = holder.mItem;
        if (item == null) return;
    }

    /**
     * The view is required to reload some data.
     * <p>
     * <b>NOTE</b>: it shall re-use the status updating code, initSummary
     * </p>
     * 
     * @param view
     */
    void onRetryClick(SpipeView view) {
        if (view == null) return;
        View v = view.findViewById(R.id.ss_embedded_view);
        if (v == null) return;
        Object tag = v.getTag();
        if (tag == null || !(tag instanceof ViewHolder)) return;
        final ViewHolder holder = (ViewHolder)tag;
        // Goes through initSummary again, so a summary cached since the failure is shown without
        // reloading.
        initSummary(holder, view, v);
    }

    /**
     * Clearing the cache before stopping the loader still works, because onSummaryLoaded does not
     * re-add once mDestroyed is set.
     */
    public void onDestroy() {
        mDestroyed = true;
        mImageLoader.stop();
        mItemCache.clear();
        mLoader.stop();
    }

    public void onStop() {
        mImageLoader.pause();
        mLoader.pause();
    }

    public void onResume() {
        mImageLoader.resume();
        mLoader.resume();
    }
}
