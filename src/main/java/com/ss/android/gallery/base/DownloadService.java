/*
 * Runs a background Android service that downloads a list of pictures into the ImageManager cache
 * on one worker thread and shows progress in status bar notifications. Callers hand over a list
 * through notifyDownloadList, which swaps the static mTodoList under mLock and wakes the worker.
 * The worker takes items one by one and posts messages to a main-thread Handler that draws the
 * notifications. It sleeps on mLock when the network or SD card is unusable or the list is
 * finished. A connectivity receiver keeps the network flags current and wakes the worker when
 * downloading can resume, and the service keeps running only if setExplicitStarted(true) was
 * called before it was started.
 */
package com.ss.android.gallery.base;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ss.android.common.util.DigestUtils;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.TaskInfo;
import com.ss.android.gallery.base.data.Picture;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

public class DownloadService extends Service {

    static final String TAG = "DownloadService";

    /**
     * Gate checked by handleCommand: a start command without it stops the service at once, and
     * onDestroy resets it to false, so each run needs it set again.
     */
    static boolean mExplicitStarted = false;
    static final int MAX_NUM = 1000;
    /**
     * Monitor guarding mTodoList and the worker's list state; the worker waits on it, and
     * notifyDownloadList, onNetworkChange and cancel wake it.
     */
    static final Object mLock = new Object();
    /**
     * Latest list handed in by callers. The worker notices a new list by reference, not by
     * content, so each new request must install a fresh ArrayList.
     */
    static ArrayList<Picture> mTodoList = new ArrayList<Picture>();

    /**
     * Handler message codes sent from the worker to handleMsg; arg1 and arg2 carry the counts
     * shown in the notification text.
     */
    static final int MSG_DOWNLOADING = 1;
    static final int MSG_DOWNLOAD_DONE = 2;
    static final int MSG_DOWNLOAD_SDCARD_NOT_AVAIL = 3;
    static final int MSG_DOWNLOAD_WAIT_NETWORK = 4;

    static boolean mAddedHeavy = false;
    static boolean mAddedComic = false;
    static boolean mAddedMeng = false;
    static boolean mAddedGif = false;

    /**
     * When true, only Wi-Fi counts as a usable network; it is read by the worker and
     * onNetworkChange without a lock, hence volatile.
     */
    static volatile boolean mWifiOnly = false;

    static public void setWifiOnly(boolean val) {
        mWifiOnly = val;
    }

    /**
     * Weak reference to the live service, so the static helpers can reach it without keeping a
     * destroyed service in memory.
     */
    static WeakReference<DownloadService> mInstanceRef = null;

    /**
     * Returns false when no service instance is alive; otherwise reports the worker's mDownloading
     * flag.
     */
    static public boolean isDownloading() {
        boolean result = false;
        DownloadService instance = mInstanceRef != null ? mInstanceRef.get() : null;
        if (instance != null) {
            result = instance.isDownloadingInProgress();
        }
        return result;
    }

    /**
     * Cancels the live instance's worker, if any; because cancelTask clears mThread, a later start
     * command creates a new thread.
     */
    static public void onQuit() {
        DownloadService instance = mInstanceRef != null ? mInstanceRef.get() : null;
        if (instance != null) {
            instance.cancelTask();
        }
    }

    /**
     * Null or empty lists are ignored, so they never replace a list in progress. The copy is a new
     * object, which makes the worker restart at index 0 on its next pass.
     */
    static public void notifyDownloadList(List<Picture> pictures) {
        if (pictures == null || pictures.size() == 0) {
            return;
        }
        synchronized (mLock) {
            mTodoList = new ArrayList<Picture>();
            mTodoList.addAll(pictures);
            mLock.notifyAll();
        }
    }

    static public void setExplicitStarted(boolean enable) {
        mExplicitStarted = enable;
    }

    /**
     * At most one worker exists at a time; handleCommand creates it, and cancelTask and onDestroy
     * cancel and drop it.
     */
    DownloadThread mThread = null;
    BroadcastReceiver mNetworkStateReceiver;
    boolean mReceiverOn = false;

    NotificationManager mNm;
    Notification mNotification;

    /**
     * These flags are shared by the worker, main and caller threads, hence volatile. mStoped
     * records that onDestroy ran, so the worker must not call stopSelf again.
     */
    volatile boolean mDownloading = false;
    volatile boolean mStoped;
    volatile boolean mWifiUp;
    volatile boolean mNetworkUp;

    Handler mHandler;

