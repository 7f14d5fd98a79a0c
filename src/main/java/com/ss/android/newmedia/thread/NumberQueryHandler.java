/*
 * Turns messages from NumberQueryThread into calls on a NumberQueryListener on the handler's
 * thread. WHAT_ERROR yields a failure with number 0 and null arrays. Any other message is read as
 * success, taking the number, tags and update counts from its data bundle under the keys declared
 * here.
 */
package com.ss.android.newmedia.thread;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ss.android.common.thread.ThreadConstants;

public class NumberQueryHandler extends Handler {
    public static final String BUNDLE_NUMBER = "number";
    public static final String BUNDLE_UPDATE_NUMBERS = "update_numbers";
    public static final String BUNDLE_TAGS = "tags";
    
    protected NumberQueryListener mListener;

    public NumberQueryHandler(NumberQueryListener listener) {
        mListener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        // With no listener, every message is dropped.
        if (mListener == null)
            return;

        super.handleMessage(msg);
        if (msg.what == ThreadConstants.WHAT_ERROR) {
            mListener.onNumberObtained(false, 1, 0, null, null);
            return;
        }
        Bundle bundle = msg.getData();
        int number = bundle.getInt(BUNDLE_NUMBER);
        String[] tags = bundle.getStringArray(BUNDLE_TAGS);
        int[] updateNumbers = bundle.getIntArray(BUNDLE_UPDATE_NUMBERS);
        // errCode is 1 on both paths. tags and updateNumbers are null here when the thread had
        // none to put in the bundle.
        mListener.onNumberObtained(true, 1, number, tags, updateNumbers);
    }

}
