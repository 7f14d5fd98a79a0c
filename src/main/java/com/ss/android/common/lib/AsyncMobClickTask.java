/*
 * Logs statistics events away from the calling thread. onEvent checks its input and starts an
 * AsyncTask holding the event and label, whose doInBackground forwards them to MobClickCombiner.
 */
package com.ss.android.common.lib;

import android.content.Context;
import android.os.AsyncTask;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.StringUtils;

// Run MobClick in background
public class AsyncMobClickTask {

    public static void onEvent(Context context, String event, String label) {
        // An empty event or a null context returns before any task is created, so nothing is
        // recorded.
        if (StringUtils.isEmpty(event) || (context == null))
            return;
        new AsyncMobClick(context, event, label).execute();
    }

    public static void onEvent(Context context, String event) {
        // A null label makes the background task use MobClickCombiner's label-free overload.
        onEvent(context, event, null);
    }

    private static class AsyncMobClick extends AsyncTask<Void, Void, Void> {

        private final Context mContext;
        private final String  mEvent;
        private final String  mLabel;

        public AsyncMobClick(Context context, String event, String label) {
            // keep only the application context
            mContext = context.getApplicationContext();
            mEvent = event;
            mLabel = label;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Logger.v("AsyncMobClickTask", "onEvent " + mEvent + " " + mLabel);

                if (mLabel == null)
                    MobClickCombiner.onEvent(mContext, mEvent);
                else
                    MobClickCombiner.onEvent(mContext, mEvent, mLabel);
            } catch (Exception e) {
                // Exceptions are caught and logged here, so a failing statistics call ends with
                // only a warning.
                Logger.w("AsyncMobClickTask", "onEvent exception: " + e);
            }

            return null;
        }
    }
}
