/*
 * Pull-to-refresh over a ScrollView given later through setScrollView; until that call there is no
 * child to pull.
 */
package com.ss.android.common.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A pull-to-refresh header over the ScrollView given to setScrollView().
 */
public class PullableScrollView extends PullToRefreshBase<ScrollView> {

    public PullableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollView(ScrollView scrollView) {
        setRefreshableView(scrollView);
    }

    @Override
    protected boolean isReadyForPull() {
        // Ready only when the content is scrolled to its very top.
        return mRefreshableView.getScrollY() == 0;
    }
}
