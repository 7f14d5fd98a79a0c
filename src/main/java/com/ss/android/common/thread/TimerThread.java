/*
 * Thread that sleeps a number of seconds, then sends one empty message to a TimerHandler.
 */
package com.ss.android.common.thread;

import android.os.Message;

public class TimerThread extends Thread{
	private int mTime;
	private TimerHandler mHandler;
	
	public TimerThread(int time,TimerHandler handler){
		this.mTime = time;
		this.mHandler = handler;
	}
	
	public void run(){
		try {
			// mTime is in seconds and is multiplied to milliseconds. If the thread is interrupted
			// during the sleep, no message is sent.
			sleep(mTime * 1000);
			mHandler.sendMessage(new Message());
		} catch (InterruptedException e) {
		}
	}
}
