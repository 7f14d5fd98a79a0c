/*
 * Builds and shows the overflow popup menu of a gallery screen and routes each item to its action.
 * showPopupMenu inflates the layout and attaches one listener per item. It hides the download and
 * sync-favorite rows, with their separators, when the GalleryPopupMenuContext says so. Each
 * listener first dismisses and forgets the open popup, then either calls back into the context for
 * download and sync or starts an activity for sharing, settings, feedback or favorites. Several
 * items also log a usage event through MobClickCombiner.
 */
package com.ss.android.gallery.base;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.ss.android.common.lib.MobClickCombiner;
import com.ss.android.gallery.base.activity.FavoriteActivity;
import com.ss.android.newmedia.feedback.FeedbackActivity;

/**
 * 图集界面的popup按钮帮助类
 */

public class GalleryPopupMenuHelper {

    /**
     * Set by showPopupMenu and cleared by whichever listener fires first, so a popup is never
     * dismissed twice.
     */
    PopupWindow mPopup;
    Context mContext;
    GalleryPopupMenuContext mMenuContext;

    public GalleryPopupMenuHelper(
            Context context,
            GalleryPopupMenuContext menuContext) {
        mContext = context;
        mMenuContext = menuContext;
    }

    /**
     * The listeners are fields created with the helper and read mPopup only when clicked, so they
     * act on whichever popup is open at that time.
     */
    View.OnClickListener mDownloadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MobClickCombiner.onEvent(mContext, "more", "download_in_background");
            if (mPopup != null) {
                mPopup.dismiss();
                mPopup = null;
            }
            mMenuContext.handleDownload();
        }
    };

    View.OnClickListener mRecommendListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MobClickCombiner.onEvent(mContext, "more", "share_app");
            if (mPopup != null) {
                mPopup.dismiss();
                mPopup = null;
            }
            // Shares the recommendation string as plain text through a chooser; both intents carry
            // FLAG_ACTIVITY_NEW_TASK, so the start works even when mContext is not an Activity.
            Intent it = new Intent(android.content.Intent.ACTION_SEND);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            String message = mContext.getString(R.string.recommendation);
            it.putExtra(Intent.EXTRA_TEXT, message);
            it.setType("text/plain");
            Intent newIt = Intent.createChooser(it,
                    mContext.getResources().getString(R.string.title_recommend));
            newIt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(newIt);
        }
    };

    View.OnClickListener mSettingListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mPopup != null) {
                mPopup.dismiss();
                mPopup = null;
            }
            Intent intent = new Intent(mContext, mMenuContext.getSettingActivityClass());
            mContext.startActivity(intent);
        }
    };

    View.OnClickListener mFeedbackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mPopup != null) {
                mPopup.dismiss();
                mPopup = null;
            }
            // The feedback screen receives the app's feedback key under the key_appkey extra.
            Intent i = new Intent(mContext, FeedbackActivity.class);
            i.putExtra(
                    "key_appkey",
                    AppData.inst().getAppContext().getFeedbackAppKey());
            mContext.startActivity(i);
        }
    };

    View.OnClickListener mFavorListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mPopup != null) {
                mPopup.dismiss();
                mPopup = null;
            }

            MobClickCombiner.onEvent(mContext, "more", "fav");
            Intent intent = new Intent(mContext, FavoriteActivity.class);
            // The context's tag is passed on under the tag extra.
            intent.putExtra("tag", mMenuContext.getTag());
            mContext.startActivity(intent);
        }
    };

    View.OnClickListener mSyncListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mPopup != null) {
                mPopup.dismiss();
                mPopup = null;
            }

            mMenuContext.handleSyncFavor();
        }
    };

    public void showPopupMenu(LayoutInflater inflater) {
        mPopup = new PopupWindow(mContext);
        View popView = inflater.inflate(R.layout.popup_menu, null);
        mPopup.setContentView(popView);
        // A background drawable is set because PopupWindow needs one to close on touches outside
        // it.
        mPopup.setBackgroundDrawable(new BitmapDrawable());
        View downloadView = popView.findViewById(R.id.download);
        View downloadSep = popView.findViewById(R.id.download_seperator);
        View recommendView = popView.findViewById(R.id.recommend);
        View settingView = popView.findViewById(R.id.setting);
        View feedbackView = popView.findViewById(R.id.feedback);
        View favorView = popView.findViewById(R.id.favorite);
        View syncFavorView = popView.findViewById(R.id.sync_favor);
        View syncFavorSep = popView.findViewById(R.id.sync_seperator);

        downloadView.setOnClickListener(mDownloadListener);
        recommendView.setOnClickListener(mRecommendListener);
        settingView.setOnClickListener(mSettingListener);
        feedbackView.setOnClickListener(mFeedbackListener);
        favorView.setOnClickListener(mFavorListener);
        syncFavorView.setOnClickListener(mSyncListener);

        // Each optional item shares its visibility with its separator, so hiding an item leaves no
        // stray separator.
        int vis = View.GONE;
        if (mMenuContext.needShowDownloadItem()) {
            vis = View.VISIBLE;
        }
        downloadView.setVisibility(vis);
        downloadSep.setVisibility(vis);

        vis = View.GONE;
        if (mMenuContext.needShowSyncFavorItem()) {
            vis = View.VISIBLE;
        }
        syncFavorView.setVisibility(vis);
        syncFavorSep.setVisibility(vis);

        // Focusable and outside-touchable, so the popup takes key events and closes on outside
        // touches.
        mPopup.setFocusable(true);
        mPopup.setTouchable(true);
        mPopup.setOutsideTouchable(true);
        mPopup.setWindowLayoutMode(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Shown as a drop-down anchored under the view that the context supplies.
        mPopup.showAsDropDown(mMenuContext.getHostingView());
    }
}
