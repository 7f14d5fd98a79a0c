/*
 * Checks app notices and app alerts against the rule's server. Notices are fetched when
 * MainActivity starts and scheduled as AlarmManager alarms whose intent data carries the rule id.
 * When an alarm reaches AppNoticeReceiver it posts a notification, and tapping that notification
 * opens the splash screen and reports the rule. Alerts are fetched on resume and shown as a dialog
 * after enough time in front, and a click on the dialog's button is reported. The helpers find an
 * alarm by rule id and the server's last request for a path.
 */
package com.ss.android.newmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import com.ss.android.gallery.comic.activity.MainActivity;
import com.ss.android.gallery.comic.activity.SplashActivity;
import com.ss.android.test.ServerRule;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.GregorianCalendar;

/**
 * App notices (fetched at the main screen's start, shown by alarm as notifications) and app
 * alerts (fetched on resuming a screen, shown once the app has been in front long enough).
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeAlertTest {
    @ClassRule
    public static ServerRule server = new ServerRule();

    private Application mApp;
    /**
     * Both fields are set again in setUp for each test, since each test gets a new application.
     */
    private ShadowNotificationManager mNm;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mNm = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void noticeAlarmPostsItsNotificationAndTheTapReportsItAndOpensItsTarget() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        // The alarms are scheduled after a background fetch of the notices, so the test waits
        // until the alarms for both rules exist.
        ServerRule.await(() -> alarm(alarms, 501) != null && alarm(alarms, 502) != null);

        // 501 shows at 09:00, today or, once past, tomorrow
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(alarms, 501);
        // at is today's 09:00 in the local time zone. The alarm may be set for that time or for
        // 24·60·60·1000 = 86,400,000 ms later, the next day.
        GregorianCalendar now = new GregorianCalendar();
        long at = new GregorianCalendar(now.get(GregorianCalendar.YEAR), now.get(GregorianCalendar.MONTH),
                now.get(GregorianCalendar.DATE), 9, 0).getTimeInMillis();
        assertTrue(alarm.getTriggerAtMs() == at || alarm.getTriggerAtMs() == at + 24 * 60 * 60 * 1000L);
        // Firing sends the alarm's broadcast, and idling the looper lets the receiver post the
        // notification.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        // The notification is keyed by the tag appnotice_ plus the rule id, together with the id
        // notify_app_notice.
        Notification n = mNm.getNotification("appnotice_501", R.id.notify_app_notice);
        assertEquals("New comics are in", n.tickerText.toString());
        assertEquals("New comics", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Fresh comic strips arrived this morning", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // the tap reports it and opens the app its package names
        n.contentIntent.send();
        // The tap's report is sent in the background, so the test waits for it below, after
        // checking that the splash screen was started.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(mApp).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), opened.getComponent().getClassName());
        ServerRule.await(() -> request("/service/1/app_notice_action/") != null);
        assertTrue(request("/service/1/app_notice_action/").contains("rule_id=501&action=0"));
    }

    @Test
    public void noticeAlarmWithoutContentPostsNothing() {
        // The intent looks like a scheduled notice alarm, with the alarm URI, rule id and action
        // URL, but it has no content extra.
        Intent intent = new Intent(mApp, AppNoticeReceiver.class)
                .setData(Uri.parse("snssdk://snssdk.com/alarm/503"))
                .putExtra("rule_id", 503L).putExtra("action_url", "http://example.com/");
        mApp.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Without content the receiver posts no notification at all.
        assertEquals(0, mNm.size());

        // putExtra changes the same intent, so the second broadcast differs from the first only by
        // its content.
        mApp.sendBroadcast(intent.putExtra("content", "Hello"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hello", mNm.getNotification("appnotice_503", R.id.notify_app_notice)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** BaseAppData reads the device clock (instrumented, it reads the one the test moves on). */
    @Test
    @Config(instrumentedPackages = "com.ss.android.newmedia.BaseAppData")
    public void alertShowsOnceTheAppWasInFrontForItsLatencyAndItsButtonIsReported() throws Exception {
        // Sets Robolectric's clock to the wall time, so the instrumented BaseAppData starts from
        // current time values.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Robolectric.buildActivity(MainActivity.class).setup();
        // Uptime at resume, the point from which the loop measures how long the app has been in
        // front.
        long resumed = SystemClock.uptimeMillis();
        ServerRule.await(() -> request("/service/2/app_alert/") != null);
        // alert 601 asks for 60 s of use
        while (ShadowDialog.getLatestDialog() == null && SystemClock.uptimeMillis() - resumed < 300000) {
            // Each pass moves the looper clock on 5 s and sleeps 10 ms of real time so background
            // work can land. The loop stops at the first dialog or after 300,000 ms, which is 60
            // passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            Thread.sleep(10);
        }
        // The dialog must not appear before 60,000 ms of uptime have passed since resume.
        assertTrue(SystemClock.uptimeMillis() - resumed >= 60000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals("Enjoying the comics?", shadowOf(dialog).getTitle().toString());
        assertEquals("Tell your friends about this app", shadowOf(dialog).getMessage().toString());
        assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click is reported in the background, hence the wait before the query is checked.
        ServerRule.await(() -> request("/service/1/app_alert_action/") != null);
        assertTrue(request("/service/1/app_alert_action/").contains("rule_id=601&action=0"));
    }

    /**
     * Returns the scheduled alarm whose pending intent has the alarm URI for ruleId as its saved
     * data, or null when none is scheduled yet; the await above polls on that null.
     */
    private static ShadowAlarmManager.ScheduledAlarm alarm(ShadowAlarmManager alarms, long ruleId) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (("snssdk://snssdk.com/alarm/" + ruleId).equals(intent.getDataString())) {
                return alarm;
            }
        }
        return null;
    }

    private static String request(String path) {
        // The leading space matches the gap after the method in a request line such as "GET
        // /service/2/app_alert/...", so the path is looked up as the request target.
        return server.lastRequest(" " + path);
    }
}
