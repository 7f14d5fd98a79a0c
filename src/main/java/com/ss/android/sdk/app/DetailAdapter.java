/*
 * Pages a ViewPager through items. Each page is an inflated ListView whose tag holds a
 * DetailViewHolder, combining a detail view supplied by a subclass with summary, comment and
 * action views. Removed pages are recycled through a scrap list, and every instantiated page is
 * kept in mAllViews so that favor changes and posted comments can be sent to all holders. Item
 * summaries load asynchronously through a MultiAsyncLoader, whose proxy runs loadSummary in the
 * background and onSummaryLoaded on delivery. The hosting activity's lifecycle callbacks resume,
 * pause and stop both loaders.
 */
package com.ss.android.sdk.app;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ss.android.common.load.LoadingActivity;
import com.ss.android.common.load.MultiAsyncLoader;
import com.ss.android.common.util.TaskInfo;
import com.ss.android.newmedia.AvatarLoader;
import com.ss.android.newmedia.BaseImageManager;
import com.ss.android.newmedia.R;
import com.ss.android.sdk.CommentDialog;
import com.ss.android.sdk.ISpipeItem;
import com.ss.android.sdk.SpipeCore;
import com.ss.android.sdk.data.CommentItem;
import com.ss.android.sdk.data.ItemSummary;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

public abstract class DetailAdapter extends PagerAdapter implements LoadingActivity.LifeCycleMoniter, DetailViewHolder.OnRetrySummaryListener, CommentDialog.PostCallback {

    /**
     * Set in onDestroy; late summary results and posted comments are ignored once it is true.
     */
    protected boolean mIsDestroyed = false;
    protected boolean mAllowLoadImage = true;
    /**
     * Passed to holders only when they are created, so it must be set before pages are
     * instantiated; existing holders keep the old listener.
     */
    private View.OnClickListener mCommentListener = null;
    protected final Context mContext;
    protected final LayoutInflater mInflater;
    SpipeData mSpipe;
    protected final TaskInfo mTaskInfo;
    /**
     * Connects the loader to this adapter: the loader supplies the set of holders that requested a
     * key, and onSummaryLoaded filters that set.
     */
    MultiAsyncLoader.LoaderProxy<String, ISpipeItem, Void, DetailViewHolder, ItemSummary> mProxy = new MultiAsyncLoader.LoaderProxy<String, ISpipeItem, Void, DetailViewHolder, ItemSummary>() {

        @Override
        public ItemSummary doInBackground(String key, ISpipeItem item, Void p) {
            return loadSummary(key, item);
        }


        @Override
        public void onLoaded(String key, ISpipeItem item, Void p, Set<DetailViewHolder> obs, ItemSummary data) {
            onSummaryLoaded(key, obs, data);
        }
    };
    MultiAsyncLoader<String, ISpipeItem, Void, DetailViewHolder, ItemSummary> mSummaryLoader;
    AvatarLoader mAvatarLoader;
    private final boolean mShowAction;
    /**
     * destroyItem pushes to the front and instantiateItem takes from the front, so the most
     * recently removed page is reused first.
     */
    private final LinkedList<View> mScrapViews;
    /**
     * Holds every page view ever instantiated. destroyItem does not remove views from it, so
     * broadcasts also reach scrapped pages, and a reused view is stored only once.
     */
    private HashSet<View> mAllViews;

    protected DetailAdapter(Context context, boolean showAction) {
        mContext = context;
        mShowAction = showAction;
        mInflater = LayoutInflater.from(mContext);
        mScrapViews = new LinkedList<>();
        mAllViews = new HashSet<>();
        mSpipe = SpipeData.instance();
        mSummaryLoader = new MultiAsyncLoader<>(mProxy);

        BaseImageManager imgManager;

        final int defaultThumbRes = R.drawable.ss_avatar_rounded;
        final int avatarRadius = 6;

        imgManager = new BaseImageManager(context);
        final int maxDimen = context.getResources().getDimensionPixelSize(R.dimen.ss_avatar_size);
        // Shared with the avatar loader; onDestroy cancels it.
        mTaskInfo = new TaskInfo();
        mAvatarLoader = new AvatarLoader(defaultThumbRes, mTaskInfo, imgManager, maxDimen, avatarRadius);
    }

