/*
 * One-way cancellation flag; volatile lets other threads see it set.
 */
package com.ss.android.common.util;

public class TaskInfo {

	private volatile boolean mCanceled = false;
	
	public void setCanceled() {
		mCanceled = true;
	}
	
	public boolean isCanceled() {
		return mCanceled;
	}
}
