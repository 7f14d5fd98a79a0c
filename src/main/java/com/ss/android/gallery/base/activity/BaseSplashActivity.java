/*
 * Shows a splash layout for mSplashTime ms while AppData initialises, then starts the intent a
 * subclass returns from getMainIntent and finishes. onCreate posts the delayed task before it runs
 * doInit, and records a notify_click event when the launch intent carries from_notification.
 * onDestroy removes a pending task and clears mActive, so a late run starts nothing.
 */
package com.ss.android.gallery.base.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ss.android.common.lib.AsyncMobClickTask;
import com.ss.android.common.lib.MobClickCombiner;
import com.ss.android.gallery.base.AppData;
import com.ss.android.gallery.base.R;

public abstract class BaseSplashActivity extends Activity {
    
    /**
     * Volatile flag that goMainActivity checks, so a destroyed splash does not open the main
     * screen.
     */
    private volatile boolean mActive = true;
    private Runnable mTask;
    private View mView;
    /**
     * Delay in milliseconds before the main screen opens.
     */
    private int mSplashTime = 1000;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.splash_activity);
        mView = findViewById(R.id.splash_view);
        
        mActive = true;
        
        init();
        Intent i = getIntent();
        if (i != null) {
            Bundle bundle = i.getExtras();
            if (bundle != null && bundle.getBoolean("from_notification")) {
                String eventId = "more_tab";
                String labelName = "notify_click";
                AsyncMobClickTask.onEvent(this, eventId, labelName);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobClickCombiner.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobClickCombiner.onPause(this);
    }

    private void goMainActivity() {
        // Clearing mTask tells onDestroy there is no pending callback left to remove.
        mTask = null;
        if (!mActive)
            return;
        Intent i = getMainIntent();
        startActivity(i);

        finish();
    }
    
    protected abstract Intent getMainIntent();
    
    /**
     * Subclasses can override this to do more setup; here it only calls tryInit on the shared
     * AppData.
     */
    protected void doInit() {
        AppData appData = AppData.inst();
        appData.tryInit(this);
    }
    
    private void init() {

        mTask = new Runnable() {
            @Override
            public void run() {
                goMainActivity();
            }
        };

        mView.postDelayed(mTask, mSplashTime);
        
        doInit();

    }
    
    @Override
    public void onDestroy() {
        if (mTask != null)
            mView.removeCallbacks(mTask);
        mActive = false;
        super.onDestroy();
    }
    
}
