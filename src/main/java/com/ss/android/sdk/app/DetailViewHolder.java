/*
 * Runs a comment screen built on a ListView. The list's two headers are a caller-supplied detail
 * view and an inflated summary bar showing digg, bury, comment and favor counts, and its footer is
 * a ListFooter used for paging. The owner calls bindView for an item, then bindSummary with the
 * fetched summary, whose first comments fill the list. Later pages come from CommentsThread and
 * digg or bury votes from ActionThread, and both post their results to mHandler. handleMsg routes
 * those results to handleComments and handleAction. mReqId, mCurrentKey and the bound item decide
 * whether a result is still current or is dropped.
 */
package com.ss.android.sdk.app;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.android.common.lib.AsyncMobClickTask;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.UIUtils;
import com.ss.android.newmedia.AvatarLoader;
import com.ss.android.newmedia.R;
import com.ss.android.sdk.ISpipeItem;
import com.ss.android.sdk.data.ActionData;
import com.ss.android.sdk.data.CommentItem;
import com.ss.android.sdk.data.CommentQueryObj;
import com.ss.android.sdk.data.ItemSummary;

import java.util.ArrayList;
import java.util.Random;

class DetailViewHolder {
    /**
     * When false, bindSummary hides the vote and count bar and its dividers, but the comments are
     * still listed and paged.
     */
    private final boolean mShowAction;

    /**
     * Lets the owner refetch the summary when the retry button in the summary's error state is
     * pressed; the listener gets this holder back, and bindSummary is the call that leaves the
     * error state.
     */
    public interface OnRetrySummaryListener {

        void onRetrySummary(DetailViewHolder holder);
    }

    /**
     * Footer whose retry and more buttons both page in comments through loadMoreComment.
     */
    private class MyListFooter extends ListFooter {
        public MyListFooter(View view) {
            super(view);
        }

        @Override
        protected void loadMore() {
            loadMoreComment();
        }
    }

    /**
     * Key (item id followed by tag) of the item with a digg or bury request in flight; while it
     * equals the bound item's key, further votes on that item are ignored until handleAction
     * clears it.
     */
    private String mCurrentKey;
    final Context mContext;
    final OnRetrySummaryListener mListener;
    final View.OnClickListener mCommentListener;
    private View.OnClickListener mFavorListener;
    /**
     * Comments shown in the list; the adapter was given this same list, so each change is followed
     * by notifyDataSetChanged.
     */
    final ArrayList<CommentItem> mList;
    final CommentAdapter mAdapter;
    final ListView mListView;
    final View mDetailView;
    final View mSummaryView;
    final ListFooter mFooter;
    /**
     * Item currently bound; null after unbindView, which makes scrolling, paging and result
     * handling do nothing.
     */
    ISpipeItem mItem;
    /**
     * Summary of the bound item; its comment, digg, bury and favor counts are edited in place as
     * results arrive.
     */
    private ItemSummary mSummary;
    /**
     * True from the start of a page request until the matching handleComments, or until bindView
     * or unbindView resets it; this keeps page requests from overlapping.
     */
    private boolean mLoading = false;
    /**
     * Set by onDestry; once true, handleMsg drops every result.
     */
    private boolean mIsDestroyed = false;
    private TextView mDigg;
    private TextView mBury;
    private TextView mComment;
    private TextView mFavor;
    private View mAltView;
    private View mProgress;
    private View mError;
    private View mRetry;
    private View mActionView;
    private View mTopDivider;
    private View mTopDivider2;
    /**
     * Request number stamped on each comment query; bindView, unbindView and each page request
     * bump it, so only the newest query's answer is applied.
     */
    private int mReqId;
    private String mCommentFmt;
    private String mFavorFmt;

