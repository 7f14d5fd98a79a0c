package com.ss.android.common.app;

import android.app.Activity;

/**
 * Base of the plain screens: keeps whether the screen is in front (mStatusActive) or destroyed,
 * and tells the app's lifecycle hook when it resumes and pauses.
 */
public class AbsActivity extends Activity {

    protected boolean mStatusActive = false;
    private boolean mStatusDestroyed = false;

    @Override
    protected void onResume() {
        super.onResume();
        // Set after super.onResume, so it is true only once the screen has resumed.
        mStatusActive = true;
        AppHooks.ActivityLifeCycleHook hook = AppHooks.getActivityLifeCycleHook();
        // The hook is optional; with none set, resume and pause only update the flag.
        if (hook != null) {
            hook.onActivityResumed(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared before the hook runs, so the hook already sees the screen as inactive.
        mStatusActive = false;
        AppHooks.ActivityLifeCycleHook hook = AppHooks.getActivityLifeCycleHook();
        if (hook != null) {
            hook.onActivityPaused(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Marked before super.onDestroy, so code run during destruction already sees isDestroyed()
        // as true.
        mStatusDestroyed = true;
        super.onDestroy();
    }

    @Override
    public boolean isDestroyed() {
        return mStatusDestroyed;
    }
}
