/*
 * Pull-to-refresh over a ListView that this view creates and adds to itself.
 */
package com.ss.android.common.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView under a pull-to-refresh header.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setRefreshableView(new ListView(context));
    }

    public ListView getAdapterView() {
        return mRefreshableView;
    }

    @Override
    protected boolean isReadyForPull() {
        // Ready only when the first row is at the top and not partly scrolled off; an empty list
        // counts as ready.
        return mRefreshableView.getFirstVisiblePosition() == 0
                && (mRefreshableView.getChildCount() == 0 || mRefreshableView.getChildAt(0).getTop() >= 0);
    }
}
