/*
 * Builds a focusable popup from a list of ActionItems. addActionItem only stores items, update
 * inflates one view per item into the track, and show measures the result and places it. Call
 * update after adding items or changing titles and before show, since show displays whatever views
 * the track holds. Each click view keeps its own position and item, and closes the window after
 * calling the listener.
 */
package com.ss.android.common.quickaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ss.android.common.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup row of actions shown above an anchor view (below it when there is no room above), with
 * an arrow pointing at the anchor's middle. Clicking an action tells the listener and closes the
 * popup.
 */
public class QuickAction {

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    private final LayoutInflater mInflater;
    /**
     * The popup's content; show measures it to size and place the window.
     */
    private final View mRootView;
    private final ViewGroup mTrack;
    private final ImageView mArrowUp;
    private final ImageView mArrowDown;
    private final PopupWindow mWindow;
    /**
     * Kept in insertion order; an item's index here is the pos passed to the listener.
     */
    private final List<ActionItem> mItems = new ArrayList<ActionItem>();
    private OnActionItemClickListener mListener;

    public QuickAction(Context context) {
        mInflater = LayoutInflater.from(context);
        mRootView = mInflater.inflate(R.layout.quickaction, null);
        mTrack = (ViewGroup) mRootView.findViewById(R.id.tracks);
        mArrowUp = (ImageView) mRootView.findViewById(R.id.arrow_up);
        mArrowDown = (ImageView) mRootView.findViewById(R.id.arrow_down);
        // The last argument makes the window focusable, so it takes key input such as back.
        mWindow = new PopupWindow(mRootView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background lets a touch outside the popup close it.
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mWindow.setOutsideTouchable(true);
        mWindow.setAnimationStyle(R.style.Animations_PopUpMenu);
    }

    public void addActionItem(ActionItem item) {
        mItems.add(item);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        mListener = listener;
    }

    /** Rebuilds the action views from the items' current titles and icons. */
    public void update() {
        // Clears the earlier views so repeated updates do not duplicate actions.
        mTrack.removeAllViews();
        for (int i = 0; i < mItems.size(); i++) {
            // Copied into finals so each click listener keeps its own index and item.
            final int pos = i;
            final ActionItem item = mItems.get(i);
            View view = mInflater.inflate(R.layout.action_item, mTrack, false);
            ImageView icon = (ImageView) view.findViewById(R.id.iv_icon);
            icon.setImageDrawable(item.mIcon);
            icon.setVisibility(item.mIcon != null ? View.VISIBLE : View.GONE);
            ((TextView) view.findViewById(R.id.tv_title)).setText(item.mTitle);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onItemClick(QuickAction.this, pos, item.mActionId);
                    }
                    mWindow.dismiss();
                }
            });
            mTrack.addView(view);
        }
    }

    public void show(View anchor) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int screenWidth = anchor.getResources().getDisplayMetrics().widthPixels;
        mArrowUp.setVisibility(View.GONE);
        // One arrow is visible while measuring, so the measured height includes an arrow's space,
        // as the shown popup will.
        mArrowDown.setVisibility(View.VISIBLE);
        mRootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = mRootView.getMeasuredWidth();
        int height = mRootView.getMeasuredHeight();
        // Above when the space over the anchor's top can hold the whole popup; otherwise it opens
        // under the anchor.
        boolean above = location[1] >= height;
        int anchorCenter = location[0] + anchor.getWidth() / 2;
        // Centres the popup on the anchor, clamped to the screen. Example: screen 480, popup 200,
        // anchor centre 450 gives 350, clamped to 280; centre 50 gives -50, clamped to 0.
        int x = Math.max(0, Math.min(anchorCenter - width / 2, screenWidth - width));
        int y = above ? location[1] - height : location[1] + anchor.getHeight();
        ImageView arrow = above ? mArrowDown : mArrowUp;
        mArrowUp.setVisibility(above ? View.GONE : View.VISIBLE);
        mArrowDown.setVisibility(above ? View.VISIBLE : View.GONE);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) arrow.getLayoutParams();
        // Puts the arrow's middle on the anchor centre, measured from the popup's left edge; with
        // x 280, centre 450 and a 20 px arrow the margin is 160.
        params.leftMargin = anchorCenter - x - mArrowDown.getMeasuredWidth() / 2;
        arrow.setLayoutParams(params);
        // With NO_GRAVITY, x and y are offsets from the screen's top-left corner.
        mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }
}
