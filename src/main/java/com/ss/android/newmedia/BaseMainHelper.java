package com.ss.android.newmedia;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Process;

import com.ss.android.common.util.UIUtils;
import com.ss.android.newmedia.thread.AppNoticeHandler;
import com.ss.android.newmedia.thread.AppNoticeThread;

/**
 * Start and quit of the main screen. Back once shows a hint; back again within
 * EXIT_INTERVAL quits: the app data is saved, the screen closes and, when it is destroyed,
 * the process ends.
 */
public class BaseMainHelper {

    private static final long EXIT_INTERVAL = 2000;

    protected final Activity mContext;
    protected NotificationManager mNm;

    private long mLastBackTime = 0;
    private boolean mQuit = false;

    public BaseMainHelper(Activity context) {
        mContext = context;
        mNm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void onCreate() {
        // fetch the app notices, whose alarms BaseAppData sets
        new AppNoticeThread(mContext, new AppNoticeHandler()).start();
    }

    public void onDestroy() {
        if (mQuit) {
            onAppKill();
        }
    }

    public void onBackPressed() {
        long now = System.currentTimeMillis();
        // A first press, or a press more than 2 s after the last one, only shows the hint. Presses
        // at 0 and 1.5 s quit; presses at 0 and 2.5 s hint twice.
        if (mLastBackTime == 0 || now - mLastBackTime > EXIT_INTERVAL) {
            mLastBackTime = now;
            UIUtils.displayToast(mContext, R.string.info_confirm_to_exit);
            return;
        }
        // Set before finish, so onDestroy can tell a quit from other destroys, which leave the
        // process running.
        mQuit = true;
        onAppQuit();
        mContext.finish();
    }

    /**
     * Keeps the settings and the session for the next start.
     */
    protected void onAppQuit() {
        // Runs before finish, so the data is written before onDestroy kills the process.
        BaseAppData.inst().saveData(mContext);
    }

    protected void onAppKill() {
        Process.killProcess(Process.myPid());
    }
}
