/*
 * Recent tab: a flow list whose title bar adds a recommend button with a new-items badge, a
 * download button, and tap-to-scroll-to-top. It stays registered with app data as a recommend
 * listener while its view exists, so onRecommendStatusChanged updates the badge whenever listeners
 * are notified. The recommend button shows only when the host activity implements
 * ShowRecommendListener. Clicking it clears the new flag before asking the host to show
 * recommendations.
 */
package com.ss.android.gallery.base.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ss.android.common.lib.AsyncMobClickTask;
import com.ss.android.gallery.base.R;
import com.ss.android.newmedia.recommend.OnRecommendChangeListener;
import com.ss.android.newmedia.recommend.ShowRecommendListener;

public class TabRecentFragment extends FlowFragment implements OnRecommendChangeListener {
    protected View mRecommendView;
    protected View mDownloadView;
    protected View mRecommendNew;
    protected TextView mTitleTextView;
    /**
     * Set once the host is found to be a ShowRecommendListener; it gates both the button and the
     * badge.
     */
    protected boolean mCanShowRecommend = false;
    
    @Override
    protected int getLayoutResource() {
        return R.layout.tab_recent_fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        View titlebar = view.findViewById(R.id.title_bar);
        mTitleTextView = (TextView) titlebar.findViewById(R.id.title);
        mRecommendView = titlebar.findViewById(R.id.recommend);
        mDownloadView = titlebar.findViewById(R.id.download);
        mRecommendNew = titlebar.findViewById(R.id.recommend_new);
        mRecommendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRecommendClick();
            }
        });
        
        mDownloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDownloadClick();
            }
        });
        
        // Taps on the bar itself scroll to the top, while its buttons keep their own click
        // handlers.
        titlebar.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                scrollToTop();
            }
        });
        // Paired with the removal in onDestroyView, so notifications reach this fragment only
        // while its views exist.
        mAppData.addRecommendListener(this);
        EVENT_ID = "new_tab";
        return view;
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mAppData.removeRecommendListener(this);
    }
    
    @Override
    protected void doOnActivityCreated() {
        super.doOnActivityCreated();
        if (mContext instanceof ShowRecommendListener) {
            mCanShowRecommend = true;
        }
        if (mCanShowRecommend) {
            mRecommendView.setVisibility(View.VISIBLE);
        } else {
            mRecommendView.setVisibility(View.GONE);
        }
        // The badge starts from the flag already stored, which may have been set before this view
        // existed.
        onRecommendStatusChanged(mAppData.hasNewRecommend());
        mAppData.tweakTabTitle(mTitleTextView, mTag);
    }
    
    void onRecommendClick() {
        if (mContext instanceof ShowRecommendListener) {
            // The flag is cleared before notifying, so registered listeners, this fragment
            // included, see it as false.
            mAppData.setHasNewRecommend(false);
            mAppData.notifyRecommendChangeListeners();
            ((ShowRecommendListener) mContext).showRecommend();
            AsyncMobClickTask.onEvent(mContext, "recommend", "enter");
        }
    }
    
    void onDownloadClick() {
        startDownloadInBackground(mAppData.getDownloadNumber());
    }
    
    @Override
    public void onRecommendStatusChanged(boolean status) {
        // Ignored when the view is not valid; the badge shows only when recommendations are
        // allowed and the status is true.
        if (isViewValid()) {
            if (mCanShowRecommend && status) {
                mRecommendNew.setVisibility(View.VISIBLE);
            } else {
                mRecommendNew.setVisibility(View.GONE);
            }
        }
    }
    
}