    public DetailViewHolder(Context context, ListView listView, View detailView, boolean showAction,
            OnRetrySummaryListener listener,
            View.OnClickListener commentListener, AvatarLoader loader) {
        // Only the application context is held, so the holder does not keep an activity alive.
        mContext = context.getApplicationContext();
        mShowAction = showAction;
        mListener = listener;
        mCommentListener = commentListener;

        mList = new ArrayList<CommentItem>();
        mAdapter = new CommentAdapter(context, loader);

        LayoutInflater inflater = LayoutInflater.from(context);
        mListView = listView;
        mDetailView = detailView;

        mSummaryView = inflater.inflate(R.layout.ss_detail_summary, listView, false);

        // Both headers and the footer are added before setAdapter, which ListView on older Android
        // releases requires; passing false makes the header rows unselectable.
        mListView.addHeaderView(detailView, null, false);
        mListView.addHeaderView(mSummaryView, null, false);

        View view = inflater.inflate(R.layout.ss_comment_footer, listView, false);
        // ListFooter drives the inner content view, while the outer inflated view is the row the
        // list holds.
        mFooter = new MyListFooter(view.findViewById(R.id.ss_footer_content));
        mListView.addFooterView(view, null, false);

        mAdapter.setList(mList);
        mListView.setAdapter(mAdapter);

        View summaryView = mSummaryView;

        mDigg = (TextView) summaryView.findViewById(R.id.ss_digg);
        mBury = (TextView) summaryView.findViewById(R.id.ss_bury);
        mComment = (TextView) summaryView.findViewById(R.id.ss_comment_count);
        mFavor = (TextView) summaryView.findViewById(R.id.ss_favor_count);
        mAltView = summaryView.findViewById(R.id.ss_alt_view);
        mProgress = summaryView.findViewById(R.id.ss_progress);
        mError = summaryView.findViewById(R.id.ss_error);
        mRetry = summaryView.findViewById(R.id.ss_retry);
        mActionView = summaryView.findViewById(R.id.ss_summary);
        mTopDivider = summaryView.findViewById(R.id.ss_top_divider);
        mTopDivider2= summaryView.findViewById(R.id.ss_top_divider2);
        mCommentFmt = context.getString(R.string.ss_comment_count_fmt);
        mFavorFmt = context.getString(R.string.ss_favor_count_fmt);

        Random random = new Random(System.currentTimeMillis());
        mReqId = random.nextInt();

        mDigg.setOnClickListener(mDiggListener);
        mBury.setOnClickListener(mBuryListener);
        mRetry.setOnClickListener(mRetryListener);
        // The comment count is clickable only when the owner supplied a comment listener.
        if (mCommentListener != null) {
            mComment.setOnClickListener(mCommentListener);
        }

        if (mFavorListener != null) {
            mFavor.setOnClickListener(mFavorListener);
        }

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // Auto-paging fires when the last visible position reaches the adapter's end,
                // which counts both headers and the footer. Example: 2 headers, 5 comments and a
                // footer make 8 rows; first visible 3 with 5 visible gives 8 >= 8, so a page
                // loads, but only on Wi-Fi; on other networks the user taps the footer's more
                // button.
                if (mItem != null && mSummary != null) {
                    if (!mLoading) {
                        int total = mSummary.mCommentCount;
                        int count = firstVisibleItem + visibleItemCount;
                        if (total > 0 && totalItemCount > 1 && count >= totalItemCount) {
                            // user wants to load more
                            if (NetworkUtils.isWifi(mContext)) {
                                loadMoreComment();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Marks the holder dead so thread results that reach mHandler later are ignored.
     */
    void onDestry() {
        mIsDestroyed = true;
    }

    /**
     * Starts showing an item: bumping mReqId orphans any page still loading for the previous item,
     * the list is emptied and the summary bar shows its progress state until bindSummary is
     * called. A null item only invalidates pending requests and leaves the previous item bound.
     */
    void bindView(ISpipeItem item) {
        ++mReqId;
        mLoading = false;
        if (item != null) {
            mItem = item;
            mList.clear();
            mAdapter.notifyDataSetChanged();
            mFooter.hide();
            mActionView.setVisibility(View.GONE);
            mAltView.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.VISIBLE);
            mError.setVisibility(View.GONE);
            mRetry.setVisibility(View.GONE);
        }
    }

    /**
     * Puts the summary bar back into its progress state without touching the list, for example
     * while a retried summary fetch runs.
     */
    void showLoadingSummary() {
        mActionView.setVisibility(View.GONE);
        mAltView.setVisibility(View.VISIBLE);
        mProgress.setVisibility(View.VISIBLE);
        mError.setVisibility(View.GONE);
        mRetry.setVisibility(View.GONE);
    }

    ISpipeItem getItem() {
        return mItem;
    }

    /**
     * Detaches the item: pending page results no longer match mReqId, and all handlers see mItem
     * as null.
     */
    void unbindView() {
        ++mReqId;
        mLoading = false;
        mItem = null;
        mList.clear();
        mAdapter.notifyDataSetChanged();
        mFooter.hide();
    }

    /**
     * The two vote buttons share onDiggOrBuryClick and differ only in the action name sent to the
     * server.
     */
    final View.OnClickListener mDiggListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onDiggOrBuryClick("digg");
        }
    };

    final View.OnClickListener mBuryListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onDiggOrBuryClick("bury");
        }
    };

