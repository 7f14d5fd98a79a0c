/*
 * Runs Robolectric tests of the settings screen, either hosted alone in BaseSettingActivity, where
 * the fragment is found by the tag "setting_fragment", or shown as MainActivity's "more" tab. The
 * tests click views and read the resulting dialogs, notifications, alarms and started activities
 * through Robolectric shadows. They talk to the local HTTP server that ServerRule runs for the
 * whole class. Work that the app does on background threads is awaited with ServerRule.await, or
 * by polling. The tests cover saving settings across a restart, clearing the cache, the account
 * entry, and every outcome of an update check and APK download.
 */
package com.ss.android.gallery.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TabHost;
import android.widget.TextView;

import com.ss.android.common.app.AbsFragment;
import com.ss.android.common.update.UpdateHelper;
import com.ss.android.common.util.DigestUtils;
import com.ss.android.gallery.base.AppData;
import com.ss.android.gallery.base.ImageManager;
import com.ss.android.gallery.base.R;
import com.ss.android.gallery.base.data.Picture;
import com.ss.android.gallery.base.db.PictureDBManager;
import com.ss.android.gallery.comic.activity.MainActivity;
import com.ss.android.newmedia.NotifyService;
import com.ss.android.sdk.activity.AccountActivity;
import com.ss.android.sdk.activity.LoginActivity;
import com.ss.android.sdk.app.SpipeData;
import com.ss.android.test.ServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class BaseSettingFragmentTest {
    /**
     * A single server serves every test in the class. Its request log, read in the update test
     * through getRequests(), therefore spans all the tests run so far.
     */
    @ClassRule
    public static ServerRule server = new ServerRule();

    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * setup() creates, starts, resumes and shows a brand-new BaseSettingActivity on each call.
     * This is why the update test calls it a second time: it checks what a freshly built screen
     * shows.
     */
    private View openSettings() {
        BaseSettingActivity a = Robolectric.buildActivity(BaseSettingActivity.class).setup().get();
        return a.getSupportFragmentManager().findFragmentByTag("setting_fragment").getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Polls until the latest AlertDialog is a different object from previous, which means a
     * background result has posted a new dialog. Returns that dialog. The comparison is by
     * identity, and previous may be null when no dialog has been shown yet.
     */
    private static AlertDialog awaitDialogAfter(final AlertDialog previous) throws Exception {
        ServerRule.await(() -> ShadowAlertDialog.getLatestAlertDialog() != previous);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The app started anew (its singletons let go) and its settings loaded, as the splash does. */
    private void restartApp() {
        mApp.onCreate();
        AppData.inst().tryInit(mApp);
    }

    /**
     * Looks through every alarm the shadow AlarmManager holds, reading the intent saved in each
     * alarm's PendingIntent. Returns true on the first intent whose component class name is
     * NotifyService. Intents without a component are skipped.
     */
    private static boolean notifyAlarmSet(AlarmManager am) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            ComponentName c = shadowOf(alarm.operation).getSavedIntent().getComponent();
            if (c != null && NotifyService.class.getName().equals(c.getClassName())) return true;
        }
        return false;
    }

    @Test
    public void notifyBoxAndDownloadNumberAreSavedWhenTheTabIsLeftAndSurviveARestart() {
        // Notify is saved as off before AppData loads its settings, so the screen starts unchecked
        // and no alarm exists yet. commit() writes synchronously, so the value is stored before
        // tryInit reads it.
        mApp.getSharedPreferences("app_setting", 0).edit().putBoolean("notify_enabled", false).commit();
        AppData.inst().tryInit(mApp);
        AlarmManager am = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        assertFalse(notifyAlarmSet(am));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabHost host = (TabHost) main.findViewById(android.R.id.tabhost);
        // Switching tabs commits the tab's fragment through a task on the main looper. Idling runs
        // that task, so findFragmentByTag can then find the fragment.
        host.setCurrentTabByTag("more");
        shadowOf(Looper.getMainLooper()).idle();
        View more = main.getSupportFragmentManager().findFragmentByTag("more").getView();
        assertEquals("v1.0 Build 1", text(more, R.id.release_info));
        // "60" is the download number shown before any choice is made.
        assertEquals("60", text(more, R.id.download_number));
        CheckBox notify = (CheckBox) more.findViewById(R.id.checkbox_notify);
        assertFalse(notify.isChecked());

        notify.performClick();
        more.findViewById(R.id.download).performClick();
        // Picks the fifth entry of the list dialog, which the next line shows to be "100".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        assertEquals("100", text(more, R.id.download_number));
        // Checking the box has not yet scheduled the alarm. Settings are written only when the tab
        // is left, as the lines after this one show.
        assertFalse(notifyAlarmSet(am));
        host.setCurrentTabByTag("recent");
        shadowOf(Looper.getMainLooper()).idle();

        // Leaving the "more" tab saved notify as on and scheduled the NotifyService alarm.
        assertTrue(notifyAlarmSet(am));
        restartApp();
        // A new settings screen, built after the restart, shows the values read back from storage.
        View settings = openSettings();
        assertEquals("100", text(settings, R.id.download_number));
        assertTrue(((CheckBox) settings.findViewById(R.id.checkbox_notify)).isChecked());
    }

    /**
     * Has an empty body: only its class identity matters, since the test compares classes exactly.
     */
    public static class OwnSettingFragment extends BaseSettingFragment {
    }

    public static class OwnMainActivity extends MainActivity {
        @Override
        protected Class<? extends AbsFragment> getMoreClass() {
            return OwnSettingFragment.class;
        }
    }

    @Test
    public void aMainScreensOwnSettingsFragmentFillsTheMoreTab() {
        OwnMainActivity main = Robolectric.buildActivity(OwnMainActivity.class).setup().get();
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("more");
        shadowOf(Looper.getMainLooper()).idle();
        // The exact class is compared, so an instance of BaseSettingFragment itself would fail
        // this check.
        assertEquals(OwnSettingFragment.class, main.getSupportFragmentManager().findFragmentByTag("more").getClass());
    }

    @Test
    public void clearCacheAsksThenEmptiesTheCacheButKeepsFavoritesFiles() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        View settings = openSettings();
        // Stores a favored picture in the database. Its cached file is named by the md5 hex of
        // mUrl, which makes it the file expected to survive the clear.
        Picture fav = new Picture();
        fav.mTag = "funny";
        fav.mId = 1;
        fav.mUrl = server.server.getBaseUrl() + "/pic/large/1.png";
        fav.mMiddle = server.server.getBaseUrl() + "/pic/bmiddle/1.png";
        fav.mIsFavored = true;
        PictureDBManager.getInstance(mApp).addFavored(fav);
        ImageManager im = new ImageManager(mApp);
        File kept = new File(im.getImagePath(DigestUtils.md5Hex(fav.mUrl)));
        // A cached file for a URL that no favorite holds; clearing should delete it.
        File other = new File(im.getImagePath(DigestUtils.md5Hex(server.server.getBaseUrl() + "/pic/large/2.png")));
        // Only existence matters, so both files are created empty once their directories exist.
        for (File f : new File[] {kept, other}) {
            f.getParentFile().mkdirs();
            new FileOutputStream(f).close();
        }

        settings.findViewById(R.id.clear).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.hint_confirm_clear), shadowOf(ask).getMessage().toString());
        // Nothing is deleted while the confirmation dialog is only showing.
        assertTrue(other.exists());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming shows a second dialog while the clear runs. That dialog closing marks the end
        // of the clear, and only then are the files checked.
        final AlertDialog clearing = awaitDialogAfter(ask);
        ServerRule.await(() -> !clearing.isShowing());
        assertTrue(kept.exists());
        assertFalse(other.exists());
    }

    @Test
    public void accountEntryOpensLoginWithoutASessionAndAccountWithOne() throws Exception {
        // There is no session yet, so the account entry starts LoginActivity.
        // getNextStartedActivity removes that intent from the queue.
        View settings = openSettings();
        settings.findViewById(R.id.account).performClick();
        Intent login = shadowOf(mApp).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        // signing in, as the platform's page hands the callback to the app
        HttpURLConnection c = (HttpURLConnection) new URL(server.server.getBaseUrl()
                + "/auth/login/?platform=sina_weibo").openConnection();
        // With redirects not followed, the Location header holds the callback URL, which carries
        // session_key as a query parameter.
        c.setInstanceFollowRedirects(false);
        String callback = c.getHeaderField("Location");
        SpipeData.instance().refreshUserInfo(mApp, Uri.parse(callback).getQueryParameter("session_key"));
        ServerRule.await(() -> SpipeData.instance().isSessionValid());
        // The same settings view, not a rebuilt one, now shows the signed-in user's name.
        assertEquals(SpipeData.instance().getUserName(), text(settings, R.id.account_entry));
        // With a valid session, the same entry opens AccountActivity instead.
        settings.findViewById(R.id.account).performClick();
        assertEquals(AccountActivity.class.getName(),
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void checkUpdateShowsWhatsNewThenDownloadsTheNewVersionAndOffersToInstallIt() throws Exception {
        View settings = openSettings();
        settings.findViewById(R.id.update).performClick();
        // The click shows a "checking" dialog at once. The result dialog replaces it when the
        // server answers, and the checking dialog is dismissed by then.
        AlertDialog checking = ShadowAlertDialog.getLatestAlertDialog();
        AlertDialog avail = awaitDialogAfter(checking);
        assertFalse(checking.isShowing());
        // The dialog's message is the server's release notes for the new version, joined with
        // newlines.
        assertEquals("Pictures load faster\nA new GIF section\nComments on every picture",
                shadowOf(avail).getMessage().toString());
        // The found version is remembered, so a freshly built screen also shows "1.1" in its
        // found_update label.
        assertEquals(mApp.getString(R.string.found_update, "1.1"), text(openSettings(), R.id.found_update));

        avail.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Confirming starts the download. Once it is done, the "download ok" notification is
        // posted and the "downloading" one has been removed.
        ServerRule.await(() -> shadowOf(nm).getNotification(R.id.ssl_notify_download_ok) != null);
        assertNull(shadowOf(nm).getNotification(R.id.ssl_notify_downloading));
        File apk = UpdateHelper.getInstance().getUpdateReadyApk();
        // 65536 bytes is the size the test server serves for the APK.
        assertEquals(65536, apk.length());
        Notification ready = shadowOf(nm).getNotification(R.id.ssl_notify_download_ok);
        // The ready notification's tap intent asks the system to view the saved APK, by its path
        // and with the package-archive MIME type, which is how an install is offered.
        Intent install = shadowOf(ready.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(apk.getPath(), install.getData().getPath());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The server logs requests as "METHOD path", so this line proves the APK came from the
        // local server.
        assertTrue(server.server.getRequests().contains("GET /download/com.ss.android.gallery.comic.apk"));
    }

    @Test
    public void anUpdateResultAfterTheScreenIsClosedIsDropped() throws Exception {
        // The controller is kept so the test can move the activity through its lifecycle while the
        // check is still running.
        ActivityController<BaseSettingActivity> controller = Robolectric.buildActivity(BaseSettingActivity.class).setup();
        BaseSettingFragment fragment = (BaseSettingFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag("setting_fragment");
        fragment.getView().findViewById(R.id.update).performClick();
        AlertDialog checking = ShadowAlertDialog.getLatestAlertDialog();
        // The screen is destroyed before the update result arrives.
        controller.pause().stop().destroy();
        // Polls for up to 10 seconds for the worker to post MSG_UPDATE_AVAIL. The main looper is
        // not idled meanwhile, so the message stays queued and hasMessages can see it.
        long end = System.currentTimeMillis() + 10000;
        while (!fragment.mHandler.hasMessages(BaseSettingFragment.MSG_UPDATE_AVAIL) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(fragment.mHandler.hasMessages(BaseSettingFragment.MSG_UPDATE_AVAIL));
        // Running the queued message after the destroy must not open a dialog, so the latest
        // dialog is still the checking one.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(checking, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theNewestVersionInstalledSaysNoUpdate() throws Exception {
        // Raising the installed version code to 2 makes the app count as up to date. The app is
        // then restarted so the check runs from the changed package info.
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).versionCode = 2;
        restartApp();
        View settings = openSettings();
        settings.findViewById(R.id.update).performClick();
        AlertDialog none = awaitDialogAfter(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(mApp.getString(R.string.no_update_version), shadowOf(none).getMessage().toString());
        // No update was found, so the found_update label stays empty.
        assertEquals("", text(settings, R.id.found_update));
    }

    @Test
    public void aNetworkErrorIsSaidAndABrokenDownloadEndsInAFailureNotice() throws Exception {
        // Binds a free port and closes it at once, leaving an address where nothing listens, so
        // connections to it fail.
        ServerSocket s = new ServerSocket(0);
        String dead = "http://127.0.0.1:" + s.getLocalPort();
        s.close();
        // The current API base is saved so the finally block can restore it for the tests that
        // follow.
        String base = System.getProperty("ss.api.base");
        View settings = openSettings();
        try {
            // While ss.api.base points at the dead address, the update check fails and the
            // network_error message is shown.
            System.setProperty("ss.api.base", dead);
            settings.findViewById(R.id.update).performClick();
            AlertDialog error = awaitDialogAfter(ShadowAlertDialog.getLatestAlertDialog());
            assertEquals(mApp.getString(R.string.network_error), shadowOf(error).getMessage().toString());

            // The base is restored so the check finds the update. It is then pointed at the dead
            // address again before confirming, so the APK download that follows fails.
            System.setProperty("ss.api.base", base);
            settings.findViewById(R.id.update).performClick();
            AlertDialog avail = awaitDialogAfter(ShadowAlertDialog.getLatestAlertDialog());
            System.setProperty("ss.api.base", dead);
            avail.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
            ServerRule.await(() -> shadowOf(nm).getNotification(R.id.ssl_notify_download_fail) != null);
            assertEquals(mApp.getString(R.string.ssl_download_fail),
                    shadowOf(shadowOf(nm).getNotification(R.id.ssl_notify_download_fail)).getContentTitle());
            // After the failure, no APK is ready and UpdateHelper no longer reports an update in
            // progress.
            assertNull(UpdateHelper.getInstance().getUpdateReadyApk());
            assertFalse(UpdateHelper.getInstance().isUpdating());
        } finally {
            System.setProperty("ss.api.base", base);
        }
    }
}
