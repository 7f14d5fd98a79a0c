/*
 * Broadcast receiver that hands every intent it gets to BaseAppData's notice handler; any
 * Exception, including the IllegalStateException inst() throws before setInstance, is only logged.
 */
package com.ss.android.newmedia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ss.android.common.util.Logger;

public class AppNoticeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            BaseAppData.inst().onAppNoticeIntentReceived(context, intent);
        } catch (Exception e) {
            Logger.d("AppNoticeReceiver", "exception " + e);
        }
    }
    
}
