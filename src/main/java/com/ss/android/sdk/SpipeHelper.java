/*
 * Keeps inflated platform item views in step with the platforms from SpipeData: each view is
 * tagged with its index into mPlatforms and shows a colored icon with a check when the platform is
 * logged in and selected, or a grayed icon when logged out. A click on a logged-in platform
 * toggles its selection, while a click on any other starts AuthActivity to log in, and that result
 * goes back to SpipeData through onActivityResult. init must succeed before views are built or
 * clicked, since it fills mPlatforms and mAppId.
 */
package com.ss.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ss.android.common.lib.AsyncMobClickTask;
import com.ss.android.common.util.Logger;
import com.ss.android.newmedia.R;
import com.ss.android.sdk.activity.AuthActivity;
import com.ss.android.sdk.app.OnAccountRefreshListener;
import com.ss.android.sdk.app.SpipeData;
import com.ss.android.sdk.data.PlatformItem;

import java.util.ArrayList;

public class SpipeHelper {

    /**
     * Context callback
     */
    public static interface SpipeHelperContext extends OnAccountRefreshListener {

        public abstract void onItemSelectedChange();

        public abstract int getPlatformItemView();
    }

    public String mAppId;

    protected Context mContext;
    protected SpipeHelperContext mHelperContext;
    LayoutInflater mInflater;

    protected SpipeData mSpipe;
    protected String mSpipeScheme;
    protected ArrayList<View> mItemViews = new ArrayList<View>();

