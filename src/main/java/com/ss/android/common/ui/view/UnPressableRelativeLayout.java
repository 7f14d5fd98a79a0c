/*
 * RelativeLayout whose setPressed calls are ignored. A press on it therefore does not change its
 * pressed state, and the press does not reach its children.
 */
package com.ss.android.common.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class UnPressableRelativeLayout extends RelativeLayout {

	public UnPressableRelativeLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public UnPressableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UnPressableRelativeLayout(Context context) {
		super(context);
	}
	
	
	@Override
	public void setPressed(boolean pressed) {
		//do nothing
	}
}
