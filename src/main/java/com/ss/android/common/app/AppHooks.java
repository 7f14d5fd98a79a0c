package com.ss.android.common.app;

import android.app.Activity;
import android.content.Context;

/**
 * Hooks the application registers so that the common screens and services can reach the app's
 * own data without knowing its class.
 */
public class AppHooks {

    public interface ActivityLifeCycleHook {
        void onActivityResumed(Activity activity);

        void onActivityPaused(Activity activity);
    }

    public interface InitHook {
        void tryInit(Context context);
    }

    /**
     * There is one hook of each kind: setting again replaces the last one, and null removes it.
     */
    private static ActivityLifeCycleHook mActivityLifeCycleHook;
    private static InitHook mInitHook;

    public static void setActivityLifeCycleHook(ActivityLifeCycleHook hook) {
        mActivityLifeCycleHook = hook;
    }

    /**
     * May be null; callers check before use.
     */
    public static ActivityLifeCycleHook getActivityLifeCycleHook() {
        return mActivityLifeCycleHook;
    }

    public static void setInitHook(InitHook hook) {
        mInitHook = hook;
    }

    public static InitHook getInitHook() {
        return mInitHook;
    }
}
