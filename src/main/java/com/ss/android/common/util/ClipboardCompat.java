/*
 * Copies plain text to the system clipboard through an implementation chosen once by platform
 * level: ClipData with a label from Honeycomb on, the older text-only clipboard manager before it.
 * The static setText ignores null arguments and swallows any Throwable, so a clipboard failure
 * never reaches the caller.
 */
package com.ss.android.common.util;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

/**
 * Helper for accessing features in {@link android.content.ClipboardManager}.
 *
 */
public class ClipboardCompat {

	/**
	 * Version-specific way of putting text on the clipboard.
	 */
	interface ClipboardImpl {
		void setText(Context context, CharSequence label, CharSequence text);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	static class HoneycombClipboardImpl implements ClipboardImpl {
		public void setText(Context context, CharSequence label, CharSequence text) {
		    ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		    ClipData clipData = ClipData.newPlainText(label, text);
		    cmb.setPrimaryClip(clipData);
		}
	}
	
	static class BaseClipboardImpl implements ClipboardImpl {
		public void setText(Context context, CharSequence label, CharSequence text) {
		    android.text.ClipboardManager cmb = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		    // The older API has no label, so the label argument is dropped.
		    cmb.setText(text);
		}
	}
	
	static ClipboardImpl IMPL;
	static {
		// The implementation is chosen once when the class loads.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			IMPL = new HoneycombClipboardImpl();
		} else {
			IMPL = new BaseClipboardImpl();
		}
	}
	
	public static void setText(Context context, CharSequence label, CharSequence text) {
		// A null label is rejected even though the pre-Honeycomb path never uses it.
		if (context == null || label == null || text == null) {
			return;
		}
		try {
			IMPL.setText(context, label, text);
		} catch (Throwable throwable) {
			;
		}
	}
}
