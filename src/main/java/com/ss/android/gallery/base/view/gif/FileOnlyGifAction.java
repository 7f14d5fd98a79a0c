package com.ss.android.gallery.base.view.gif;

// ////////////////////////////////////////////////////////////
// Action listener interface
// ///////////////////////////////////////////////////////////
public interface FileOnlyGifAction {
    /**
     * To Invoke this method if gif decode thread start
     */
    public void parseOk(boolean parseStatus, int frameIndex);
}
