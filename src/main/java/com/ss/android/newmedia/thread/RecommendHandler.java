/*
 * Passes RecommendThread results to a RecommendListener on the handler's thread. WHAT_ERROR
 * reports failure with a null string and list. Any other message is treated as success: the raw
 * JSON reply is read from BUNDLE_JSON_STR and the banner list from "data", the key RecommendThread
 * writes.
 */
package com.ss.android.newmedia.thread;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ss.android.common.thread.ThreadConstants;
import com.ss.android.newmedia.data.Banner;

import java.util.ArrayList;

public class RecommendHandler extends Handler {
    public static final String BUNDLE_JSON_STR = "json_str";

    protected RecommendListener mListener;

    public RecommendHandler(RecommendListener listener) {
        mListener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == ThreadConstants.WHAT_ERROR) {
            mListener.onBannerReceived(false, null, null);
            return;
        }
        Bundle bundle = msg.getData();
        String jsonStr = bundle.getString(BUNDLE_JSON_STR);
        // This key has to match the one RecommendThread uses when it puts the list into the
        // bundle.
        ArrayList<Banner> data = bundle.getParcelableArrayList("data");
        mListener.onBannerReceived(true, jsonStr, data);
    }

}
