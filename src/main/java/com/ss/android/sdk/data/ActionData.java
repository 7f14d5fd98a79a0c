/*
 * Plain holder for an action reply: success flag, error code, key and counts.
 */
package com.ss.android.sdk.data;

public class ActionData {
    public boolean mSuccess;
    public int mError;
    
    public String mAction;
    public String mKey;
    public int mNewCount;
    public String mExistAction;
}