    public SpipeHelper(Context ctx, SpipeHelperContext listener, LayoutInflater inflater) {
        mContext = ctx;
        mHelperContext = listener;
        mInflater = inflater;
        // One gray filter is built here and shared by every logged-out icon; a saturation of 0.1
        // keeps a tenth of the color.
        final ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0.1f);
        mGrayFilter = new ColorMatrixColorFilter(matrix);
    }

    public void setApplyFilter(boolean applyFilter) {
        this.mApplyFilter = applyFilter;
    }

    /**
     * Returns false and leaves mSpipeScheme unset when no app id has been set; mPlatforms is
     * filled either way.
     */
    public boolean init() {
        mSpipe = SpipeData.instance();
        mPlatforms = mSpipe.getPlatforms();
        mAppId = SpipeCore.getAppId();
        if (mAppId == null || mAppId.length() == 0) {
            Logger.e("snssdk", "appId not set");
            return false;
        }
        // With an app id of "123" the scheme becomes "snssdk123".
        mSpipeScheme = "snssdk" + mAppId;
        return true;
    }

    public SpipeData getSpipe() {
        return mSpipe;
    }

    public PlatformItem[] getPlatforms() {
        return mPlatforms;
    }

    /**
     * Rebind all platform item views to their current login and selection
     * state, then notify the helper context.
     */
    public void refreshStates() {
        for (View itemView : mItemViews) {
            Object tag = itemView.getTag();
            if (tag == null || !(tag instanceof Integer)) continue;
            final int i = (Integer)tag;
            // Views without an Integer tag are skipped, but an index outside mPlatforms returns at
            // once, so later views are not rebound and the helper context is not notified.
            if (i < 0 || i >= mPlatforms.length) return;
            // Selection only turns on in this loop, never off: a platform is selected once it is
            // logged in and is the one whose login handlePlatformItemClick last started.
            final PlatformItem item = mPlatforms[i];
            // Reflect the user selection
            if (item.mLogin && item.mName.equals(mLastPlatform)) item.mSelected = true;
            bindPlatformItemView(itemView, item);
        }
        mHelperContext.onItemSelectedChange();
    }

    /**
     * Build a platform item view
     * 
     * @param i
     * @param item
     * @param container
     * @return
     */
    public View getPlatformItemView(int i, PlatformItem item, ViewGroup container) {
        // The Integer tag set below is the index that refreshStates and handlePlatformItemClick
        // read back, and mItemViews keeps each built view so refreshStates can rebind it.
        View itemView = mInflater.inflate(mHelperContext.getPlatformItemView(), container, false);
        // Set click handler and bind it to icon view
        itemView.setOnClickListener(mPlatformItemClickerListener);
        itemView.setTag(Integer.valueOf(i));
        bindPlatformItemView(itemView, item);
        mItemViews.add(itemView);
        return itemView;
    }

    /**
     * Refresh the view data.
     * <p>
     * <li>{@link #getPlatformItemView(int, PlatformItem, ViewGroup)}</li>
     * <li>{@link #refreshStates()}</li>
     * <p>
     * Sub-class can override this method for the view type, instead of overriding
     * {@link #getPlatformItemView(int, PlatformItem, ViewGroup)}, which works in most cases
     * 
     * @param itemView
     * @param item
     */
    public void bindPlatformItemView(View itemView, PlatformItem item) {
        // The layout must hold ss_icon and ss_indicator, which are used without null checks; the
        // name view may be absent.
        ImageView icon = (ImageView)itemView.findViewById(R.id.ss_icon);
        ImageView indicator = (ImageView)itemView.findViewById(R.id.ss_indicator);
        TextView name = (TextView)itemView.findViewById(R.id.name);
        if (name != null) name.setText(item.mVerbose);
        if (item.mLogin) {
            icon.setImageResource(item.mResource);
            if (item.mSelected) {
                indicator.setVisibility(View.VISIBLE);
                indicator.setImageResource(R.drawable.ss_check_on);
            } else
                indicator.setVisibility(View.INVISIBLE);
        } else {
            // mutate gives this drawable its own state, so the gray filter does not reach other
            // drawables loaded from the same resource.
            Drawable d = mContext.getResources().getDrawable(item.mResource);
            if (mApplyFilter) d.mutate().setColorFilter(mGrayFilter);
            icon.setImageDrawable(d);
            indicator.setVisibility(View.INVISIBLE);
        }
    }

    // The last used platform
    protected String mLastPlatform;
    // Name of input keys
    static final String KEY_PLATFORM = "platform";
    static final String KEY_CALLBACK_URL = "callback";
    // The platforms array
    protected PlatformItem[] mPlatforms;

    /**
     * Gray icons
     */
    ColorMatrixColorFilter mGrayFilter;

    /**
     * Click listener on the item view
     */
    View.OnClickListener mPlatformItemClickerListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            handlePlatformItemClick(v);
        }
    };

    /**
     * Defaults to true, so logged-out icons are grayed unless setApplyFilter(false) is called.
     */
    boolean mApplyFilter = true;

    /**
     * Callback for the click-on listener
     */
    public void handlePlatformItemClick(View icon) {
        Object tag = icon.getTag();
        if (tag == null || !(tag instanceof Integer)) return;
        final int i = (Integer)tag;
        if (i < 0 || i >= mPlatforms.length) return;
        PlatformItem item = mPlatforms[i];
        // For a logged-in platform only the selection flips and is redrawn in place.
        if (item.mLogin) {
            item.mSelected = !item.mSelected;
            bindPlatformItemView(icon, item);
            mHelperContext.onItemSelectedChange();
        } else {
            // 统计第三方登陆的点击量
            AsyncMobClickTask.onEvent(mContext, "xiangping", "auth_" + item.mName);
            // Kept so that refreshStates can select this platform once the login succeeds.
            mLastPlatform = item.mName;
            // mContext must be an Activity, since the login result is requested from it under
            // REQ_CODE_AUTH.
            Intent intent = new Intent(mContext, AuthActivity.class);
            String url = SpipeData.getLoginUrl(mAppId, item.mName, mSpipe.getSession());
            intent.setData(Uri.parse(url));
            ((Activity)mContext).startActivityForResult(intent, SpipeCore.REQ_CODE_AUTH);
        }
    }

    /**
     * Views are not rebound here; refreshStates does that.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SpipeCore.REQ_CODE_AUTH)
            mSpipe.onAuthActivityResult(mContext, resultCode, data);
    }
}