    /**
     * Binding is not supported; the service is driven only by start commands.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onCreate() {

        mInstanceRef = new WeakReference<DownloadService>(this);

        final ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network flags are read once here, so the worker has a starting state before the
        // first connectivity broadcast.
        NetworkInfo info = connMgr.getActiveNetworkInfo();
        mWifiUp = isWifiAvail(info);
        mNetworkUp = isNetworkAvail(info);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mNetworkStateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (!action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    return;
                }
                // The flags follow the active connection, not the network the broadcast is about.
                // Any failure reading it is logged and ignored, leaving the previous network flags
                // in place.
                try {
                    NetworkInfo info = connMgr.getActiveNetworkInfo();
                    onNetworkChange(info);
                } catch (Exception e) {
                    Log.w(TAG, "receive connectivity exception: " + e);
                    return;
                }

            }
        };
        registerReceiver(mNetworkStateReceiver, filter);
        mReceiverOn = true;

        mNm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Created on the thread that runs onCreate, the main thread, so handleMsg and all
        // notification work run there while the worker only posts messages.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                handleMsg(msg);
            }
        };
    }

    @Override
    public void onDestroy() {
        // Cancelling wakes a waiting worker and flags any transfer in progress; setting mStoped
        // keeps the worker from calling stopSelf on a service that is already being destroyed.
        if (mThread != null) {
            mThread.cancel();
            mThread = null;
        }
        if (mReceiverOn) {
            mReceiverOn = false;
            unregisterReceiver(mNetworkStateReceiver);
        }
        mExplicitStarted = false;
        mStoped = true;
    }

    /**
     * onStart serves platforms that predate onStartCommand; both entry points take the same path.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        handleCommand();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand();
        // Not sticky: if the process is killed, the system does not restart the service on its
        // own.
        return START_NOT_STICKY;
    }

    /**
     * Stops the service unless it was started explicitly; otherwise it starts a worker only if
     * none exists, so repeated start commands never add threads.
     */
    void handleCommand() {
        if (!mExplicitStarted) {
            stopSelf();
        } else if (mThread == null) {
            mThread = new DownloadThread();
            mThread.start();
        }
    }

    /**
     * Worker that walks one list at a time. mIndex is the position of the next item, mRetryIndex
     * is the last position stepped back for a second try (-1 for none), and mTask is shared with
     * downloadFile so cancel can abort a transfer.
     */
    class DownloadThread extends Thread {

        volatile boolean mCanceled = false;
        int mIndex = 0;
        int mRetryIndex = -1;
        ImageManager mImageManager = new ImageManager(DownloadService.this);
        ArrayList<Picture> mList = new ArrayList<Picture>();
        TaskInfo mTask = new TaskInfo();

        public DownloadThread() {
            super("DownloadThread");
        }

        /**
         * Any exception ends the loop and is only logged; the service then stops itself unless
         * onDestroy already ran.
         */
        @Override
        public void run() {
            mDownloading = true;
            try {
                doWork();
            } catch (Exception e) {
                Logger.d(TAG, "download exception " + e);
            }
            mDownloading = false;
            if (!mStoped) {
                stopSelf();
            }
        }

