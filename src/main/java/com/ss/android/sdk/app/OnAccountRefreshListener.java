package com.ss.android.sdk.app;

/**
 * Callback fired when an account refresh finishes.
 */
public interface OnAccountRefreshListener {

    /**
     * called when have a account refresh done
     * @param success true if success
     * @param errorCode error code
     */
    public void onAccountRefresh(boolean success, int errorCode);
}
