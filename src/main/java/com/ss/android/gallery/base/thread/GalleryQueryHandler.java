/*
 * Unpacks MSG_OK and MSG_ERROR messages that carry a GalleryQueryObj in obj and forwards them to
 * the listener with a success flag. This runs on the thread whose Looper the handler uses, and
 * other message codes are ignored.
 */
package com.ss.android.gallery.base.thread;

import android.os.Handler;
import android.os.Message;

import com.ss.android.gallery.base.Constants;
import com.ss.android.gallery.base.data.GalleryQueryObj;

public class GalleryQueryHandler extends Handler {

    private final GalleryQueryListener mListener;

    public GalleryQueryHandler(GalleryQueryListener listener) {
        mListener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == Constants.MSG_OK || msg.what == Constants.MSG_ERROR) {
            GalleryQueryObj query = (GalleryQueryObj) msg.obj;
            boolean success = msg.what == Constants.MSG_OK;
            mListener.onDataReceived(success, query);
        }
    }
}
