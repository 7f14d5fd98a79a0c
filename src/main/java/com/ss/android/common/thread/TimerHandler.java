/*
 * Handler that calls its TimerListener's timeOut for every message it receives.
 */
package com.ss.android.common.thread;

import android.os.Handler;
import android.os.Message;

public class TimerHandler extends Handler{
	TimerListener mListener;
	
	public TimerHandler(TimerListener listener){
		this.mListener = listener;
	}
	
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		mListener.timeOut();
	}
}
