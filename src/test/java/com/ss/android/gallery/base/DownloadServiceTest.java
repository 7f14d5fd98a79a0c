package com.ss.android.gallery.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.TabHost;

import com.ss.android.common.util.DigestUtils;
import com.ss.android.gallery.base.data.Picture;
import com.ss.android.gallery.base.activity.TabedTagActivity;
import com.ss.android.gallery.comic.activity.MainActivity;
import com.ss.android.gallery.comic.activity.SplashActivity;
import com.ss.android.test.ServerRule;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Offline download: the download buttons hand a list of the chosen number of pictures to
 * DownloadService, which fills the image cache with their large images and tells its progress.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * One server serves the whole class and its request log builds up across tests, so most
     * request checks compare counts taken before and after.
     */
    @ClassRule
    public static ServerRule server = new ServerRule();

    private Application mApp;
    private ShadowNotificationManager mNm;
    private ServiceController<DownloadService> mService;

    @Before
    public void setUp() {
        // Each test starts with storage mounted; some tests unmount it later.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mApp = RuntimeEnvironment.getApplication();
        mNm = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * The process ends with the test: its worker must not wait on into the next one, nor its list
     * be handed to the next one's worker.
     */
    @After
    public void tearDown() {
        // Every test must assign mService, either through startService or directly, or this line
        // throws.
        mService.destroy();
        // A new list replaces the static one, so the next test's worker cannot pick up this test's
        // pictures.
        DownloadService.mTodoList = new ArrayList<Picture>();
    }

    @Test
    public void recentTabButtonDownloadsTheChosenNumberWithProgressThenDoneAndQuitStopsIt() throws Exception {
        // the splash's init starts the service; the user chose 20 pictures in the settings
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash's setup asked for the service to start; startService now runs that request.
        startService();
        // The number is set before MainActivity is built, and the recent button then asks for
        // count=20.
        AppData.inst().setDownloadNumber(20);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("recent");
        // Idling lets the switched tab's fragment attach before its view is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        main.getSupportFragmentManager().findFragmentByTag("recent").getView()
                .findViewById(R.id.download).performClick();

        // The test fetches the same list itself to learn which large images to expect.
        List<String> large = largeUrls("/gallery/1/recent/?tag=comic&count=20");
        assertEquals(20, large.size());
        ServerRule.await(() -> DownloadService.mTodoList.size() == 20);
        // the worker runs on its own; its notices wait on the main thread
        long end = System.currentTimeMillis() + 20000;
        // Polls for up to 20 s of real time until all images are cached and the service reports it
        // is no longer downloading.
        while (!(cached(large) && !DownloadService.isDownloading()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(cached(large));
        Notification ongoing = null;
        // Runs queued main-thread tasks one at a time and keeps the last progress notice seen
        // before the done notice appears.
        while (mNm.getNotification(R.id.notify_download_done) == null) {
            if (mNm.getNotification(R.id.notify_downloading) != null) {
                ongoing = mNm.getNotification(R.id.notify_downloading);
            }
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertNotNull(ongoing);
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The last progress notice shows 19 of 20, and the ongoing notice is gone once the done
        // notice replaces it.
        assertEquals(mApp.getString(R.string.notify_downloading, 19, 20), text(ongoing));
        assertNull(mNm.getNotification(R.id.notify_downloading));
        assertEquals(mApp.getString(R.string.notify_download_done, 20), text(mNm.getNotification(R.id.notify_download_done)));

        // back twice quits: the service is stopped and its notices go
        main.onBackPressed();
        // The second back press quits the app, which stops the service, clears mExplicitStarted
        // and removes every notification.
        main.onBackPressed();
        assertEquals(DownloadService.class.getName(),
                shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
        assertFalse(DownloadService.mExplicitStarted);
        assertEquals(0, mNm.size());
    }

    @Test
    public void tabedTagButtonChecksStorageAndNetworkAndAsksOnMobileData() throws Exception {
        Intent intent = new Intent(mApp, TabedTagActivity.class).putExtra("tag", "comic");
        TabedTagActivity activity = Robolectric.buildActivity(TabedTagActivity.class, intent).setup().get();
        startService();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the default active network so that it can be restored after it is set to null.
        NetworkInfo mobile = cm.getActiveNetworkInfo();

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        activity.findViewById(R.id.download).performClick();
        // Without storage the button only shows a toast.
        assertEquals(mApp.getString(R.string.hint_sdcard_not_avail), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.findViewById(R.id.download).performClick();
        assertEquals(mApp.getString(R.string.hint_network_not_avail), ShadowToast.getTextOfLatestToast());
        // Without a network it shows a toast and fetches no list.
        assertEquals(0, requests("count=60"));

        // on mobile data it asks first; confirming fetches the default 60 of the recent list
        shadowOf(cm).setActiveNetworkInfo(mobile);
        activity.findViewById(R.id.download).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mApp.getString(R.string.hint_confirm_download), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        List<String> large = largeUrls("/gallery/1/recent/?tag=comic&count=60");
        // After confirming, the test waits for the done notice, then checks that every listed
        // image is cached and that the notice counts the items actually served.
        ServerRule.await(() -> mNm.getNotification(R.id.notify_download_done) != null);
        assertTrue(cached(large));
        assertEquals(mApp.getString(R.string.notify_download_done, large.size()),
                text(mNm.getNotification(R.id.notify_download_done)));
    }

    @Test
    public void withoutStorageTheServiceDropsTheListAndSaysSo() throws Exception {
        // the recent tab's button hands the list over without checking the storage
        Robolectric.buildActivity(SplashActivity.class).setup();
        startService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Storage is removed only after MainActivity is built, right before the press.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // A baseline count of large-image requests; an equal count afterwards shows the service
        // requested none.
        int pictures = requests("GET /pic/large/");
        main.getSupportFragmentManager().findFragmentByTag("recent").getView()
                .findViewById(R.id.download).performClick();
        ServerRule.await(() -> mNm.getNotification(R.id.notify_download_done) != null);
        assertEquals(mApp.getString(R.string.notify_download_sdcard_not_avail),
                text(mNm.getNotification(R.id.notify_download_done)));
        // The done notice carries the storage message, and no progress notice is left.
        assertNull(mNm.getNotification(R.id.notify_downloading));
        assertEquals(pictures, requests("GET /pic/large/"));
    }

    @Test
    public void wifiOnlyWaitsWhenWifiGoesAndMobileStaysActive() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is a connected mobile network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // The wifi-only flag is static, so the finally block resets it for later tests.
        DownloadService.setWifiOnly(true);
        try {
            DownloadService.setExplicitStarted(true);
            mService = Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
            // the broadcast is about wifi going, which is still available but no longer connected
            NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
            // The broadcast reports wifi disconnected while mobile stays active; with wifi-only
            // set, the service has to wait.
            mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                    .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
            shadowOf(Looper.getMainLooper()).idle();

            int pictures = requests("GET /pic/large/");
            // Builds pictures with only their URL set, from the first three large URLs the server
            // lists.
            List<Picture> list = new ArrayList<Picture>();
            for (String url : largeUrls("/gallery/1/recent/?tag=comic&count=3")) {
                Picture p = new Picture();
                p.mUrl = url;
                list.add(p);
            }
            DownloadService.notifyDownloadList(list);
            String waiting = mApp.getString(R.string.notify_download_wait_network, 0, 3);
            // The waiting notice shows 0 of 3 done, and the unchanged count shows that no large
            // image was requested.
            ServerRule.await(() -> mNm.getNotification(R.id.notify_downloading) != null
                    && waiting.equals(text(mNm.getNotification(R.id.notify_downloading))));
            assertEquals(pictures, requests("GET /pic/large/"));
        } finally {
            DownloadService.setWifiOnly(false);
        }
    }

    private static int requests(String part) {
        int n = 0;
        // Counts the requests in the class-wide log that contain the given text.
        for (String request : server.server.getRequests()) {
            if (request.contains(part)) n++;
        }
        return n;
    }

    /** Starts the service the way the system would for the start request the app made. */
    private void startService() {
        // Takes the next recorded start intent, checks that it targets DownloadService, and runs
        // create and startCommand with it (flags 0, start id 1).
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        mService = Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
    }

    private boolean cached(List<String> urls) {
        ImageManager im = new ImageManager(mApp);
        for (String url : urls) {
            // Cache entries are keyed by the MD5 hex of the URL. Any missing entry gives false,
            // and an empty list gives true.
            if (!im.isImageDownloaded(DigestUtils.md5Hex(url))) {
                return false;
            }
        }
        return true;
    }

    private static String text(Notification n) {
        // String.valueOf turns a missing text into "null" instead of throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static List<String> largeUrls(String path) throws Exception {
        // Reads data[].large_url from the server's JSON answer for the given path.
        JSONArray data = server.get(path).getJSONArray("data");
        List<String> urls = new ArrayList<String>();
        for (int i = 0; i < data.length(); i++) {
            urls.add(data.getJSONObject(i).getString("large_url"));
        }
        return urls;
    }
}
