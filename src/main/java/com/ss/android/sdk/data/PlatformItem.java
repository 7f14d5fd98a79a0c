/*
 * Describes one platform entry: a name and two resource ids fixed at construction, plus login,
 * selection, nickname, avatar and expiry state that starts logged out, unselected and blank.
 */
package com.ss.android.sdk.data;

public class PlatformItem {
    public final String mName;
    public final int mResource;
    public final int mVerbose;
    
    public boolean mLogin;
    public boolean mSelected;
    public String mNickname;
    public String mAvatar;
    public long mExpire;
    
    public PlatformItem(String name, int resource, int labelResource) {
        mResource = resource;
        mName = name;
        mVerbose = labelResource;
        mLogin = false;
        mSelected = false;
        mNickname = "";
        mAvatar = null;
    }
}
