package com.ss.android.common.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports each scroll to its FlowListener, and tells it when the bottom of the
 * content comes within the listener's threshold of the visible area.
 */
public class FlowScrollView extends ScrollView {

	public interface FlowListener {
		/**
		 * t and oldt are the new and old scroll positions, lastt the position of the previous
		 * report, height the visible height and total the content height.
		 */
		void onScrollChanged(int t, int oldt, int lastt, int height, int total);

		void onScrollToBottom();

		int getBottomThreshold();
	}

	private FlowListener mListener;
	private int mLastT;

	public FlowScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setFLowListener(FlowListener listener) {
		mListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Without a listener the last position is not tracked either.
		if (mListener == null) {
			return;
		}
		int height = getHeight();
		// Content height is the first child's, 0 with no child.
		int total = getChildCount() > 0 ? getChildAt(0).getHeight() : 0;
		// lastt is the t of the previous report, 0 on the first one.
		mListener.onScrollChanged(t, oldt, mLastT, height, total);
		mLastT = t;
		// Only scrolling down can reach the bottom.
		if (t > oldt && t + height >= total - mListener.getBottomThreshold()) {
			mListener.onScrollToBottom();
		}
	}
}
