/*
 * Drives the update-count notification end to end on Robolectric. Opening the splash screen
 * schedules an alarm, and runAlarm fires it by starting NotifyService with the alarm's saved
 * intent; the service's request to the test server then decides what gets posted. Expected counts
 * and next-run times are not hard-coded: notify replays the recorded tag timestamp to the server,
 * so the assertions follow whatever the server's data answers. setUp fills the per-test shadows
 * that both tests read.
 */
package com.ss.android.newmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.ss.android.gallery.base.AppData;
import com.ss.android.gallery.comic.activity.SplashActivity;
import com.ss.android.test.ServerRule;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The update-count notification: the app's init schedules NotifyService by alarm; the service
 * asks the server how many pictures are new since the tags' timestamps and says so.
 */
@RunWith(RobolectricTestRunner.class)
public class NotifyServiceTest {
    @ClassRule
    public static ServerRule server = new ServerRule();

    private Application mApp;
    private ShadowNotificationManager mNm;
    private ShadowAlarmManager mAlarms;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mNm = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
        mAlarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        // a phone with a device id, whose user has left the app when the alarm fires
        shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
        shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(new ArrayList<ActivityManager.RunningAppProcessInfo>());
    }

    @Test
    public void newPicturesPostTheCountThatOpensTheAppAndTheNextRunFollowsTheServer() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        runAlarm();
        // No tag timestamp has been stored yet, so the service sends the comic tag with timestamp
        // 0.
        assertTrue(request("/service/1/app_notify/").contains("tag_timestamp=comic__0"));

        // Asking the server the same question gives the count and next_time that the service must
        // have received.
        JSONObject answer = notify("comic__0");
        int number = answer.getJSONObject("data").getInt("update_number");
        assertTrue(number > 0);
        // The notification is looked up by the fixed id R.id.ssl_notify_update_number, and both
        // its ticker and its body format the same count.
        Notification n = mNm.getNotification(R.id.ssl_notify_update_number);
        assertEquals(mApp.getString(R.string.app_notify_ticker, number), n.tickerText.toString());
        assertEquals(mApp.getString(R.string.app_notify_content, number),
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification must relaunch SplashActivity with the from-notification flag
        // set.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra(NotifyService.BUNDLE_FROM_NOTIFICATION, false));

        // the next run is set for the half hour the server named, within the two hours' spread
        int next = answer.getInt("next_time");
        // next_time must reach both the in-memory AppData and the persisted app_setting
        // preference.
        assertEquals(next, AppData.inst().getNotifyTime());
        assertEquals(next, mApp.getSharedPreferences("app_setting", 0).getInt("server_notify_time", -1));
        GregorianCalendar now = new GregorianCalendar();
        // next_time counts half hours from local midnight, so 20 gives 10:00 today. If that is no
        // more than 15 minutes ahead (for example, when it is now 09:50), the run moves to 10:00
        // tomorrow; the alarm may then fall anywhere in the two hours after that time.
        long at = new GregorianCalendar(now.get(GregorianCalendar.YEAR), now.get(GregorianCalendar.MONTH),
                now.get(GregorianCalendar.DATE)).getTimeInMillis() + next * 30 * 60 * 1000L;
        if (at <= System.currentTimeMillis() + 15 * 60 * 1000) {
            at += 24 * 60 * 60 * 1000L;
        }
        List<ShadowAlarmManager.ScheduledAlarm> alarms = mAlarms.getScheduledAlarms();
        // Exactly one alarm remains after the run: the one for the next run.
        assertEquals(1, alarms.size());
        long trigger = alarms.get(0).getTriggerAtMs();
        assertTrue(trigger >= at && trigger <= at + 2 * 60 * 60 * 1000L);
    }

    @Test
    public void noNewPicturesSinceTheTagWasSeenPostsNothing() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        AppData.inst().updateTagTimestamp(mApp, "comic");
        runAlarm();
        // The stored timestamp is now a real time, so its digits are pulled out of the request to
        // replay the very same question to the server.
        String timestamp = request("/service/1/app_notify/").replaceAll(".*tag_timestamp=comic__(\\d+).*", "$1");
        // A zero count must leave nothing under the update-count notification id.
        assertEquals(0, notify("comic__" + timestamp).getJSONObject("data").getInt("update_number"));
        assertNull(mNm.getNotification(R.id.ssl_notify_update_number));
    }

    /** Fires the scheduled alarm: the system starts NotifyService with the alarm's intent. */
    private void runAlarm() throws Exception {
        // The alarm's PendingIntent carries the intent the system would deliver, and that intent
        // must target NotifyService.
        ShadowAlarmManager.ScheduledAlarm alarm = mAlarms.getNextScheduledAlarm();
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NotifyService.class.getName(), intent.getComponent().getClassName());
        // create and startCommand run the service as the system would. Its work finishes
        // asynchronously, hence the wait until it stops itself. Idling the main looper afterwards
        // runs whatever the service posted back, such as the notification.
        final NotifyService service = Robolectric.buildService(NotifyService.class, intent).create()
                .startCommand(0, 1).get();
        ServerRule.await(() -> shadowOf(service).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String request(String path) {
        // Returns the server's record of the last POST to path; the record includes the parameters
        // that were sent.
        return server.lastRequest("POST " + path);
    }

    private static JSONObject notify(String tagTimestamp) throws Exception {
        // Asks the server directly what it answers for a tag timestamp, which gives the expected
        // count and next_time.
        return server.get("/service/1/app_notify/?tag_timestamp=" + tagTimestamp);
    }
}
