/*
 * Callback that a TimerHandler invokes when a message arrives.
 */
package com.ss.android.common.thread;

public interface TimerListener {
	void timeOut();
}
