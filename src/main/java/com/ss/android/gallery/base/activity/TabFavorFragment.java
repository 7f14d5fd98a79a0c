/*
 * Favorites tab that adds a sync button to the title bar. With a valid user session the button
 * syncs the favorite list at once; without one it opens login first, and syncs when login returns
 * with a valid session.
 */
package com.ss.android.gallery.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ss.android.gallery.base.R;
import com.ss.android.sdk.activity.LoginActivity;
import com.ss.android.sdk.app.SpipeData;

public class TabFavorFragment extends FavoriteFragment {
    protected View mSyncView;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        View titlebar = view.findViewById(R.id.title_bar);
        mSyncView = titlebar.findViewById(R.id.sync_favor);
        mSyncView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSyncFavor();
            }
        });
        EVENT_ID = "favorite_tab";
        return view;
    }
    
    public void handleSyncFavor() {
        if (SpipeData.instance().isSessionValid()) {
            startSyncFavorList();
        } else {
            Intent intent = new Intent(mContext, LoginActivity.class);
            // Request code 11 links this login launch to the check in onActivityResult.
            startActivityForResult(intent, 11);
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The session is checked again instead of the result code, so sync runs only if login
        // actually produced a valid session; other request codes go to the parent.
        if (requestCode == 11) {
            if (SpipeData.instance().isSessionValid()) {
                startSyncFavorList();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    @Override
    protected int getLayoutResource() {
        return R.layout.tab_favor_fragment;
    }
}
