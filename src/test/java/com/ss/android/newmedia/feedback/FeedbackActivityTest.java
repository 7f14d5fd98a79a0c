/*
 * Exercises the feedback screen against the test server. openFeedback reaches the screen through
 * the settings screen's button and waits for its list request; each test then types, sends or
 * reads back the list. The list starts with the welcome entry, so user and server items begin at
 * index 1. Which earlier items the server returns depends on the device id, which only the history
 * test sets.
 */
package com.ss.android.newmedia.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;

import com.ss.android.gallery.base.activity.BaseSettingActivity;
import com.ss.android.newmedia.R;
import com.ss.android.test.ServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    @ClassRule
    public static ServerRule server = new ServerRule();

    /** Opened as the settings screen opens it. */
    private FeedbackActivity openFeedback() throws Exception {
        BaseSettingActivity settings = Robolectric.buildActivity(BaseSettingActivity.class).setup().get();
        settings.findViewById(R.id.feedback).performClick();
        // The settings click only records an intent. The feedback activity is then built from that
        // same intent, so it starts as the app would start it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), intent.getComponent().getClassName());
        FeedbackActivity a = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        // Returning only after the list request has gone out keeps tests from reading the list
        // before the first load.
        ServerRule.await(() -> server.server.getRequests().toString().contains("/feedback/1/list/"));
        return a;
    }

    private static String itemText(ListView list, int i) {
        // Adapter items are FeedbackItem objects, and only their content text is compared.
        return ((FeedbackItem) list.getAdapter().getItem(i)).content;
    }

    @Test
    public void feedbackWithContactIsSentAndListedUnderTheWelcome() throws Exception {
        FeedbackActivity a = openFeedback();
        ListView list = (ListView) a.findViewById(R.id.normal_item_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(a.getString(R.string.info_welcome), itemText(list, 0));

        ((EditText) a.findViewById(R.id.feedback_input_text)).setText("图片加载太慢了");
        ((EditText) a.findViewById(R.id.feedback_contact)).setText("reader@mail.example");
        a.findViewById(R.id.feedback_send_button).performClick();
        // Sending completes asynchronously; the sent text appears as the second row once it is
        // done.
        ServerRule.await(() -> list.getAdapter().getCount() == 2);
        assertEquals("图片加载太慢了", itemText(list, 1));
        assertTrue(server.server.getFeedbackContents().contains("图片加载太慢了"));
        // The contact is sent form-encoded, so its @ shows as %40 in the recorded request.
        assertTrue(server.server.getRequests().toString().contains("contact=reader%40mail.example"));

        // shown again when the screen is opened later
        a.finish();
        // Reopening loads the list from the server again, and the sent text comes back after the
        // welcome.
        ListView again = (ListView) openFeedback().findViewById(R.id.normal_item_list);
        ServerRule.await(() -> again.getAdapter().getCount() == 2);
        assertEquals("图片加载太慢了", itemText(again, 1));
    }

    @Test
    public void thisDevicesEarlierFeedbackAndTheRepliesAreListed() throws Exception {
        // With this device id, the server has one question and one reply on record. They are
        // listed after the welcome, typed as user and server items.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
        ListView list = (ListView) openFeedback().findViewById(R.id.normal_item_list);
        ServerRule.await(() -> list.getAdapter().getCount() == 3);
        assertEquals("收藏的图片能同步到新手机吗？", itemText(list, 1));
        assertEquals(FeedbackItem.TYPE_USER, ((FeedbackItem) list.getAdapter().getItem(1)).type);
        assertEquals("可以，登录后在收藏页点同步即可。", itemText(list, 2));
        assertEquals(FeedbackItem.TYPE_SERVER, ((FeedbackItem) list.getAdapter().getItem(2)).type);
    }

    @Test
    public void tooShortFeedbackIsRefusedAndNotSent() throws Exception {
        FeedbackActivity a = openFeedback();
        // Requests are counted before the click, so only those caused by the send attempt are
        // checked below.
        int requests = server.server.getRequests().size();
        EditText input = (EditText) a.findViewById(R.id.feedback_input_text);
        // Padding with spaces does not make the text long enough: the dialog refuses it, the input
        // is cleared and no post_message request goes out.
        input.setText("  好 ");
        a.findViewById(R.id.feedback_send_button).performClick();
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.info_too_less), shadowOf(refused).getMessage().toString());
        assertEquals("", input.getText().toString());
        assertFalse(server.server.getRequests().subList(requests, server.server.getRequests().size())
                .toString().contains("post_message"));
    }
}
