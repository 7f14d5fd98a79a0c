/*
 * ViewPager for use inside a scrolling parent. On down and move events it asks the parent not to
 * intercept touches, so the pager keeps horizontal drags. It releases that request on up or
 * cancel.
 */
package com.ss.android.common.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

public class InScrollViewPager extends ViewPager {

	public InScrollViewPager(Context context) {
		super(context);
	}

	public InScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			ViewParent parent = this.getParent();
			if (null != parent) {
				parent.requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			parent = this.getParent();
			if (null != parent) {
				parent.requestDisallowInterceptTouchEvent(false);
			}
			break;
		}
		super.onTouchEvent(event);
		// Returning true regardless of the superclass result keeps the rest of the gesture coming
		// to this pager.
		return true;
	}
}
