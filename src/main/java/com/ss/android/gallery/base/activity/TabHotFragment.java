/*
 * Hot tab: a flow list showing either weekly or monthly hot pictures, picked from a popup under
 * the title. Views are looked up in onCreateView, while click handlers and the inflater are set up
 * in onActivityCreated, so showPopupMenu cannot run before that. changeHotType caches the current
 * list in app data under the old hot type, then restores the list cached for the new type or
 * queries it when the cache is empty. This keeps one list per hot type across switches. The title
 * bar also offers feedback and background download buttons.
 */
package com.ss.android.gallery.base.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ss.android.gallery.base.Constants;
import com.ss.android.gallery.base.R;
import com.ss.android.gallery.base.data.PictureRef;
import com.ss.android.newmedia.feedback.FeedbackActivity;

import java.util.ArrayList;

public class TabHotFragment extends FlowFragment {
    protected View mFeedbackView;
    protected View mDownloadView;
    
    LayoutInflater mInflater;
    
    View mTitleLayout;
    TextView mTitleView;
    
    /**
     * Built on the first showPopupMenu call and reused afterwards; null until then.
     */
    PopupWindow mPopup;
    
    @Override
    protected int getLayoutResource() {
        return R.layout.tab_hot_fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        View titlebar = view.findViewById(R.id.title_bar);
        mTitleLayout = titlebar.findViewById(R.id.title_layout);
        mTitleView = (TextView) titlebar.findViewById(R.id.title);
        
        mFeedbackView = titlebar.findViewById(R.id.feedback);
        mDownloadView = titlebar.findViewById(R.id.download);
        EVENT_ID = "hot_tab";
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Created here from mContext because showPopupMenu needs it to inflate the popup layout.
        mInflater = LayoutInflater.from(mContext);
        
        updateTitle();
        
        // The selected state marks the title while the popup is open; it starts cleared and is
        // cleared again on dismiss.
        mTitleLayout.setSelected(false);
        
        mTitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu();
            }
        });
        
        mFeedbackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFeedbackClick();
            }
        });
        
        mDownloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDownloadClick();
            }
        });
        
    }
    
    void onFeedbackClick() {
        if (mContext != null) {
            Intent i = new Intent(mContext, FeedbackActivity.class);
            i.putExtra("key_appkey", mAppData.getAppContext().getFeedbackAppKey());
            mContext.startActivity(i);
            onEvent("feedback_button");
        }
    }
    
    void onDownloadClick() {
        startDownloadInBackground(mAppData.getDownloadNumber());
    }
    
    @Override
    protected String getTitle() {
        // Any hot type other than HOT_WEEK shows the monthly title.
        return mHotType == Constants.HOT_WEEK ? getString(R.string.title_hot_week) : getString(R.string.title_hot_month);
    }
    
    void updateTitle() {
        // Skipped when the fragment's view is not valid or the title view was never found.
        if (isViewValid() && mTitleView != null) {
            mTitleView.setText(getTitle());
        }
    }
    
    void showPopupMenu() {
        mTitleLayout.setSelected(true);

        if (mPopup == null) {
            mPopup = new PopupWindow(mContext);
            mPopup.setAnimationStyle(0);
            View popView = mInflater.inflate(R.layout.hot_popup_menu, null);
            mPopup.setContentView(popView);
            // PopupWindow needs a background for outside touches and the back key to dismiss it on
            // older Android versions; an empty BitmapDrawable serves.
            mPopup.setBackgroundDrawable(new BitmapDrawable());

            View hot_week = popView.findViewById(R.id.hot_week);
            View hot_month = popView.findViewById(R.id.hot_month);

            hot_week.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    changeHotType(Constants.HOT_WEEK);
                    onEvent("weekly_hot");
                }
            });
            hot_month.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    changeHotType(Constants.HOT_MONTH);
                    onEvent("monthly_hot");
                }
            });
            mPopup.setFocusable(true);
            mPopup.setTouchable(true);
            mPopup.setOutsideTouchable(true);
            mPopup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    mTitleLayout.setSelected(false);
                }
            });
        }
        // Shown below the title on every call, while the popup itself is built only once.
        mPopup.showAsDropDown(mTitleLayout);
    }
    
    void changeHotType(int hot_type) {
        if (mPopup != null) {
            // Both menu choices dismiss the popup, even when the chosen type is already active.
            mPopup.dismiss();
        }
        // Choosing the type already shown does nothing more and keeps the loaded list.
        if (hot_type != mHotType) {
            ArrayList<PictureRef> list = new ArrayList<PictureRef>();
            if(mData.size() >  0 ){
                list.addAll(mData);
            }
            // The old list is stored as a fresh copy under the old hot type before mHotType
            // changes, so switching back can restore it.
            mAppData.setListData(mTag, mListType, mHotType, list);
            mHotType = hot_type;
            updateTitle();
            // Bumps mQueryId, clears the loading and pull-refresh flags and hides the progress
            // bar, so the new type starts with no load marked in progress.
            mQueryId++;
            mIsLoading = false;
            mIsPullingToRefresh = false;
            mProgressBar.setVisibility(View.GONE);
            mHasMore = true;
            // restore the cached list for the new hot type
            mData = mAppData.getListData(mTag, mListType, mHotType);
            if (mData == null) {
                mData = new ArrayList<PictureRef>();
            }
            // Paging continues after the cached items: a cache of n items sets the offset to n.
            mOffset = mData.size();
            onRefreshDataReceivedHook();
            onPullRefreshComplete();
            doHideNotify();
            // An empty cache starts a fresh query marked as just initialized; otherwise the cached
            // list is shown directly.
            if (mData.size() == 0) {
                mJustInited = true;
                queryData();
            } else {
                refresh(mData);
            }
            // A cache shorter than QUERY_COUNT_FOR_HOT clears mHasMore, treating it as the last
            // page; an empty cache leaves mHasMore true for the query just started.
            if (mData.size() > 0 && mData.size() < Constants.QUERY_COUNT_FOR_HOT) {
                mHasMore = false;
            }
        }
    }
}