        /**
         * Each pass picks the next item under mLock, then downloads it outside the lock, so
         * callers and the receiver are not blocked during a transfer.
         */
        void doWork() {
            while (!mCanceled) {

                Picture item = null;
                int size;
                boolean sdcardAvail = mImageManager.isSdcardWritable();

                synchronized (mLock) {

                    // A different list object means a new request: start over from index 0 and
                    // show a notification with 0 of size.
                    if (mTodoList != null && mList != mTodoList) {
                        mList = mTodoList;
                        mIndex = 0;
                        mRetryIndex = -1;
                        size = mList.size();
                        if (size > 0) {
                            Message msg = mHandler.obtainMessage(MSG_DOWNLOADING, 0, size);
                            mHandler.sendMessage(msg);
                        }
                    } else {
                        size = mList.size();
                    }

                    // Usable when Wi-Fi is up, or when any network is up and Wi-Fi-only is off.
                    boolean networkAvail = mWifiUp
                            || (!mWifiOnly && mNetworkUp);

                    // Only this branch yields an item; every other case falls through to the wait
                    // below.
                    if (networkAvail && sdcardAvail && mIndex < size) {
                        mDownloading = true;
                        item = mList.get(mIndex);
                        mIndex++;
                    } else {
                        // The whole list has been taken, so report its size as done and reset.
                        // Because mList is the same object as mTodoList, clearing it also empties
                        // the shared list.
                        if (mIndex > 0 && mIndex >= size) {
                            Message msg = mHandler.obtainMessage(MSG_DOWNLOAD_DONE);
                            msg.arg1 = size;
                            mHandler.sendMessage(msg);

                            mList.clear();
                            size = mIndex = 0;
                            mRetryIndex = -1;
                        }
                        // Without a writable card, the rest of the list is dropped, and the user
                        // is told only if items were still left.
                        if (!sdcardAvail) {
                            if (size > 0 && mIndex < size) {
                                mHandler.sendEmptyMessage(MSG_DOWNLOAD_SDCARD_NOT_AVAIL);
                            }
                            mList.clear();
                            size = mIndex = 0;
                            mRetryIndex = -1;
                        }
                        // Items remain but the network is unusable, so show how far the list got,
                        // e.g. 3 of 10, and wait for the receiver to wake the worker.
                        if (mIndex < size && !networkAvail) {
                            Message msg = mHandler.obtainMessage(MSG_DOWNLOAD_WAIT_NETWORK);
                            msg.arg1 = mIndex;
                            msg.arg2 = size;
                            mHandler.sendMessage(msg);
                        }
                        if (mIndex >= size) {
                            mDownloading = false;
                        }
                        // Sleeps until a new list arrives, a usable network appears or cancel is
                        // called; a card becoming writable does not wake it by itself.
                        try {
                            mLock.wait();
                        } catch (Exception e) {
                            // just in case
                        }

                        continue;
                    }
                }

                try {
                    // The MD5 hex of the URL is the cache key; an item without a key is skipped.
                    String key = DigestUtils.md5Hex(item.mUrl);
                    if (key == null) {
                        continue;
                    }
                    // Items already in the cache are skipped without a notification update.
                    if (!mImageManager.isImageDownloaded(key)) {

                        // mIndex was already advanced, so the current item's position is mIndex -
                        // 1; e.g. the third item shows 2 of size.
                        int progress = mIndex - 1;
                        Message msg = mHandler.obtainMessage(MSG_DOWNLOADING, progress, size);
                        mHandler.sendMessage(msg);
                        Logger.v(TAG, "pre download " + item.mUrl + " " + key);
                        final String path = mImageManager.getImageDir(key);
                        final String name = mImageManager.getImageName(key);

                        boolean done = false;
                        boolean report = false;
                        // Up to two attempts are made. Timeouts and other I/O errors allow the
                        // second attempt and mark the failure for a later retry; any other
                        // exception ends the attempts without marking it.
                        for (int i = 0; i < 2; i++) {
                            try {
                                done = NetworkUtils.downloadFile(
                                        AppData.MAX_IMAGE_SIZE, item.mUrl, path, name, null, mTask);
                                if (done) {
                                    break;
                                }
                            } catch (SocketTimeoutException e) {
                                report = true;
                            } catch (IOException e) {
                                report = true;
                            } catch (Exception e) {
                                report = false;
                                Logger.v(TAG, "download item exception "
                                        + mIndex + " " + item.mUrl + " " + e);
                                break;
                            }
                        }
                        // After an I/O failure, wait 3 s and step mIndex back so the same item is
                        // tried once more. mRetryIndex stops a second step back: if the item at
                        // index 4 fails, mIndex goes from 5 to 4 and mRetryIndex becomes 4; if it
                        // fails again, mIndex is 5 == 4 + 1, so the worker moves on.
                        if (!done && report) {
                            Thread.sleep(3000);
                            if (mIndex > 0 && mIndex != mRetryIndex + 1) {
                                mIndex--;
                                mRetryIndex = mIndex;
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failure here, including an interrupted sleep, only skips to the next pass.
                    Logger.v(TAG, "pre download exception " + item.mUrl + " " + e);
                    continue;
                }
            }
        }

        /**
         * Flags the shared TaskInfo first so a transfer in progress can stop, then sets mCanceled
         * under mLock and wakes a waiting worker; repeated calls do nothing more.
         */
        public void cancel() {
        	
            mTask.setCanceled();

            synchronized (mLock) {
                if (!mCanceled) {
                    mCanceled = true;
                    mLock.notify();
                }
            }
        }
    }

    boolean isDownloadingInProgress() {
        return mDownloading;
    }

    void cancelTask() {
        if (mThread != null) {
            mThread.cancel();
            mThread = null;
        }
    }

    /**
     * Runs on the main thread. Progress and waiting share one ongoing notification that is updated
     * in place; done and card-missing messages replace it with a dismissable one under the done
     * id.
     */
    void handleMsg(Message msg) {

        Notification notification;
        PendingIntent pendingIntent;
        String ticker;
        String title;
        String statusText;
        String text;

        switch (msg.what) {

            case MSG_DOWNLOADING:
            case MSG_DOWNLOAD_WAIT_NETWORK:

                // A new progress update removes any earlier done or card-missing notice.
                mNm.cancel(R.id.notify_download_done);
                // The ongoing notification is built once per run and then reused, so the start
                // ticker shows only at the beginning.
                if (mNotification == null) {
                    ticker = getString(R.string.notify_start_download);
                    mNotification = new Notification(
                            android.R.drawable.stat_sys_download, ticker, System.currentTimeMillis());
                }
                title = getString(R.string.app_name);
                statusText = getString(R.string.notify_downloading);
                if (msg.what == MSG_DOWNLOAD_WAIT_NETWORK) {
                    statusText = getString(R.string.notify_download_wait_network);
                }
                // The status string is filled with two numbers, arg1 and arg2, such as the
                // position and the list size.
                text = String.format(statusText, msg.arg1, msg.arg2);
                pendingIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);
                mNotification.setLatestEventInfo(this, title, text, pendingIntent);
                mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
                mNm.notify(R.id.notify_downloading, mNotification);

                break;

            case MSG_DOWNLOAD_DONE:

                mNm.cancel(R.id.notify_downloading);
                // Dropping the reference makes the next run build a fresh ongoing notification.
                mNotification = null;

                ticker = getString(R.string.notify_ticker_download_done);
                notification = new Notification(
                        R.drawable.status_icon, ticker, System.currentTimeMillis());
                title = getString(R.string.app_name);
                statusText = getString(R.string.notify_download_done);
                // arg1 holds the list size sent by the worker.
                text = String.format(statusText, msg.arg1);
                // Tapping opens the app through its launch intent, or through a blank intent if
                // none can be built.
                Intent intent = getLaunchIntent();
                if (intent == null) {
                    intent = new Intent();
                }
                pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
                notification.setLatestEventInfo(this, title, text, pendingIntent);

                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                mNm.notify(R.id.notify_download_done, notification);

                break;

            // Uses the same id as the done notice, so one replaces the other.
            case MSG_DOWNLOAD_SDCARD_NOT_AVAIL:

                mNm.cancel(R.id.notify_downloading);
                mNotification = null;

                ticker = getString(R.string.notify_ticker_download_canceled);
                notification = new Notification(
                        R.drawable.status_icon, ticker, System.currentTimeMillis());
                title = getString(R.string.app_name);
                text = getString(R.string.notify_download_sdcard_not_avail);
                intent = getLaunchIntent();
                if (intent == null) {
                    intent = new Intent();
                }
                pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
                notification.setLatestEventInfo(this, title, text, pendingIntent);

                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                mNm.notify(R.id.notify_download_done, notification);

                break;
        }
    }

    /**
     * Any failure, including a package with no launch intent, returns null. The package is cleared
     * and the reset-task and new-task flags are added, so a tap from the notification starts or
     * resumes the app's task.
     */
    Intent getLaunchIntent() {
        Intent intent = null;
        try {
            PackageManager pm = getPackageManager();
            intent = pm.getLaunchIntentForPackage(getPackageName());
            if (!intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                Logger.d(TAG, "add category LAUNCHER in launch intent");
            }
            intent.setPackage(null);
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } catch (Exception e) {
            Logger.w(TAG, "can not get launch intent: " + e);
            intent = null;
        }
        return intent;
    }

    /**
     * A null NetworkInfo, meaning there is no active network, counts as unavailable in both
     * checks.
     */
    boolean isWifiAvail(NetworkInfo info) {
        if (info != null && info.isAvailable() &&
                ConnectivityManager.TYPE_WIFI == info.getType()) {
            return true;
        } else {
            return false;
        }
    }

    boolean isNetworkAvail(NetworkInfo info) {
        if (info != null && info.isAvailable()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Called from the connectivity receiver on the main thread. The flags are set before the
     * wake-up so the worker reads the new state, and the worker is woken only when downloading can
     * resume under the current Wi-Fi-only setting.
     */
    void onNetworkChange(NetworkInfo info) {
        mWifiUp = isWifiAvail(info);
        mNetworkUp = isNetworkAvail(info);
        Logger.d(TAG, "network status change, network up: " + mNetworkUp);
        synchronized (mLock) {
            if (mWifiUp || (!mWifiOnly && mNetworkUp)) {
                mLock.notify();
            }
        }
    }
}
