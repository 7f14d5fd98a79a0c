/*
 * Shows the comments of the current SpipeItem in a list that can be sorted by popularity or by
 * time, loaded 20 at a time on a CommentsThread whose results return through mHandler. Sorting
 * keeps a cached list per order and swaps it into mList, the single list the adapter displays.
 * Tapping a comment opens a QuickAction popup to digg, bury or reply, which acts on the row
 * remembered in mActionIndex. Writing or replying needs a valid session; otherwise LoginActivity
 * is started and the dialog is reopened in onActivityResult with any pending "@name " prefix.
 */
package com.ss.android.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ss.android.common.lib.AsyncMobClickTask;
import com.ss.android.common.load.LoadingActivity;
import com.ss.android.common.quickaction.ActionItem;
import com.ss.android.common.quickaction.QuickAction;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.UIUtils;
import com.ss.android.newmedia.R;
import com.ss.android.sdk.CommentDialog;
import com.ss.android.sdk.SpipeCore;
import com.ss.android.sdk.SpipeItem;
import com.ss.android.sdk.app.CommentActionThread;
import com.ss.android.sdk.app.CommentAdapter2;
import com.ss.android.sdk.app.CommentsThread;
import com.ss.android.sdk.app.ListFooter;
import com.ss.android.sdk.app.SpipeData;
import com.ss.android.sdk.data.CommentItem;
import com.ss.android.sdk.data.CommentQueryObj;

import java.util.ArrayList;
import java.util.List;

public class CommentActivity extends LoadingActivity implements CommentDialog.PostCallback {

    protected static final int      ACTION_DIGG = 1;
    protected static final int      ACTION_BURY = 2;
    protected static final int      ACTION_REPLY = 3;

    /**
     * Request code for the login screen started before writing or replying; onActivityResult
     * matches on it to reopen the comment dialog.
     */
    protected static final int      REQ_LOGIN_COMMENT = 12;

    protected SpipeData      mSpipe;
    protected boolean               mIsHot;
    /**
     * Per-order caches: when the sort order flips, the outgoing order's rows are saved here and
     * the other order's rows are copied into mList.
     */
    protected List<CommentItem>     mListByHot;
    protected List<CommentItem>     mListByTime;
    protected List<CommentItem>     mList;
    protected CommentAdapter2       mAdapter;
    protected MyListFooter          mFooter;
    protected ListView mListView;
    protected TextView              mSortView;
    protected ProgressBar           mTopProgress;
    protected View                  mWriteComment;

    protected boolean               mLoading;
    protected boolean               mLastSuccess;
    /**
     * Total comment count reported by the server, or -1 before any load has reported one; it is
     * shared by both sort orders and gates the auto-load on scroll.
     */
    protected int                   mTotalNumber;
    protected ActionItem            mDiggAction;
    protected ActionItem            mBuryAction;
    /**
     * Index into mList of the row last tapped, set by handleItemClick and read by the digg, bury
     * and reply actions; -1 means none yet.
     */
    protected int                   mActionIndex = -1;
    protected SpipeItem             mItem;
    protected QuickAction           mQuickAction;
    protected CommentDialog         mCommentDialog;
    protected String                mPendingReply = null;

