/*
 * Robolectric tests of the panel under a picture in ExhibitionActivity2, run against the
 * replacement server that ServerRule starts for the class. open() seeds AppData with one picture,
 * starts the activity as a list would, and waits for the summary request to end. holder() then
 * reaches that page's DetailViewHolder, whose summary and comment list the tests click and read.
 * signIn() takes a session straight from the server's login answer, skipping the login screens.
 * Outcomes are checked on screen and in the server's recorded requests and counts.
 */
package com.ss.android.sdk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ss.android.gallery.base.AppData;
import com.ss.android.gallery.base.activity.ExhibitionActivity2;
import com.ss.android.gallery.base.data.Picture;
import com.ss.android.newmedia.R;
import com.ss.android.sdk.CommentDialog;
import com.ss.android.sdk.OneClickShareDialog;
import com.ss.android.sdk.SpipeCore;
import com.ss.android.sdk.activity.LoginActivity;
import com.ss.android.test.ServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

/** The summary, votes, comments and sharing under a picture in the detail pager. */
@RunWith(RobolectricTestRunner.class)
public class DetailAdapterTest {
    @ClassRule
    public static ServerRule server = new ServerRule();

    /** Opens the pager on the server's picture, as a list does, and waits for its summary. */
    private static ExhibitionActivity2 open(long id, String desc) throws Exception {
        // Only the id must match the server's data: summary, votes and comments are fetched by id,
        // and an unknown id (999 below) gets an error answer.
        Picture p = new Picture();
        p.mId = id;
        p.mTag = "comic";
        p.mDesc = desc;
        p.mWidth = p.mHeight = 480;
        p.mUrl = server.server.getBaseUrl() + "/pic/large/" + id + ".png";
        AppData data = AppData.inst();
        // The intent below names the same tag and list_type, so the activity finds this
        // one-picture list.
        data.setListData("comic", 3, 0, data.getPictureData(Collections.singletonList(p)));
        Intent intent = new Intent().putExtra("tag", "comic").putExtra("title", "comic").putExtra("list_type", 3);
        ExhibitionActivity2 activity = Robolectric.buildActivity(ExhibitionActivity2.class, intent).setup().get();
        // The progress view hides once the summary answer arrives, on success or failure alike,
        // which the 999 test relies on.
        ServerRule.await(() -> holder(activity).mSummaryView.findViewById(R.id.ss_progress).getVisibility() == View.GONE);
        return activity;
    }

