/*
 * Callback that receives a finished gallery query and whether it succeeded.
 */
package com.ss.android.gallery.base.thread;

import com.ss.android.gallery.base.data.GalleryQueryObj;

public interface GalleryQueryListener {

    public void onDataReceived(boolean success, GalleryQueryObj result);

}