    /**
     * Created on the main thread, so messages posted by CommentsThread are handled on the UI
     * thread where the list and views may be touched.
     */
    protected final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            handleMsg(msg);
        }
    };

    protected void onEvent(String label) {
        AsyncMobClickTask.onEvent(this, "comment", label);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ss_comment_activity);

        // Without a current item there is nothing to load, so the activity closes instead of
        // building its views.
        mSpipe = SpipeData.instance();
        mItem = mSpipe.getSpipeItem();
        if (mItem == null) {
            finish();
        } else {
            init();
        }
    }

    protected void init() {
        mIsHot = true;
        mLoading = false;
        mLastSuccess = true;
        // -1 keeps the scroll listener from auto-loading until the first response reports a real
        // total.
        mTotalNumber = -1;

        mCommentDialog = new CommentDialog(this);
        mCommentDialog.setPostCallback(this);

        View title_bar = findViewById(R.id.title_bar);
        TextView title = (TextView)(title_bar.findViewById(R.id.title));
        title.setText(R.string.ss_title_comments);

        View back = title_bar.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEvent("back_button");
                onBackPressed();
            }
        });

        mSortView = (TextView)title_bar.findViewById(R.id.ss_comment_sort);
        updateSortView();
        mSortView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSortClick();
            }
        });

        mTopProgress = (ProgressBar)title_bar.findViewById(R.id.top_progress);
        mWriteComment = findViewById(R.id.ss_write_comment);
        mWriteComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleComment();
            }
        });

        mQuickAction = new QuickAction(this);
        mDiggAction = new ActionItem(ACTION_DIGG, getString(R.string.ss_action_digg), null);
        mBuryAction = new ActionItem(ACTION_BURY, getString(R.string.ss_action_bury), null);
        ActionItem replyAction = new ActionItem(ACTION_REPLY, getString(R.string.ss_action_reply), null);

        mQuickAction.addActionItem(mDiggAction);
        mQuickAction.addActionItem(mBuryAction);
        mQuickAction.addActionItem(replyAction);
        mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                if (actionId == ACTION_DIGG) {
                    diggOrBuryComment(true);
                } else if (actionId == ACTION_BURY) {
                    diggOrBuryComment(false);
                } else if (actionId == ACTION_REPLY) {
                    replyComment();
                }
            }
        });

        mList = new ArrayList<CommentItem>();
        mListByHot = new ArrayList<CommentItem>();
        mListByTime = new ArrayList<CommentItem>();

        mAdapter = new CommentAdapter2(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        mListView = (ListView)findViewById(R.id.ss_list);
        View footer = inflater.inflate(R.layout.ss_new_comment_footer, mListView, false);
        // The footer row is added as non-selectable and sits after the comment rows, so its list
        // position equals mList.size().
        mFooter = new MyListFooter(footer.findViewById(R.id.ss_footer_content));
        mListView.addFooterView(footer, null, false);
        mList = new ArrayList<CommentItem>();
        // The adapter holds mList itself, so later edits to mList followed by notifyDataSetChanged
        // are what refresh the screen.
        mAdapter.setList(mList);
        addLifeCycleMonitor(mAdapter);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // A failed load sets mLastSuccess to false and stops auto-loading on scroll until
                // a later load succeeds.
                if (mItem == null || mLoading || !mLastSuccess)
                    return;

                int last = firstVisibleItem + visibleItemCount;
                // totalItemCount counts the footer row. With 20 comments loaded, totalItemCount is
                // 21; a server total of 50 exceeds 22, so reaching the last row on Wi-Fi fetches
                // the next page.
                if (mTotalNumber > totalItemCount + 1 && totalItemCount > 1) {
                    if (last >= totalItemCount && NetworkUtils.isWifi(CommentActivity.this)) {
                        loadMoreComment();
                    }
                }
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleItemClick(view, position);
            }
        });
        mFooter.hide();

        // Starts the first page with offset 0 in hot order.
        loadMoreComment();
    }

    /**
     * The label names the order a tap would switch to, so hot order shows the "by time" label.
     */
    protected void updateSortView() {
        if (mIsHot) {
            mSortView.setText(R.string.ss_label_sort_by_time);
        } else {
            mSortView.setText(R.string.ss_label_sort_by_hot);
        }
        mSortView.setSelected(!mIsHot);
    }

    @Override
    public void onPostSuccess(CommentItem item) {
        if (isDestroyed() || mItem == null || item == null)
            return;

        mList.add(0, item);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_LOGIN_COMMENT) {
            if (mItem != null && mSpipe.isSessionValid() && !mCommentDialog.isShowing()) {
                mCommentDialog.show(mItem, mPendingReply);
                mPendingReply = null; 
            }
        } else if (requestCode == SpipeCore.REQ_CODE_AUTH) {
            mSpipe.onAuthActivityResult(this, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Ignored while a load is running, so a page fetched for one order is not appended to the
     * other order's list.
     */
    void handleSortClick() {
        if (mLoading) return;

        List<CommentItem> save;
        List<CommentItem> target;
        if (mIsHot) {
            save = mListByHot;
            target = mListByTime;
        } else {
            save = mListByTime;
            target = mListByHot;
        }
        mIsHot = !mIsHot;
        if (mIsHot) {
            onEvent("hot_order");
        } else {
            onEvent("time_order");
        }
        updateSortView();
        // The current rows are cached under the old order before mList is refilled from the other
        // order's cache. If the time cache is still empty, the list becomes empty and a first page
        // is fetched unless the total is known to be 0.
        save.clear();
        save.addAll(mList);
        mList.clear();
        mList.addAll(target);
        mAdapter.notifyDataSetChanged();
        mFooter.hide();
        if (mList.isEmpty()) {
            if (mTotalNumber == 0) {
                mFooter.showEmptyHint();
            } else {
                loadMoreComment();
            }
        } else if (mList.size() < mTotalNumber){
            mFooter.showMore();
        }
    }

    protected void handleComment() {
        mPendingReply = null;
        if (mItem == null) return;
        AsyncMobClickTask.onEvent(this, "xiangping", "write_comment");
        if (mSpipe.isSessionValid()) {
            mCommentDialog.show(mItem, null);
        } else {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivityForResult(intent, REQ_LOGIN_COMMENT);
        }
    }

    /**
     * Fetches the next page of 20 for the current order, starting at the current list size as
     * offset. A second call during a load does nothing, because mLoading is cleared only in
     * onCommentLoaded.
     */
    void loadMoreComment() {
        int n = mList.size();
        if (!mLoading) {
            mLoading = true;
            // The progress spinner replaces the sort button while loading, which also stops a sort
            // change during the request.
            mTopProgress.setVisibility(View.VISIBLE);
            mSortView.setVisibility(View.GONE);
            AsyncMobClickTask.onEvent(this, "xiangping", "more_comment");
            mFooter.showLoading();
            CommentQueryObj query = new CommentQueryObj(0, mItem.mTagId, mIsHot, n, 20);
            CommentsThread t = new CommentsThread(this, mHandler, query);
            t.start();
        }
    }

    void handleMsg(Message msg) {
        // Results arriving after the activity is destroyed are dropped rather than applied to
        // views.
        if (isDestroyed()) return;

        switch (msg.what) {
            case SpipeData.MSG_COMMENTS_OK:
                if (msg.obj instanceof CommentQueryObj)
                    onCommentLoaded(true, (CommentQueryObj)msg.obj);
                break;
            case SpipeData.MSG_COMMENTS_ERROR:
                if (msg.obj instanceof CommentQueryObj)
                    onCommentLoaded(false, (CommentQueryObj)msg.obj);
                break;
        }
    }

    /**
     * Resets the loading state, then shows an error footer by error kind or appends the page. With
     * 20 rows, a page of 20 makes n 40; a reported total of 55 is at least 40 and differs from the
     * old total, so mTotalNumber becomes 55, and since 55 > 40 the footer offers more.
     */
    void onCommentLoaded(boolean success, CommentQueryObj query) {
        if (mItem == null || query == null) return;

        mLoading = false;
        mLastSuccess = success;
        mTopProgress.setVisibility(View.GONE);
        mSortView.setVisibility(View.VISIBLE);
        mFooter.hide();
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
                    break;
            }
        } else {
            int n = mList.size();
            if (query.mData != null && !query.mData.isEmpty()) {
                mList.addAll(query.mData);
                mAdapter.notifyDataSetChanged();
                n = mList.size();
                if (query.mTotal >= n && query.mTotal != mTotalNumber) {
                    mTotalNumber = query.mTotal;
                }
                if (query.mTotal > n)
                    mFooter.showMore();
            } else {
                // An empty page with a larger remembered total lowers the total to the rows
                // actually held, so scrolling stops asking for more.
                if (mTotalNumber > n) {
                    mTotalNumber = n;
                }
            }
        }
    }

    /**
     * Allows one vote per comment: a comment already dugg or buried only gets a hint toast.
     */
    void diggOrBuryComment(boolean isDigg) {
        if (mList == null || mActionIndex < 0 || mActionIndex >= mList.size())
            return;

        if (isDigg) {
            onEvent("digg_menu");
        } else {
            onEvent("bury_menu");
        }

        CommentItem item = mList.get(mActionIndex);
        if (item.mUserDigg > 0) {
            UIUtils.displayToast(this, R.string.ss_hint_digg);
        } else if (item.mUserBury > 0) {
            UIUtils.displayToast(this, R.string.ss_hint_bury);
        } else {
            String action;
            int resId;
            if (isDigg) {
                action = "digg";
                resId = R.string.ss_comment_digg_ok;
                // Flag and count are updated locally before the request is started, so the next
                // popup shows the new count; the thread is given no handler.
                item.mUserDigg = 1;
                item.mDiggCount ++;
            } else {
                action = "bury";
                resId = R.string.ss_comment_bury_ok;
                item.mUserBury = 1;
                item.mBuryCount ++;
            }
            UIUtils.displayToast(this, resId);
            CommentActionThread t = new CommentActionThread(this, null, action, item);
            t.start();
        }
    }

    void replyComment() {
        mPendingReply = null;
        // mActionIndex is checked against the current mList because a sort change may have
        // replaced the rows since the tap.
        if (mItem == null || mList == null || mActionIndex < 0 || mActionIndex >= mList.size())
            return;

        onEvent("reply_menu");
        CommentItem ci = mList.get(mActionIndex);
        String reply = null;
        if (!StringUtils.isEmpty(ci.mUserName)) {
            // A comment without a user name gets a reply with no prefix.
            reply = "@" + ci.mUserName + " ";
        }
        AsyncMobClickTask.onEvent(this, "xiangping", "write_comment");
        if (mSpipe.isSessionValid()) {
            mCommentDialog.show(mItem, reply);
        } else {
            mPendingReply = reply;
            Intent intent = new Intent(this, LoginActivity.class);
            startActivityForResult(intent, REQ_LOGIN_COMMENT);
        }
    }

    /**
     * The footer row's position equals mList.size(), so the bounds check ignores taps on it.
     */
    void handleItemClick(View view, int position) {
        if (mList == null || position < 0 || position >= mList.size())
            return;

        onEvent("click_comment");
        mActionIndex = position;
        CommentItem item = mList.get(position);
        String diggfmt, buryfmt;
        // The "exist" titles mark a vote already cast; each title is a format string filled with
        // that comment's current digg or bury count.
        if (item.mUserDigg > 0) {
            diggfmt = getString(R.string.ss_action_digg_exist);
            buryfmt = getString(R.string.ss_action_bury);
        } else if (item.mUserBury > 0) {
            diggfmt = getString(R.string.ss_action_digg);
            buryfmt = getString(R.string.ss_action_bury_exist);
        } else {
            diggfmt = getString(R.string.ss_action_digg);
            buryfmt = getString(R.string.ss_action_bury);
        }
        mDiggAction.setTitle(String.format(diggfmt, item.mDiggCount));
        mBuryAction.setTitle(String.format(buryfmt, item.mBuryCount));
        // update() is called after the titles change and before show(), so the popup displays the
        // new titles.
        mQuickAction.update();
        mQuickAction.show(view);
    }

    /**
     * Footer whose "load more" action fetches the next comment page.
     */
    private class MyListFooter extends ListFooter {

        public MyListFooter(View view) {
            super(view);
        }

        @Override
        protected void loadMore() {
            loadMoreComment();
        }

        public void showEmptyHint() { // no empty hint is shown
        }

    }

}
