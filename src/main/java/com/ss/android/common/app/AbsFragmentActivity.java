package com.ss.android.common.app;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the fragment screens: keeps whether the screen is in front, and tells the app's
 * lifecycle hook when it resumes and pauses.
 */
public class AbsFragmentActivity extends FragmentActivity {

    protected boolean mStatusActive = false;

    @Override
    protected void onResume() {
        super.onResume();
        // True only between onResume and onPause; the hook already sees the new value.
        mStatusActive = true;
        AppHooks.ActivityLifeCycleHook hook = AppHooks.getActivityLifeCycleHook();
        if (hook != null) {
            hook.onActivityResumed(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mStatusActive = false;
        // A missing hook is allowed; then only the flag changes.
        AppHooks.ActivityLifeCycleHook hook = AppHooks.getActivityLifeCycleHook();
        if (hook != null) {
            hook.onActivityPaused(this);
        }
    }

    /**
     * Whether the screen is between onResume and onPause.
     */
    public boolean isActive() {
        return mStatusActive;
    }
}
