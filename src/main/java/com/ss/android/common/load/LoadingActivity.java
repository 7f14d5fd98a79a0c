/*
 * Passes resume, pause, stop and destroy events on to registered LifeCycleMoniter objects. Each
 * override first calls every monitor, in the order they were added, and then calls the superclass
 * method. The monitor list is created only on the first registration, so each callback checks for
 * null before it loops.
 */
package com.ss.android.common.load;

import com.ss.android.common.app.AbsActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class LoadingActivity extends AbsActivity
{
	protected List<LifeCycleMoniter> mMonitors;
	public static interface LifeCycleMoniter {
		public void onResume();
		public void onPause();
		public void onStop();
		public void onDestroy();
	}
	
	public void addLifeCycleMonitor(LifeCycleMoniter monitor) {
		if (mMonitors == null) {
			mMonitors = new ArrayList<LoadingActivity.LifeCycleMoniter>();
		}
		// Nothing prevents duplicates, and a monitor added twice is called twice for each event.
		mMonitors.add(monitor);
	}
	
    @Override
    protected void onResume() {
    	if (mMonitors != null) {
    		for(LifeCycleMoniter monitor : mMonitors) {
    			monitor.onResume();
    		}
    	}
    	super.onResume();
    }
    
    @Override
    protected void onPause() {
    	if (mMonitors != null) {
    		for(LifeCycleMoniter monitor : mMonitors) {
    			monitor.onPause();
    		}
    	}
    	super.onPause();
    }
    
    @Override
    protected void onStop() {
    	if (mMonitors != null) {
    		for(LifeCycleMoniter monitor : mMonitors) {
    			monitor.onStop();
    		}
    	}
    	super.onStop();
    }
    
    @Override
    protected void onDestroy() {
    	if (mMonitors != null) {
    		for(LifeCycleMoniter monitor : mMonitors) {
    			monitor.onDestroy();
    		}
    	}
    	super.onDestroy();
    }
}
