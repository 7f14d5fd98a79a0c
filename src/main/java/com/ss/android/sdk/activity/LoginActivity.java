/*
 * Login screen offering one button per platform from SpipeHelper, laid out four to a table row,
 * above a ViewPager of explanatory images with a dot indicator. The activity registers as an
 * account listener in onCreate and unregisters in onDestroy. Auth results passed to
 * onActivityResult go to SpipeData and show a progress bar. onAccountRefresh hides that bar and,
 * once the session is valid, finishes with RESULT_OK.
 */
package com.ss.android.sdk.activity;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ss.android.common.app.AbsActivity;
import com.ss.android.common.lib.AsyncMobClickTask;
import com.ss.android.common.ui.view.DotIndicator;
import com.ss.android.newmedia.R;
import com.ss.android.sdk.SpipeCore;
import com.ss.android.sdk.SpipeHelper;
import com.ss.android.sdk.app.SpipeData;
import com.ss.android.sdk.data.PlatformItem;

import java.util.LinkedList;

public class LoginActivity extends AbsActivity implements SpipeHelper.SpipeHelperContext {

    private DotIndicator mIndicator;
    private ViewPager mPager;

    private Drawable[] mSources;
    protected SpipeData mSpipe;
    protected SpipeHelper mSpipeHelper;
    boolean[] mLoadingFlags;
    protected PlatformItem[] mPlatforms;
    LinearLayout mPlatformContainer;
    private ProgressBar mProgressBar;
    LayoutInflater mInflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ss_login_activity);

        mInflater = LayoutInflater.from(this);

        View back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView tv = (TextView)findViewById(R.id.title);
        tv.setText(R.string.ss_login_title);

        LayoutInflater inflater = LayoutInflater.from(this);

        // setApplyFilter(false) and init() are called before getSpipe and getPlatforms read the
        // helper's state.
        mSpipeHelper = new SpipeHelper(this, this, inflater);
        mSpipeHelper.setApplyFilter(false);
        mSpipeHelper.init();

        mSpipe = mSpipeHelper.getSpipe();
        // Registering here lets onAccountRefresh close the screen once login completes; onDestroy
        // removes this listener.
        mSpipe.addAccountListener(this);
        mPlatforms = mSpipeHelper.getPlatforms();
        mLoadingFlags = new boolean[mPlatforms.length];
        int i;
        for (i = 0; i < mLoadingFlags.length; i++) {
            mLoadingFlags[i] = false;
        }

        TableLayout tableLayout = (TableLayout)findViewById(R.id.share_buttons);
        tableLayout.setStretchAllColumns(true);

        TableRow tableRow = new TableRow(this);
        for (i = 0; i < mPlatforms.length; i++) {
            // A row is flushed each time four buttons are in it. With 6 platforms, buttons 0-3
            // fill the first row, which is added at i == 4, and buttons 4-5 go into a second row.
            if (i % 4 == 0 && i > 0) {
                tableLayout.addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
                tableRow = new TableRow(this);
            }
            View view = mSpipeHelper.getPlatformItemView(i, mPlatforms[i], tableRow);
            TableRow.LayoutParams p = new TableRow.LayoutParams();
            int margin = getResources().getDimensionPixelOffset(R.dimen.ss_platform_margin);
            p.setMargins(margin, 0, margin, 0);
            view.setLayoutParams(p);
            tableRow.addView(view);
        }
        // Adds the last, partly filled row, but not an empty one when the count is a multiple of
        // four or zero.
        if (tableRow.getChildCount() > 0) {
            tableLayout.addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
        }

        mProgressBar = (ProgressBar)findViewById(R.id.progress_bar);

        TypedArray whyPictures = getResources().obtainTypedArray(R.array.why_pictures);
        mSources = new Drawable[whyPictures.length()];
        for(i=0; i<whyPictures.length(); i++) {
            mSources[i] = whyPictures.getDrawable(i);
        }
        // TypedArray is recycled once the drawables are copied out, as the framework requires.
        whyPictures.recycle();

        mIndicator = (DotIndicator)findViewById(R.id.pager_bottom_shower);
        mPager = (ViewPager)findViewById(R.id.why_pager);
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mIndicator.refresh(mSources.length, position);
            }
        });
        ImageAdapter adapter = new ImageAdapter();
        mPager.setAdapter(adapter);
        // Draws the dots for page 0 before any page change has fired the listener.
        mIndicator.refresh(mSources.length, 0);

        AsyncMobClickTask.onEvent(this, "xiangping", "auth_enter");
    }

    @Override
    public void onAccountRefresh(boolean success, int errorCode) {
        // Skips the refresh when mStatusActive is false.
        if(!mStatusActive)
             return;
        mSpipeHelper.refreshStates();
        // The progress bar is hidden whether or not the refresh succeeded; only a valid session
        // ends the screen.
        mProgressBar.setVisibility(View.GONE);
        if(mSpipe.isSessionValid()) {
            // CommentActivity reopens its dialog on session validity rather than on this result
            // code.
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public int getPlatformItemView() {
        return R.layout.ss_platform_item3;
    }

    @Override
    public void onItemSelectedChange() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mSpipe != null)
            mSpipe.removeAccountListerner(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SpipeCore.REQ_CODE_AUTH) {
            if (mSpipe.onAuthActivityResult(this, resultCode, data)) {
                // The bar is shown only when SpipeData reports it took the result, and
                // onAccountRefresh hides it again.
                mProgressBar.setVisibility(View.VISIBLE);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Pager adapter that keeps views removed by destroyItem and reuses them in instantiateItem, so
     * paging does not inflate a new layout for every page.
     */
    private class ImageAdapter extends PagerAdapter {
        private LinkedList<View> mScrapViews = new LinkedList<View>();
        @Override
        public int getCount() {
            return mSources.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity comparison
            // matches a view to its page.
            if (view == object) { return true; }
            else { return false; }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View convertView = null;
            if (mScrapViews.size() > 0) {
                convertView = mScrapViews.removeFirst();
            }
            View view = getView(position, convertView, container);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object != null) {
                View view = (View) object;
                container.removeView(view);
                mScrapViews.addFirst(view);
            }
        }

        /**
         * A reused view keeps its old image, so the drawable for this position is always set
         * again.
         */
        private View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.why_page_item, parent, false);
            }

            ImageView imageView = (ImageView)convertView.findViewById(R.id.why_image);
            imageView.setImageDrawable(mSources[position]);

            return convertView;
        }
    }
}
