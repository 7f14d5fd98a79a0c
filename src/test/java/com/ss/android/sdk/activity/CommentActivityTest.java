/*
 * Tests the comments screen of one picture against the test server. open installs a SpipeItem for
 * the given id as SpipeData's current item and waits for the first page, so each test starts from
 * loaded rows; signIn supplies a session when an action needs one. rows and row read the ListView
 * through its adapter, leaving out footer views. Comment ids and texts come from the server's data
 * for each item id, and one test first adds comments through the server's own post endpoint.
 */
package com.ss.android.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.android.newmedia.R;
import com.ss.android.sdk.CommentDialog;
import com.ss.android.sdk.SpipeCore;
import com.ss.android.sdk.SpipeItem;
import com.ss.android.sdk.app.ActionThread2;
import com.ss.android.sdk.app.CommentActionThread;
import com.ss.android.sdk.app.SpipeData;
import com.ss.android.sdk.data.CommentItem;
import com.ss.android.test.ServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The comments of an item: paging in both orders, quick actions, writing, and the error paths. */
@RunWith(RobolectricTestRunner.class)
public class CommentActivityTest {
    @ClassRule
    public static ServerRule server = new ServerRule();

    /** SpipeData holds its item weakly; the test keeps it alive. */
    private SpipeItem mItem;

