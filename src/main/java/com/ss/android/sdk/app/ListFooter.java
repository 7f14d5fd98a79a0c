/*
 * Switches a comment list footer between states: hidden, loading, an error or plain message, a
 * more button, and the sofa view shown for an empty list. Each show method resets the visibility
 * of the parts it uses, so the states can be entered in any order. hide only hides the outer view,
 * and the next show call makes it visible again. Subclasses supply loadMore, which both the retry
 * and more buttons call.
 */
package com.ss.android.sdk.app;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ss.android.newmedia.R;

public abstract class ListFooter {
    private TextView mText;
    private Button mRetry;
    private View mView;
    private View mLoadingView;
    private View mAltView;
    private View mMoreView;
    private View mSofaView;
    private View mTopDivider;
    private View mBottomDivider;

    /**
     * Looks up every part once; the view must contain each id, since the two click listeners are
     * attached right away.
     */
    public ListFooter(View view) {
        mView = view;
        mLoadingView = mView.findViewById(R.id.ss_loading);
        mText = (TextView) mView.findViewById(R.id.ss_text);
        mRetry = (Button) mView.findViewById(R.id.ss_retry);
        mRetry.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // simply reload
                loadMore();
            }
        });
        mAltView = mView.findViewById(R.id.ss_alt_view);
        mMoreView = mView.findViewById(R.id.ss_more);
        mMoreView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadMore();
            }
        });
        mSofaView = mView.findViewById(R.id.ss_sofa);
        mTopDivider = mView.findViewById(R.id.ss_footer_top_divider);
        mBottomDivider = mView.findViewById(R.id.ss_footer_bottom_divider);
    }

    /**
     * Inner parts keep their last state; any show method makes the footer visible again.
     */
    public void hide() {
        mView.setVisibility(View.GONE);
    }

    public void showLoading() {
        mView.setVisibility(View.VISIBLE);
        mMoreView.setVisibility(View.GONE);
        mAltView.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.VISIBLE);
        mRetry.setVisibility(View.GONE);
        mText.setText(R.string.ss_loading);
        mSofaView.setVisibility(View.GONE);
        mTopDivider.setVisibility(View.VISIBLE);
        mBottomDivider.setVisibility(View.VISIBLE);
    }

    /**
     * Called when retry or more is tapped; the subclass decides what reloading means.
     */
    protected abstract void loadMore();

    public void showNoConnection() {
        showError(R.string.ss_error_no_connections);
    }

    public void showNetworkError() {
        showError(R.string.ss_error_network_error);
    }

    public void showNetworkTimeout() {
        showError(R.string.ss_error_network_timeout);
    }

    public void showError() {
        showError(R.string.ss_error_unknown);
    }

    /**
     * Error state: the message text with a retry button and no spinner.
     */
    public void showError(int resId) {
        mText.setText(resId);
        mView.setVisibility(View.VISIBLE);
        mMoreView.setVisibility(View.GONE);
        mAltView.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.GONE);
        mRetry.setVisibility(View.VISIBLE);
        mSofaView.setVisibility(View.GONE);
        mTopDivider.setVisibility(View.VISIBLE);
        mBottomDivider.setVisibility(View.VISIBLE);
    }

    /**
     * More button only; the message area is hidden.
     */
    public void showMore() {
        mView.setVisibility(View.VISIBLE);
        mMoreView.setVisibility(View.VISIBLE);
        mAltView.setVisibility(View.GONE);
        mSofaView.setVisibility(View.GONE);
        mTopDivider.setVisibility(View.VISIBLE);
        mBottomDivider.setVisibility(View.VISIBLE);
    }

    /**
     * Same layout as the error state, but without the retry button.
     */
    public void showText(int resId) {
        mView.setVisibility(View.VISIBLE);
        mMoreView.setVisibility(View.GONE);
        mAltView.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.GONE);
        mRetry.setVisibility(View.GONE);
        mText.setText(resId);
        mSofaView.setVisibility(View.GONE);
        mTopDivider.setVisibility(View.VISIBLE);
        mBottomDivider.setVisibility(View.VISIBLE);
    }

    /**
     * Empty-list state: only the sofa view shows, and both dividers are hidden as well.
     */
    public void showSofa() {
        mView.setVisibility(View.VISIBLE);
        mMoreView.setVisibility(View.GONE);
        mAltView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
        mRetry.setVisibility(View.GONE);
        mSofaView.setVisibility(View.VISIBLE);
        mTopDivider.setVisibility(View.GONE);
        mBottomDivider.setVisibility(View.GONE);
    }
}
