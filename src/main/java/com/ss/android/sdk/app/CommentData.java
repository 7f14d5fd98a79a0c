/*
 * Result record for one comment action. The action, comment id and a weak reference to the comment
 * are fixed when it is built; success, error, existing action, counts and user flags are filled in
 * later, with -1 meaning no value.
 */
package com.ss.android.sdk.app;

import com.ss.android.sdk.data.CommentItem;

import java.lang.ref.WeakReference;

public class CommentData {
    CommentData(String action, long key, WeakReference<CommentItem> ref) {
        mAction = action;
        mKey = key;
        mRef = ref;
    }

    public final String mAction;
    public final long mKey;
    public boolean mSuccess;
    public int mError;
    public String mExistAction;
    public int mDiggCount = -1;
    public int mBuryCount = -1;
    public int mUserDigg = -1;
    public int mUserBury = -1;

    public final WeakReference<CommentItem> mRef;
}