    protected DetailAdapter(Context context) {
        this(context, true);
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public void setCommentClickListener(View.OnClickListener listener) {
        mCommentListener = listener;
    }

    public void setAllowLoadImage(boolean allow) {
        mAllowLoadImage = allow;
        // The avatar loader is told the network is down when image loading is disallowed.
        mAvatarLoader.setNetworkUp(allow);
    }

    // 保证返回不为 null
    public abstract ISpipeItem getSpipeItem(int position);

    protected abstract View getDetailView(int position, final View convertView, ViewGroup parent);

    protected abstract void unbindDetailView(View holder);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View convertView = null;
        if (mScrapViews.size() > 0) {
            convertView = mScrapViews.removeFirst();
        }
        View view = getView(position, convertView, container);
        container.addView(view);

        mAllViews.add(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (object != null) {
            View v = (View) object;
            container.removeView(v);
            // The page is unbound after it is detached and scrapped, so the subclass can release
            // the detail view's item state.
            mScrapViews.addFirst(v);
            unbindView(v);
        }
    }

    protected Iterable<View> detailViews() {
        return new DetailIterable(mAllViews.iterator());
    }

    // Read-only iteration over the detail views of all pages
    static class DetailIterable implements Iterable<View>, Iterator<View> {
        final Iterator<View> it;

        public DetailIterable(Iterator<View> it) {
            this.it = it;
        }

        @Override
        public boolean hasNext() {
            return it.hasNext();
        }

        @Override
        public View next() {
            View ret = null;
            View page = it.next();
            if (page != null) {
                Object tag = page.getTag();
                if (tag instanceof DetailViewHolder) {
                    ret = ((DetailViewHolder) tag).mDetailView;
                }
            }
            return ret;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("this is a readonly iterator");
        }

        @Override
        public Iterator<View> iterator() {
            return this;
        }
    }

    /**
     * key must be non-null, because key.equals is called on it. Every holder whose item key
     * matches is updated, not just the visible page.
     */
    public void onFavorChanged(String key, boolean favored) {
        for (View v : mAllViews) {
            if (v != null) {
                Object tag = v.getTag();
                if (tag instanceof DetailViewHolder) {
                    DetailViewHolder holder = (DetailViewHolder) tag;
                    if (holder.mItem != null) {
                        String holderKey = holder.mItem.getItemKey();
                        if (key.equals(holderKey)) {
                            holder.onFavorChanged(favored);
                        }
                    }
                }
            }
        }
    }

    protected View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        DetailViewHolder holder;
        // A new page inflates the layout, which must be a ListView for the cast, and asks the
        // subclass for a detail view from scratch. A recycled page lets the subclass rebind its
        // existing detail view in place, and the return value is ignored, so the subclass must
        // update convertView itself.
        if (convertView == null) {
            view = mInflater.inflate(R.layout.ss_detail_page, parent, false);
            ListView listView = (ListView) view;
            View detail = getDetailView(position, null, listView);
            holder = new DetailViewHolder(mContext, listView, detail, mShowAction, this, mCommentListener, mAvatarLoader);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (DetailViewHolder) view.getTag();
            getDetailView(position, holder.mDetailView, holder.mListView);
        }
        ISpipeItem item = getSpipeItem(position);
        holder.bindView(item);
        // The load key is the id followed by the tag text: id 42 with tag "news" gives "42news".
        // onSummaryLoaded binds the result only to holders whose getItemKey() equals the key that
        // is delivered.
        String key = item.getId() + item.getTag();
        mSummaryLoader.loadData(key, item, null, holder);

        return view;
    }

    protected void unbindView(View view) {
        DetailViewHolder holder = (DetailViewHolder) view.getTag();
        unbindDetailView(holder.mDetailView);
    }

    /**
     * Runs on the loader's background thread. A null item type is sent as 0.
     */
    ItemSummary loadSummary(String key, ISpipeItem item) {
        String dataUrl = item.getDataUrl();
        String tag = item.getTag();
        long id = item.getId();
        int itemType = 0;
        SpipeCore.ItemType type = item.getItemType();
        if (type != null) {
            itemType = type.getValue();
        }
        return mSpipe.getItemSummary(dataUrl, id, tag, itemType, 5);
    }

    void onSummaryLoaded(String key, Set<DetailViewHolder> obs, ItemSummary data) {
        // A recycled holder may now show a different item, so only holders whose current item key
        // matches get the summary. The subclass hook runs once, and only if at least one holder
        // was bound.
        if (!mIsDestroyed && obs != null && obs.size() != 0) {
            boolean loaded = false;
            for (DetailViewHolder holder : obs) {
                if (holder != null) {
                    ISpipeItem item = holder.getItem();
                    if (item != null) {
                        if (key.equals(item.getItemKey())) {
                            holder.bindSummary(data);
                            loaded = true;
                        }
                    }
                }
            }
            if (loaded) {
                onSummaryLoaded(key, data);
            }
        }
    }

    /**
     * Does nothing by default; subclasses override it to react once a summary has been bound to a
     * page.
     */
    protected void onSummaryLoaded(String key, ItemSummary data) {

    }

    @Override
    public void onRetrySummary(DetailViewHolder holder) {
        ISpipeItem item = holder.getItem();
        if (item != null) {
            holder.showLoadingSummary();
            String key = item.getItemKey();
            mSummaryLoader.loadData(key, item, null, holder);
        }
    }

    @Override
    public void onPostSuccess(CommentItem comment) {
        // Sent to every holder whose item key equals the comment's key. A comment without a key is
        // ignored, as is any comment after destruction.
        if (!mIsDestroyed && comment != null) {
            if (comment.key != null) {
                for (View v : mAllViews) {
                    if (v != null) {
                        Object tag = v.getTag();
                        if (tag instanceof DetailViewHolder) {
                            DetailViewHolder holder = (DetailViewHolder) tag;
                            if (holder.mItem != null) {
                                String key = holder.mItem.getItemKey();
                                if (comment.key.equals(key)) {
                                    holder.onCommentPosted(comment);
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    @Override
    public void onResume() {
        // Undoes the pause done in onStop; onPause leaves the loaders running.
        mSummaryLoader.resume();
        mAvatarLoader.resume();
    }


    @Override
    public void onPause() {
    }


    @Override
    public void onStop() {
        mSummaryLoader.pause();
        mAvatarLoader.pause();
    }


    @Override
    public void onDestroy() {
        // Marking the adapter destroyed before the loaders stop lets any result delivered during
        // shutdown be ignored, and cancelling the shared TaskInfo ends pending avatar work.
        mIsDestroyed = true;
        mSummaryLoader.stop();
        mAvatarLoader.stop();
        mIsDestroyed = true;
        mTaskInfo.setCanceled();
    }
}