    final View.OnClickListener mRetryListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onRetrySummary(DetailViewHolder.this);
            }
        }
    };

    /**
     * Shows a fetched summary, or for null the error state with a retry button. Comments are
     * appended, not replaced, so this relies on bindView having emptied the list. Footer choice:
     * at least five comments shown and fewer than the total gives the more button (5 of 12); none
     * gives the sofa view; any other case hides it (3 of 12, or 12 of 12).
     */
    void bindSummary(ItemSummary summary) {
        mSummary = summary;
        mProgress.setVisibility(View.GONE);
        if (summary == null) {
            mActionView.setVisibility(View.GONE);
            mFooter.hide();
            mAltView.setVisibility(View.VISIBLE);
            mError.setVisibility(View.VISIBLE);
            mRetry.setVisibility(View.VISIBLE);
        } else {
            mAltView.setVisibility(View.GONE);
            if (mShowAction) {
                mActionView.setVisibility(View.VISIBLE);
                updateCommentCount();
                updateFavorCount();
                updateDiggAndBury();
                mTopDivider.setVisibility(View.VISIBLE);
                mTopDivider2.setVisibility(View.VISIBLE);
            } else {
                mActionView.setVisibility(View.GONE);
                mTopDivider.setVisibility(View.GONE);
                mTopDivider2.setVisibility(View.GONE);
            }
            if (summary.mComments != null && !summary.mComments.isEmpty()) {
                mList.addAll(summary.mComments);
            }
            mAdapter.notifyDataSetChanged();
            int size = mList.size();
            if (size >= 5 && size < mSummary.mCommentCount) {
                mFooter.showMore();
            } else if (size == 0) {
                mFooter.showSofa();
            } else {
                mFooter.hide();
            }
        }
    }

    /**
     * Redraws counts and vote state from mSummary, which must be non-null. It also re-enables both
     * buttons, undoing the disabling done while a vote was in flight. If both flags are set, only
     * digg shows as selected.
     */
    void updateDiggAndBury() {
        mDigg.setText(String.valueOf(mSummary.mDiggCount));
        mBury.setText(String.valueOf(mSummary.mBuryCount));

        mDigg.setSelected(false);
        mBury.setSelected(false);

        mDigg.setEnabled(true);
        mBury.setEnabled(true);

        if (mSummary.mFlagDigg) {
            mDigg.setSelected(true);
        } else if (mSummary.mFlagBury) {
            mBury.setSelected(true);
        }
    }

    /**
     * Fills the count into the localized format string; mSummary must be non-null.
     */
    void updateCommentCount() {
        mComment.setText(String.format(mCommentFmt, mSummary.mCommentCount));
    }

    void updateFavorCount() {
        mFavor.setText(String.format(mFavorFmt, mSummary.mFavoriteCount));
    }

    /**
     * Changes the favorite count locally by one and clamps it at zero, so an unfavor at 0 stays 0;
     * nothing happens before a summary is bound.
     */
    public void onFavorChanged(boolean favor) {
        if (mSummary != null) {
            if (favor) {
                mSummary.mFavoriteCount++;
            } else {
                mSummary.mFavoriteCount--;
            }
            if (mSummary.mFavoriteCount < 0) {
                mSummary.mFavoriteCount = 0;
            }
            updateFavorCount();
        }
    }

    /**
     * Prepends a newly posted comment only when it belongs to the bound item. The first comment of
     * an empty list also hides the sofa footer.
     */
    void onCommentPosted(CommentItem comment) {
        if (comment != null && comment.key != null && mItem != null && mSummary != null) {
            // prepend comment to the list
            String key = mItem.getId() + mItem.getTag();
            if (comment.key.equals(key)) {
                int len = mList.size();
                mList.add(0, comment);
                // The total grows along with the list, so the shown count includes the new
                // comment.
                mSummary.mCommentCount++;
                updateCommentCount();
                if (len == 0) {
                    mFooter.hide();
                }
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Requests the next page of 10 comments starting at the current list size; for example, 15 of
     * 40 loaded gives offset 15. It needs a bound item and summary, a positive total and at least
     * one comment already shown. Otherwise, or when everything is loaded, the footer is hidden.
     * mLoading blocks a second request until handleComments answers.
     */
    void loadMoreComment() {
        int len = mList.size();
        if (mItem != null && mSummary != null && mSummary.mCommentCount > 0 && len > 0) {
            if (len < mSummary.mCommentCount) {
                if (!mLoading) {
                    mLoading = true;
                    AsyncMobClickTask.onEvent(mContext, "xiangping", "more_comment");
                    mFooter.showLoading();
                    int offset = len;
                    int count = 10;
                    // A fresh request number makes any older pending query's answer stale.
                    ++mReqId;
                    CommentQueryObj query = new CommentQueryObj(mReqId, mItem.getDataUrl(),
                            mItem.getId(), mItem.getTag(), mItem.getItemType().getValue(), offset,
                            count);
                    CommentsThread t = new CommentsThread(mContext, mHandler, query);
                    t.start();
                }
            } else {
                mFooter.hide();
            }
        } else {
            mFooter.hide();
        }
    }

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * created this holder; worker threads post their results here.
     */
    final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            DetailViewHolder.this.handleMsg(msg);
        }
    };

    /**
     * MSG_ACTION_OK sets success and falls through into the error case, so both action outcomes
     * reach handleAction and return. Comment outcomes break out to the shared call below, and any
     * other message is ignored.
     */
    void handleMsg(Message msg) {
        if (!mIsDestroyed) {
            boolean success = false;
            switch (msg.what) {
                case SpipeData.MSG_ACTION_OK:
                    success = true;
                case SpipeData.MSG_ACTION_ERROR:
                    if (msg.obj instanceof ActionData) {
                        handleAction(success, (ActionData) msg.obj);
                    }
                    return;
                case SpipeData.MSG_COMMENTS_OK:
                    success = true;
                    break;
                case SpipeData.MSG_COMMENTS_ERROR:
                    break;
                default:
                    return;
            }
            if (msg.obj instanceof CommentQueryObj) {
                handleComments(success, (CommentQueryObj) msg.obj);
            }
        }
    }

    /**
     * Applies a page result only if it carries the current mReqId and the bound item's id and tag;
     * any other result is ignored and leaves mLoading untouched.
     */
    void handleComments(boolean success, CommentQueryObj query) {
        if (mItem != null && mSummary != null && query != null) {
            if (mReqId == query.mReqId && mItem.getId() == query.mId && mItem.getTag() == query.mTag) {
                mLoading = false;
                mFooter.hide();
                int len = mList.size();
                if (len == 0) {
                    // if we have initialized comments, current list could not be 0
                    // in any case, we just do nothing
                    return;
                }

                // Failures keep the loaded comments and show an error footer whose retry button
                // calls loadMoreComment again.
                if (!success) {
                    switch (query.mError) {
                        case SpipeData.OP_ERROR_NO_CONNECTION:
                            mFooter.showNoConnection();
                            break;
                        case SpipeData.OP_ERROR_NETWORK_TIMEOUT:
                            mFooter.showNetworkTimeout();
                            break;
                        case SpipeData.OP_ERROR_NETWORK_ERROR:
                            mFooter.showNetworkError();
                            break;
                        default:
                            mFooter.showError();
                    }
                } else if (query.mData != null && !query.mData.isEmpty()) {
                    mList.addAll(query.mData);
                    mAdapter.notifyDataSetChanged();
                    // Example: 15 shown plus a page of 10 gives 25. A server total of 40 replaces
                    // the local count if it differs and brings back the more button, while a total
                    // of 25 leaves the footer hidden.
                    len = mList.size();

                    // check if we need to update comment count
                    if (query.mTotal >= len) {
                        if (query.mTotal != mSummary.mCommentCount) {
                            mSummary.mCommentCount = query.mTotal;
                            updateCommentCount();
                        }
                    }
                    if (query.mTotal > len) {
                        mFooter.showMore();
                    }
                } else if (mSummary.mCommentCount > len) {
                    mSummary.mCommentCount = len;
                    updateCommentCount();
                }
            }
        }
    }

    void showToast(int resId) {
        UIUtils.displayToast(mContext, resId);
    }

    /**
     * Starts a vote unless one is already in flight for this item, or the summary already records
     * a digg or bury, in which case the bar is redrawn and a hint toast is shown. Otherwise it
     * records mCurrentKey, starts an ActionThread and disables the pressed button until
     * handleAction redraws the bar.
     */
    void onDiggOrBuryClick(String action) {
        if (mItem != null && mSummary != null) {
            String key = mItem.getId() + mItem.getTag();
            if (key.equals(mCurrentKey)) {
                // action running
                return;
            }
            int resIdForShow = -1;
            if (mSummary.mFlagDigg) {
                resIdForShow = R.string.ss_hint_digg;
            } else if (mSummary.mFlagBury) {
                resIdForShow = R.string.ss_hint_bury;
            }
            // Resource ids are positive, so -1 here means no earlier vote.
            if (resIdForShow > 0) {
                // already do digg or bury
                updateDiggAndBury();
                showToast(resIdForShow);
            } else {
                mCurrentKey = key;
                ActionThread t = new ActionThread(mContext, mHandler, action, mItem, key);
                t.start();

                // unable click
                if ("digg".equals(action)) {
                    mDigg.setEnabled(false);
                    AsyncMobClickTask.onEvent(mContext, "xiangping", "digg");
                } else if ("bury".equals(action)) {
                    mBury.setEnabled(false);
                    AsyncMobClickTask.onEvent(mContext, "xiangping", "bury");
                }
            }
        }
    }

    /**
     * Turns an ActionThread result into UI state. On failure, the error code picks the toast
     * message; on success, the server's answer sets the vote flags and counts in mSummary. A
     * result for an item that is no longer bound only releases mCurrentKey.
     */
    void handleAction(boolean success, ActionData data) {
        if (data == null) {
            return;
        }

        int resId = R.string.ss_error_network_error;
        if (!success) {
            switch (data.mError) {
                case SpipeData.OP_ERROR_NO_CONNECTION:
                    resId = R.string.ss_error_no_connections;
                    break;
                case SpipeData.OP_ERROR_NETWORK_TIMEOUT:
                    resId = R.string.ss_error_network_timeout;
                    break;
                default:
                    resId = R.string.ss_error_network_error;
                    break;
            }
        }

        // The request is over even when its item is no longer bound.
        if (data.mKey != null && data.mKey.equals(mCurrentKey)) {
            mCurrentKey = null;
        }
        if (mItem != null && mSummary != null) {
            String key = mItem.getId() + mItem.getTag();
            // Drops results for an item that is no longer bound.
            if (key == null || !key.equals(data.mKey)) {
                // not the item
                return;
            }

            // A failed vote redraws the bar, which re-enables the button; favorite results also
            // come through here but get no toast or redraw.
            if (data.mAction != null) {
                mCurrentKey = null;
                // update digg and bury
                if (!success) {
                    // status recover
                    if (!data.mAction.equals("favorite")) {
                        showToast(resId);
                        updateDiggAndBury();
                    }
                } else if (data.mAction.equals("digg")) {
                    // update digg and bury count
                    if (data.mSuccess) {
                        mSummary.mFlagDigg = true;
                        mSummary.mFlagBury = false;
                        // A server count of zero or less is replaced by the local count plus one;
                        // for example, 7 becomes 8.
                        if (data.mNewCount <= 0) {
                            data.mNewCount = mSummary.mDiggCount + 1;
                        }
                    } else {
                        // show server response string
                        // if bury, then toast and update ui on bury
                        // if digg, then just toast on digg
                        int resIdForShow = R.string.ss_dup_digg_or_bury;
                        // An unsuccessful vote reports an existing one: an existing bury moves the
                        // selection to bury, anything else keeps or sets digg, and the toast names
                        // the existing vote or falls back to the generic duplicate message.
                        if ("bury".equals(data.mExistAction)) {
                            mSummary.mFlagDigg = false;
                            mSummary.mFlagBury = true;
                            resIdForShow = R.string.ss_hint_bury;
                        } else {
                            mSummary.mFlagDigg = true;
                            mSummary.mFlagBury = false;
                            if ("digg".equals(data.mExistAction)) {
                                resIdForShow = R.string.ss_hint_digg;
                            }
                        }
                        showToast(resIdForShow);
                    }
                    if (data.mNewCount > 0) {
                        mSummary.mDiggCount = data.mNewCount;
                    }
                    updateDiggAndBury();
                } else if (data.mAction.equals("bury")) {
                    mCurrentKey = null;
                    if (data.mSuccess) {
                        mSummary.mFlagDigg = false;
                        mSummary.mFlagBury = true;
                        // Same fallback for bury: a local count of 3 with no usable server count
                        // becomes 4.
                        if (data.mNewCount <= 0) {
                            data.mNewCount = mSummary.mBuryCount + 1;
                        }
                    } else {
                        // show server response string
                        // if digg, then toast and update ui on digg
                        // if bury, then just toast on bury
                        int resIdForShow = R.string.ss_dup_digg_or_bury;
                        // Mirrors the digg case: an existing digg is selected, otherwise bury
                        // stays selected.
                        if ("digg".equals(data.mExistAction)) {
                            mSummary.mFlagDigg = true;
                            mSummary.mFlagBury = false;
                            resIdForShow = R.string.ss_hint_digg;
                        } else {
                            mSummary.mFlagDigg = false;
                            mSummary.mFlagBury = true;
                            if ("bury".equals(data.mExistAction)) {
                                resIdForShow = R.string.ss_hint_bury;
                            }
                        }
                        showToast(resIdForShow);
                    }
                    if (data.mNewCount > 0) {
                        mSummary.mBuryCount = data.mNewCount;
                    }
                    updateDiggAndBury();
                }
            }
        }
    }

    /**
     * Declares reading and setting an item's favor state; setFavor reports its outcome as a
     * boolean.
     */
    public interface CommentContext {

        boolean isFavored();

        boolean setFavor(boolean favor);
    }
}
