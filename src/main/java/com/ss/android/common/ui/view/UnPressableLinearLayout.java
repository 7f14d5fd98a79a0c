/*
 * LinearLayout whose setSelected and setPressed calls are ignored. The layout's selected and
 * pressed states therefore stay as they are, and those calls do not reach its children.
 */
package com.ss.android.common.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class UnPressableLinearLayout extends LinearLayout {
	public UnPressableLinearLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public UnPressableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UnPressableLinearLayout(Context context) {
		super(context);
	}

	@Override
	public void setSelected(boolean selected) {
		//do nothing
	}

	@Override
	public void setPressed(boolean pressed) {
		//do nothing
	}
}
