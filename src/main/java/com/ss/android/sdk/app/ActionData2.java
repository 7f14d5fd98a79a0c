/*
 * Result record for one item action. The action, item key and a weak item reference are fixed when
 * it is built; success, error, existing action and counts are filled in later, and -1 means no
 * value was supplied.
 */
package com.ss.android.sdk.app;

import com.ss.android.sdk.SpipeItem;

import java.lang.ref.WeakReference;

public class ActionData2 {
    ActionData2(String action, String key, WeakReference<SpipeItem> ref) {
        mAction = action;
        mKey = key;
        mRef = ref;
    }

    public final String mAction;
    public final String mKey;
    public boolean mSuccess;
    public int mError;
    public String mExistAction;
    public int mDiggCount = -1;
    public int mBuryCount = -1;
    public int mRepinCount = -1;
    public int mCommentCount = -1;

    public final WeakReference<SpipeItem> mRef;
}
