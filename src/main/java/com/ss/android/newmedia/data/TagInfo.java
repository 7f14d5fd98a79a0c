/*
 * Holds an immutable pair of name and verbose strings, fixed at construction.
 */
package com.ss.android.newmedia.data;

public class TagInfo {
    public final String mName;
    public final String mVerbose;

    public TagInfo(String name, String verbose) {
        mName = name;
        mVerbose = verbose;
    }
}
