/*
 * Draws the header by moving this layout's top padding. The constructor measures the header and
 * hides it behind a negative padding of its height, the touch methods shrink that padding as the
 * finger moves, and setState keeps the header's image, spinner and label in step with mState.
 * onInterceptTouchEvent decides when a downward drag takes over from the child, and onTouchEvent
 * calls it too, so both share mDragging and mInitialY. Subclasses supply the child through
 * setRefreshableView and answer isReadyForPull.
 */
package com.ss.android.common.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ss.android.common.R;

/**
 * A header over a refreshable view. Pulling the view down while it shows its top brings the
 * header into sight; letting go once the header shows in full starts a refresh and calls the
 * listener, and onRefreshComplete() hides the header again.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    /**
     * mState goes from PULL_TO_REFRESH to RELEASE_TO_REFRESH while dragging far enough, to
     * REFRESHING on release, and back to PULL_TO_REFRESH through onRefreshComplete.
     */
    static final int PULL_TO_REFRESH = 0;
    static final int RELEASE_TO_REFRESH = 1;
    static final int REFRESHING = 2;

    protected T mRefreshableView;
    private final View mHeaderImage;
    private final ProgressBar mHeaderProgress;
    private final TextView mHeaderText;
    /**
     * Measured once in the constructor; it is both the hidden offset and the pull distance at
     * which letting go starts a refresh.
     */
    private final int mHeaderHeight;
    private final int mTouchSlop;
    private int mState = PULL_TO_REFRESH;
    /**
     * True from the move that passed the slop until the finger lifts; while true, the gesture's
     * touches come to this view instead of the child.
     */
    private boolean mDragging;
    /**
     * The Y of the down event, then reset to where the drag began, so the pull is counted from
     * past the slop.
     */
    private float mInitialY;
    private OnRefreshListener mListener;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        View header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
        mHeaderImage = header.findViewById(R.id.pull_to_refresh_image);
        mHeaderProgress = (ProgressBar) header.findViewById(R.id.pull_to_refresh_progress);
        mHeaderText = (TextView) header.findViewById(R.id.pull_to_refresh_text);
        addView(header);
        // Layout has not run yet, so the header is measured unconstrained here to learn its height
        // right away.
        header.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        mHeaderHeight = header.getMeasuredHeight();
        // A negative top padding keeps the header above the visible area.
        setPadding(0, -mHeaderHeight, 0, 0);
    }

    /** Whether the refreshable view shows its top, so that pulling down can start. */
    protected abstract boolean isReadyForPull();

    protected void setRefreshableView(T view) {
        mRefreshableView = view;
        // Height 0 with weight 1 makes the child fill all the space under the header.
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    public void onRefreshComplete() {
        // Besides ending a refresh, this also hides the header when a drag ends short of the
        // threshold.
        setState(PULL_TO_REFRESH);
        setPadding(0, -mHeaderHeight, 0, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mDragging = false;
            mInitialY = ev.getY();
        } else if (!mDragging && ev.getAction() == MotionEvent.ACTION_MOVE && mState != REFRESHING
                && ev.getY() - mInitialY > mTouchSlop && isReadyForPull()) {
            // Restarting from here keeps the header from jumping by the slop: with a slop of 8 and
            // a move 20 px below the down point, the drag begins and the pull counts from that 20
            // px point.
            mDragging = true;
            mInitialY = ev.getY();
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A down is always accepted so the rest of the gesture reaches this method; other events
        // count only once the intercept check has started a drag.
        if (!onInterceptTouchEvent(ev) && ev.getAction() != MotionEvent.ACTION_DOWN) {
            return false;
        }
        // The header follows half of the finger's travel.
        int pull = (int) Math.max(0, (ev.getY() - mInitialY) / 2);
        switch (ev.getAction()) {
        case MotionEvent.ACTION_MOVE:
            // Example: header 100 px, finger 120 px below the drag start gives pull 60, top
            // padding -40, still PULL_TO_REFRESH; at 200 px the pull reaches 100 and the state
            // becomes RELEASE_TO_REFRESH.
            setPadding(0, pull - mHeaderHeight, 0, 0);
            setState(pull >= mHeaderHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
            break;
        // A cancel is handled like a lift, so a cancelled gesture past the threshold also starts a
        // refresh.
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mDragging = false;
            if (mState == RELEASE_TO_REFRESH) {
                setState(REFRESHING);
                // Padding 0 keeps the whole header in view until onRefreshComplete, and the
                // REFRESHING state blocks new drags in the meantime.
                setPadding(0, 0, 0, 0);
                if (mListener != null) {
                    mListener.onRefresh();
                }
            } else {
                onRefreshComplete();
            }
            break;
        }
        return true;
    }

    /**
     * The arrow image and the spinner are swapped, so only one of them shows at a time.
     */
    private void setState(int state) {
        mState = state;
        mHeaderImage.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
        mHeaderProgress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
        mHeaderText.setText(state == REFRESHING ? R.string.pull_to_refresh_refreshing_label
                : state == RELEASE_TO_REFRESH ? R.string.pull_to_refresh_release_label
                : R.string.pull_to_refresh_pull_label);
    }
}