    /** Makes the picture SpipeData's current item and opens the comments screen on it. */
    private CommentActivity open(long id) throws Exception {
        // Only the tag, comic, and the id are filled in; the other getters return null.
        mItem = new SpipeItem(SpipeCore.ItemType.IMAGE, id) {
            public String getDataTitle() { return null; }
            public String getDataUrl() { return null; }
            public String getDefaultComment(Context context) { return null; }
            public String getQuickShareContent(Context context) { return null; }
            public String getTag() { return "comic"; }
            public long getId() { return mTagId; }
        };
        SpipeData.instance().setSpipeItem(mItem);
        CommentActivity activity = Robolectric.buildActivity(CommentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class)).setup().get();
        // mLoading drops once the first page request has finished, whether it succeeded or not;
        // the failure test depends on that to get past open.
        ServerRule.await(() -> !activity.mLoading);
        return activity;
    }

    private static String signIn(Activity activity) throws Exception {
        String callback = LoginActivityTest.platformPage(SpipeData.getLoginUrl(SpipeCore.getAppId(), "sina_weibo", null));
        SpipeData.instance().onAuthActivityResult(activity, Activity.RESULT_OK, new Intent().putExtra("callback", callback));
        ServerRule.await(() -> SpipeData.instance().isSessionValid());
        return SpipeData.instance().getSession();
    }

    private static int rows(CommentActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.ss_list);
        // Once footers are added, ListView wraps its adapter and the count includes them, so
        // subtracting the footer views leaves only the comment rows.
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    private static String row(CommentActivity activity, int n) {
        ListView list = (ListView) activity.findViewById(R.id.ss_list);
        // The row view is built fresh from the adapter, so this works for rows that are not on
        // screen.
        return ((TextView) list.getAdapter().getView(n, null, list).findViewById(R.id.ss_content)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the n-th comment and then the action at index (digg, bury, reply) in its popup. */
    private static void tapAction(CommentActivity activity, int n, int action) {
        ListView list = (ListView) activity.findViewById(R.id.ss_list);
        list.performItemClick(list.getAdapter().getView(n, null, list), n, n);
        // The row click opens a popup whose tracks container holds one child per action, in that
        // order.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((ViewGroup) popup.findViewById(com.ss.android.common.R.id.tracks)).getChildAt(action).performClick();
    }

    @Test
    public void commentsListAndPageInBothOrders() throws Exception {
        // The session is cut out of the callback text: it starts after session_key=, which is 12
        // characters, and runs up to the first &. For example, session_key=abc& gives abc.
        String session = LoginActivityTest.platformPage(SpipeData.getLoginUrl(SpipeCore.getAppId(), "sina_weibo", null));
        session = session.substring(session.indexOf("session_key=") + 12, session.indexOf('&'));
        // Twenty comments, c1 to c20, are posted straight to the server. With its 3 existing
        // comments, item 1001 then holds 23, more than one page of 20.
        for (int i = 1; i <= 20; i++) {
            assertEquals(200, server.post("/2/data/post_message/", "session_key=" + session + "&tag_id=1001&is_comment=1&text=c" + i));
        }

        CommentActivity activity = open(1001);
        assertEquals("评论", text(activity, R.id.title));
        assertEquals("按时间", text(activity, R.id.ss_comment_sort));
        // The default order starts with an existing comment. A page holds 20 rows, and the more
        // button loads the last 3.
        assertEquals(20, rows(activity));
        assertEquals("This is exactly my Monday", row(activity, 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ss_more).getVisibility());
        activity.findViewById(R.id.ss_more).performClick();
        ServerRule.await(() -> rows(activity) == 23);
        assertEquals("Needs more coffee", row(activity, 22));
        // With all 23 rows loaded, the footer content is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.ss_footer_content).getVisibility());

        // Switching order reloads from the first page, and in this order the newest posted
        // comment, c20, comes first.
        activity.findViewById(R.id.ss_comment_sort).performClick();
        ServerRule.await(() -> rows(activity) == 20);
        assertEquals("按热度", text(activity, R.id.ss_comment_sort));
        assertEquals("c20", row(activity, 0));
        activity.findViewById(R.id.ss_more).performClick();
        ServerRule.await(() -> rows(activity) == 23);
        assertEquals("This is exactly my Monday", row(activity, 22));

        // Switching back must reuse the 23 rows already loaded for the first order, so the count
        // is back at once and no new request is made. The last request is still the recent-order
        // page fetched from offset 20.
        int requests = server.server.getRequests().size();
        activity.findViewById(R.id.ss_comment_sort).performClick();
        assertEquals(23, rows(activity));
        assertEquals("This is exactly my Monday", row(activity, 0));
        assertEquals(requests, server.server.getRequests().size());
        assertTrue(server.server.getRequests().get(requests - 1).contains("offset=20&tag_id=1001&sort=recent"));
    }

    @Test
    public void aCommentsDiggCountsOnceAndAReplyPostsFirst() throws Exception {
        CommentActivity activity = open(1002);
        signIn(activity);
        assertEquals("Our printer is the same", row(activity, 0));

        tapAction(activity, 0, 0);
        // The success toast shows right away, and the test then waits for the comment_action
        // request to go out.
        assertEquals("顶成功", ShadowToast.getTextOfLatestToast());
        ServerRule.await(() -> server.server.getRequests().get(server.server.getRequests().size() - 1).contains("comment_action"));
        tapAction(activity, 0, 0);
        // A second digg on the same comment is answered locally. The popup title shows the count
        // already raised to 6, and only one request for comment 5004 reaches the server.
        assertEquals("你已经顶过了", ShadowToast.getTextOfLatestToast());
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("已顶(6)", ((TextView) popup.findViewById(com.ss.android.common.R.id.tv_title)).getText().toString());
        assertEquals(1, server.server.getRequests().stream().filter(r -> r.contains("comment_action") && r.contains("comment_id=5004")).count());

        tapAction(activity, 1, 2);
        // Replying opens the comment dialog prefilled with @ and the commenter's name, so typed
        // text follows it.
        CommentDialog dialog = (CommentDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        EditText input = (EditText) dialog.findViewById(R.id.ss_share_text);
        assertEquals("@Sketchbook ", input.getText().toString());
        input.append("so true");
        dialog.findViewById(R.id.ss_share_btn).performClick();
        // The posted reply is inserted at the top, taking the list from 2 rows to 3, and the
        // dialog closes.
        ServerRule.await(() -> rows(activity) == 3);
        assertFalse(dialog.isShowing());
        assertEquals("@Sketchbook so true", row(activity, 0));
        assertEquals("@Sketchbook so true", server.server.getCommentTexts(1002).get(0));
    }

    @Test
    public void aSuccessfulCommentOrItemActionReportsSuccessAlone() throws Exception {
        // Opening item 1003 also sets mItem, the item that ActionThread2 acts on.
        open(1003);
        List<Integer> messages = new ArrayList<Integer>();
        // Both threads report through this main-looper handler. Recording every what value shows
        // whether anything besides the success message was sent.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        };
        CommentItem comment = new CommentItem();
        comment.mId = 5005;
        Thread t = new CommentActionThread(RuntimeEnvironment.getApplication(), handler, "digg", comment);
        // Joining each thread before starting the next keeps the two messages in a fixed order.
        t.start();
        t.join();
        t = new ActionThread2(RuntimeEnvironment.getApplication(), handler, "digg", mItem);
        t.start();
        t.join();
        // The messages sit in the main looper's queue until it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(SpipeData.MSG_COMMENT_ACTION_OK, SpipeData.MSG_ACTION_OK), messages);
    }

    @Test
    public void writingAsksForASignInFirstThenPostsTheCommentFirst() throws Exception {
        CommentActivity activity = open(1005);
        // Without a session, writing starts LoginActivity for a result and shows no comment dialog
        // yet.
        activity.findViewById(R.id.ss_write_comment).performClick();
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertFalse(ShadowDialog.getLatestDialog() instanceof CommentDialog);

        signIn(activity);
        // Delivering RESULT_OK for the login intent after a real sign-in makes the screen open the
        // comment dialog.
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, null);
        CommentDialog dialog = (CommentDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.ss_share_text)).setText("Juggle harder");
        dialog.findViewById(R.id.ss_share_btn).performClick();
        // The count is the item's 2 comments plus the new one, which is shown first and stored
        // first on the server.
        ServerRule.await(() -> rows(activity) == 3);
        assertEquals("Juggle harder", row(activity, 0));
        assertEquals("Juggle harder", server.server.getCommentTexts(1005).get(0));
    }

    @Test
    public void anItemWithoutCommentsShowsAnEmptyList() throws Exception {
        CommentActivity activity = open(1003);
        // Item 1003 has no comments, so there are no rows and neither the footer nor the top
        // progress shows, but the sort button stays visible.
        assertEquals(0, rows(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.ss_footer_content).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.top_progress).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ss_comment_sort).getVisibility());
    }

    @Test
    public void aFailedPageShowsAnErrorAndRetryLoadsIt() throws Exception {
        // The first page request goes to an address where it cannot reach a server, so it fails.
        // The finally restores the base URL even if open throws, so the retry and later tests
        // reach the test server again.
        System.setProperty("ss.api.base", "http://127.0.0.1:1");
        CommentActivity activity;
        try {
            activity = open(1031);
        } finally {
            System.setProperty("ss.api.base", server.server.getBaseUrl());
        }
        assertEquals(0, rows(activity));
        assertEquals("网络错误", text(activity, R.id.ss_text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ss_retry).getVisibility());
        activity.findViewById(R.id.ss_retry).performClick();
        // Retry requests the page again, now from the test server, which holds one comment for
        // item 1031.
        ServerRule.await(() -> rows(activity) == 1);
        assertEquals("I could watch this all day", row(activity, 0));
    }
}
