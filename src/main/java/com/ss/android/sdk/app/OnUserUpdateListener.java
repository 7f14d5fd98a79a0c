/*
 * Callback reporting whether a user update succeeded, with an error code.
 */
package com.ss.android.sdk.app;

public interface OnUserUpdateListener {
    public void onUserUpdate(boolean success, int errorCode);
}