    private static DetailViewHolder holder(Activity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // With one picture the pager holds a single page, child 0, and that page's tag is its
        // holder.
        return (DetailViewHolder) pager.getChildAt(0).getTag();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Text of the n-th comment row under the summary. */
    private static String comment(DetailViewHolder h, int n) {
        ListView list = h.mListView;
        // Comment rows come after the list's header views, so n is offset past them; a null
        // convertView makes the adapter build a fresh row.
        return text(list.getAdapter().getView(list.getHeaderViewsCount() + n, null, list), R.id.ss_content);
    }

    /** Signs in as the platform page does: the server's login answer goes back to SpipeData. */
    private static void signIn(Activity activity) throws Exception {
        // The login URL is rebased from API_URL onto the test server, whose /auth/login/ creates a
        // session and guest user and answers with the callback.
        URL url = new URL(SpipeData.getLoginUrl(SpipeCore.getAppId(), "sina_weibo", null)
                .replace(SpipeData.API_URL, server.server.getBaseUrl()));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setInstanceFollowRedirects(false);
        String callback = conn.getHeaderField("Location");
        // Hands the callback over as AuthActivity's result would; the session becomes valid only
        // after SpipeData's follow-up work, hence the await.
        SpipeData.instance().onAuthActivityResult(activity, Activity.RESULT_OK, new Intent().putExtra("callback", callback));
        ServerRule.await(() -> SpipeData.instance().isSessionValid());
    }

    @Test
    public void summaryShowsCountsAndCommentsAndAVoteCountsOnce() throws Exception {
        ExhibitionActivity2 activity = open(1001, "Monday morning, as drawn by a cat");
        DetailViewHolder h = holder(activity);
        // Expected values are those the server's data holds for item 1001; the first comment row
        // is the newest, since the server lists comments newest first.
        assertEquals("12", text(h.mSummaryView, R.id.ss_digg));
        assertEquals("1", text(h.mSummaryView, R.id.ss_bury));
        assertEquals("评论 3", text(h.mSummaryView, R.id.ss_comment_count));
        assertEquals("收藏 3", text(h.mSummaryView, R.id.ss_favor_count));
        assertEquals(3, h.mAdapter.getCount());
        assertEquals("Needs more coffee", comment(h, 0));

        View digg = h.mSummaryView.findViewById(R.id.ss_digg);
        digg.performClick();
        // The server counts one vote per actor and item, so a first digg takes 12 to 13.
        ServerRule.await(() -> "13".equals(text(h.mSummaryView, R.id.ss_digg)));
        assertTrue(digg.isSelected());
        int requests = server.server.getRequests().size();
        // A second vote of the other kind is refused on the device with a hint, and the unchanged
        // request count shows nothing was sent.
        h.mSummaryView.findViewById(R.id.ss_bury).performClick();
        assertEquals(activity.getString(R.string.ss_hint_digg), ShadowToast.getTextOfLatestToast());
        assertEquals(requests, server.server.getRequests().size());
        // The server agrees: one digg added, bury untouched.
        assertEquals(13, server.server.getCount(1001, "digg"));
        assertEquals(1, server.server.getCount(1001, "bury"));
    }

    @Test
    public void signedInCommentIsPostedAndShownFirstWhileEmptyTextIsRefused() throws Exception {
        ExhibitionActivity2 activity = open(1002, "The office printer has feelings too");
        signIn(activity);
        activity.findViewById(R.id.start_comment).performClick();
        CommentDialog dialog = (CommentDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        EditText input = (EditText) dialog.findViewById(R.id.ss_share_text);

        // Whitespace-only text counts as empty and is refused with a toast.
        input.setText("   ");
        dialog.findViewById(R.id.ss_share_btn).performClick();
        assertEquals(activity.getString(R.string.ss_error_empty_content), ShadowToast.getTextOfLatestToast());

        input.setText("Print me a coffee");
        dialog.findViewById(R.id.ss_share_btn).performClick();
        DetailViewHolder h = holder(activity);
        // Waits for the posted comment; then the dialog has closed and the new text leads both the
        // list and the server's comments.
        ServerRule.await(() -> h.mAdapter.getCount() == 3);
        assertFalse(dialog.isShowing());
        assertEquals("Print me a coffee", comment(h, 0));
        assertEquals("评论 3", text(h.mSummaryView, R.id.ss_comment_count));
        assertEquals("Print me a coffee", server.server.getCommentTexts(1002).get(0));
        // A v2 post_message stores a comment only with is_comment=1; without it the server just
        // echoes the shared message.
        assertTrue(server.lastRequest("post_message").contains("is_comment=1"));
    }

    @Test
    public void scrollingToTheEndOnWifiAsksForTheNextCommentPageOnce() throws Exception {
        signIn(open(1006, "The last slice of pizza"));
        // Seven comments go straight to the v1 endpoint, which always stores them; 200 only shows
        // the path was handled, since the server sends error answers with 200 too.
        for (int i = 1; i <= 7; i++) {
            assertEquals(200, server.post("/data/post_message/", "session_key=" + SpipeData.instance().getSession() + "&id=1006&status=p" + i));
        }
        // Opened again so the summary is fetched with the seven new comments; the first load shows
        // five of them.
        ExhibitionActivity2 activity = open(1006, "The last slice of pizza");
        DetailViewHolder h = holder(activity);
        assertEquals(5, h.mAdapter.getCount());
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Paging on scroll is exercised with wifi as the active network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        int requests = server.server.getRequests().size();
        int rows = h.mListView.getAdapter().getCount();
        // First visible 0 with a visible count equal to the total means the end is on screen; the
        // second identical call must not start another request while the first is pending.
        shadowOf(h.mListView).getOnScrollListener().onScroll(h.mListView, 0, rows, rows);
        shadowOf(h.mListView).getOnScrollListener().onScroll(h.mListView, 0, rows, rows);
        ServerRule.await(() -> h.mAdapter.getCount() == 7);
        // Exactly one get_comments request after the snapshot, and the adapter ends with all
        // seven.
        assertEquals(1, server.server.getRequests().subList(requests, server.server.getRequests().size()).stream()
                .filter(r -> r.contains("get_comments")).count());
    }

    @Test
    public void signedInShareSendsTheShareTextAndMoreHandsOverToTheSystem() throws Exception {
        ExhibitionActivity2 activity = open(1003, "A four-panel guide to making tea");
        signIn(activity);
        activity.findViewById(R.id.share).performClick();
        OneClickShareDialog dialog = (OneClickShareDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Send shares the picture's description to the bound platform through the v1 post_message
        // endpoint, which also stores the text as a comment.
        dialog.findViewById(R.id.send).performClick();
        ServerRule.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("A four-panel guide to making tea", server.server.getCommentTexts(1003).get(0));
        String post = server.server.getRequests().get(server.server.getRequests().size() - 1);
        // The last request must be that POST, naming the platform and carrying no is_comment.
        assertTrue(post, post.startsWith("POST /data/post_message/") && post.contains("platform=sina_weibo")
                && !post.contains("is_comment"));
        assertEquals(activity.getString(R.string.ss_send_success), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());

        activity.findViewById(R.id.share).performClick();
        // The same dialog object is shown again; the last row's first tile hands sharing to the
        // system chooser, wrapping an ACTION_SEND intent.
        TableLayout tiles = (TableLayout) dialog.findViewById(R.id.share_buttons);
        ((TableRow) tiles.getChildAt(tiles.getChildCount() - 1)).getChildAt(0).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
    }

    @Test
    public void withoutSessionCommentAndShareOpenLoginFirst() throws Exception {
        ExhibitionActivity2 activity = open(1004, "When the bus finally arrives");
        // Without a session, each entry point (comment button, comment count, share) starts
        // LoginActivity instead of opening its dialog.
        activity.findViewById(R.id.start_comment).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        holder(activity).mSummaryView.findViewById(R.id.ss_comment_count).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.share).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(ShadowDialog.getLatestDialog() instanceof CommentDialog);
    }

    @Test
    public void summaryTheServerRefusesShowsErrorAndRetry() throws Exception {
        // Item 999 is missing from the server data, so the summary request gets error
        // item_not_found.
        ExhibitionActivity2 activity = open(999, "not on the server");
        DetailViewHolder h = holder(activity);
        assertEquals(View.VISIBLE, h.mSummaryView.findViewById(R.id.ss_error).getVisibility());
        assertEquals(View.VISIBLE, h.mSummaryView.findViewById(R.id.ss_retry).getVisibility());
        assertEquals(View.GONE, h.mSummaryView.findViewById(R.id.ss_summary).getVisibility());
        h.mSummaryView.findViewById(R.id.ss_retry).performClick();
        // Retry shows progress at once, then fails the same way and brings the retry button back.
        assertEquals(View.VISIBLE, h.mSummaryView.findViewById(R.id.ss_progress).getVisibility());
        ServerRule.await(() -> h.mSummaryView.findViewById(R.id.ss_retry).getVisibility() == View.VISIBLE);
    }
}
