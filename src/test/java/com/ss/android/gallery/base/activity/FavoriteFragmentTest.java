/*
 * Runs Robolectric tests of the favorites grid, shown both as MainActivity's "favor" tab and
 * inside FavoriteActivity. Favorites are written straight into PictureDBManager, the way the
 * detail pager stores them, and the grid shows them after a resume reloads it. The helpers sign in
 * through the local server's login redirect and favor items on the server directly. The sync
 * button can then pull the account's favorites, and lastFavoritesRequest checks the session key
 * and min_timestamp each sync sends. awaitBackgroundTasks and the main looper are used to separate
 * a refresh's database read from its update of the grid.
 */
package com.ss.android.gallery.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ss.android.common.util.UIUtils;
import com.ss.android.gallery.base.AppData;
import com.ss.android.gallery.base.R;
import com.ss.android.gallery.base.data.Picture;
import com.ss.android.gallery.base.data.PictureRef;
import com.ss.android.gallery.base.db.PictureDBManager;
import com.ss.android.gallery.base.thread.FavoritesThread;
import com.ss.android.gallery.comic.activity.MainActivity;
import com.ss.android.sdk.SpipeCore;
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
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FavoriteFragmentTest {
    /**
     * One server serves the whole class, so its request log spans tests. lastFavoritesRequest
     * therefore takes the latest matching entry.
     */
    @ClassRule
    public static ServerRule server = new ServerRule();

    @Test
    public void favorTabShowsFavoritesNewestFirstOpensTheDetailPagerAndDropsAnUnfavored() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        FavoriteFragment tab = openFavorTab(main);
        GridView grid = (GridView) tab.getView().findViewById(R.id.grid);
        // With no favorites, the empty view is shown.
        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.empty_view).getVisibility());

        // favored in the detail pager, as ExhibitionActivity2.handleFavor stores it
        PictureDBManager db = PictureDBManager.getInstance(main);
        // 1002 is stored one second before 1001, so 1001 is the newer favorite and must come first
        // in the grid.
        Picture older = picture("comic", 1002);
        older.mIsFavored = true;
        db.addFavored(older);
        nextSecond();
        Picture newer = picture("comic", 1001);
        newer.mIsFavored = true;
        db.addFavored(newer);
        // The grid re-reads the database only when the activity resumes, so pause then resume
        // stands in for returning to the tab.
        controller.pause().resume();
        ServerRule.await(() -> grid.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList(1001L, 1002L), ids(tab.mData));
        assertEquals(View.GONE, tab.getView().findViewById(R.id.empty_view).getVisibility());
        ImageView cell = (ImageView) grid.getChildAt(0).findViewById(R.id.imageview);
        // The CENTER_CROP scale type marks the thumbnail as having been applied, so the test waits
        // for it before reading the bitmap.
        ServerRule.await(() -> cell.getScaleType() == ImageView.ScaleType.CENTER_CROP);
        // the thumbnail is cut and shrunk to the cell: a third of the screen wide, 80dp high
        Bitmap thumb = ((BitmapDrawable) cell.getDrawable()).getBitmap();
        // For example, a screen 480 pixels wide gives thumbnails 160 pixels wide.
        assertEquals(main.getResources().getDisplayMetrics().widthPixels / 3, thumb.getWidth());
        assertEquals((int) UIUtils.dip2Px(main, 80), thumb.getHeight());

        // Taps the second cell (position 1), which is the older picture.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ExhibitionActivity2.class.getName(), detail.getComponent().getClassName());
        assertEquals("comic", detail.getStringExtra("tag"));
        assertEquals(1, detail.getIntExtra("index", -1));
        assertEquals(3, detail.getIntExtra("list_type", -1));
        assertEquals(main.getString(R.string.title_favor), detail.getStringExtra("title"));
        // Opening the pager also stores the grid's list in AppData under list type 3 and hot type
        // 0, in the same order, for the pager to read.
        assertEquals(Arrays.asList(1001L, 1002L), ids(AppData.inst().getListData("comic", 3, 0)));

        // unfavored in the detail pager, then back to the tab
        nextSecond();
        newer.mIsFavored = false;
        // addFavored with the flag cleared records the unfavor, and a second later so that it gets
        // its own change time.
        db.addFavored(newer);
        // The pager's result is delivered by hand; the grid reloads and drops the unfavored
        // picture.
        shadowOf(main).receiveResult(detail, Activity.RESULT_OK, new Intent().putExtra("index", 0));
        ServerRule.await(() -> grid.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList(1002L), ids(tab.mData));
    }

    @Test
    public void aRefreshChangesTheGridsListOnlyOnTheUiThread() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        FavoriteFragment tab = openFavorTab(controller.get());
        // Lets the tab's first load finish its background part, then idles so its result reaches
        // the grid before the test adds data.
        awaitBackgroundTasks();
        shadowOf(Looper.getMainLooper()).idle();
        Picture p = picture("comic", 1001);
        p.mIsFavored = true;
        PictureDBManager.getInstance(tab.getActivity()).addFavored(p);

        // the refresh has read the database, and the grid has not been told yet
        controller.pause().resume();
        // The resume's refresh has read the database, but its result is still queued on the main
        // looper, so mData is still empty.
        awaitBackgroundTasks();
        assertEquals(0, tab.mData.size());
        // Idling delivers the result, and the adapter and mData change together.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((GridView) tab.getView().findViewById(R.id.grid)).getAdapter().getCount());
        assertEquals(Arrays.asList(1001L), ids(tab.mData));
    }

    @Test
    public void syncWithoutSessionOpensLoginAndSyncsTheAccountsFavoritesOnReturn() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FavoriteFragment tab = openFavorTab(main);
        // Without a session, sync opens the login screen instead of syncing.
        tab.getView().findViewById(R.id.sync_favor).performClick();
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        String session = signIn(main);
        favorOnServer(session, 1003);
        favorOnServer(session, 1005);
        // Returning from login with RESULT_OK starts the sync, and the syncing hint shows before
        // it ends.
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, null);
        TextView notify = (TextView) tab.getView().findViewById(R.id.notify);
        assertEquals(main.getString(R.string.fav_hint_syncing), notify.getText().toString());
        ServerRule.await(() -> !tab.isSyncing());
        // The hint counts the favorites the sync brought in, here 2.
        assertEquals(String.format(main.getString(R.string.fav_hint_sync_number), 2), notify.getText().toString());
        ServerRule.await(() -> tab.mData.size() == 2);
        assertEquals(new HashSet<Long>(Arrays.asList(1003L, 1005L)), new HashSet<Long>(ids(tab.mData)));
        // The sync request carries the session key of the signed-in account.
        assertTrue(lastFavoritesRequest().contains("session_key=" + session));
    }

    @Test
    public void favoriteActivitySyncsTheSessionsFavoritesThenOnlyThoseSinceTheLastSync() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String session = signIn(app);
        // The id 3000000001 is above Integer.MAX_VALUE (2147483647), so it must survive the sync
        // as a long.
        favorOnServer(session, 3000000001L);

        FavoriteActivity activity = Robolectric.buildActivity(FavoriteActivity.class,
                new Intent(app, FavoriteActivity.class).putExtra("tag", "meng")).setup().get();
        FavoriteFragment fragment = (FavoriteFragment) activity.mFragment;
        TextView notify = (TextView) activity.findViewById(R.id.notify);
        activity.findViewById(R.id.sync_favor).performClick();
        ServerRule.await(() -> !fragment.isSyncing() && fragment.mData.size() == 1);
        assertEquals(String.format(activity.getString(R.string.fav_hint_sync_number), 1), notify.getText().toString());
        assertEquals(Arrays.asList(3000000001L), ids(fragment.mData));
        // The first sync asks for everything, from timestamp 0.
        assertTrue(lastFavoritesRequest().contains("min_timestamp=0"));

        // The sync time is saved on the first row that getTagList(0) returns, and the next sync
        // sends it.
        long since = PictureDBManager.getInstance(activity).getTagList(0).get(0).mSyncFavorTime;
        assertTrue(since > 0);
        activity.findViewById(R.id.sync_favor).performClick();
        ServerRule.await(() -> !fragment.isSyncing());
        // The second sync asks only for favorites since that time, finds none, and shows the
        // "none" hint.
        assertEquals(activity.getString(R.string.fav_hint_sync_none), notify.getText().toString());
        assertTrue(lastFavoritesRequest().contains("min_timestamp=" + since));

        // a sync that is not asked to use the sync time fetches them all again
        new FavoritesThread(activity, new Handler(Looper.getMainLooper()), "meng", false).run();
        assertTrue(lastFavoritesRequest().contains("min_timestamp=0"));
    }

    @Test
    public void networkErrorsShowTheirHints() throws Exception {
        // The intent names no component; only the "tag" extra is read.
        FavoriteActivity activity = Robolectric.buildActivity(FavoriteActivity.class,
                new Intent().putExtra("tag", "comic")).setup().get();
        FavoriteFragment fragment = (FavoriteFragment) activity.mFragment;
        TextView notify = (TextView) activity.findViewById(R.id.notify);
        String base = System.getProperty("ss.api.base");
        // Nothing is expected to listen on port 1 of localhost, so connections fail and the
        // network-error hint is shown.
        System.setProperty("ss.api.base", "http://127.0.0.1:1");
        try {
            activity.findViewById(R.id.sync_favor).performClick();
            ServerRule.await(() -> !fragment.isSyncing());
            assertEquals(activity.getString(R.string.fav_hint_network_error), notify.getText().toString());

            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network at all, a different hint is shown: no connection, not a
            // network error.
            shadowOf(cm).setActiveNetworkInfo(null);
            activity.findViewById(R.id.sync_favor).performClick();
            ServerRule.await(() -> !fragment.isSyncing());
            assertEquals(activity.getString(R.string.fav_hint_no_connection), notify.getText().toString());
        } finally {
            // The API base is restored even if an assertion fails, so later tests reach the
            // server.
            System.setProperty("ss.api.base", base);
        }
    }

    private static FavoriteFragment openFavorTab(MainActivity main) {
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("favor");
        // The tab's fragment is committed by a main-looper task, which idling runs.
        shadowOf(Looper.getMainLooper()).idle();
        return (FavoriteFragment) main.getSupportFragmentManager().findFragmentByTag("favor");
    }

    /** Waits until the AsyncTasks started so far have run their background part. */
    private static void awaitBackgroundTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one at a time, in the order they were submitted. A latch
        // queued behind the earlier tasks therefore opens only after they finish. The test fails
        // if that takes more than 10 seconds.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /**
     * Builds a picture with only a tag, an id, and middle and thumbnail URLs on the local server;
     * it has no full-size URL.
     */
    private static Picture picture(String tag, long id) {
        Picture p = new Picture();
        p.mTag = tag;
        p.mId = id;
        p.mMiddle = server.server.getBaseUrl() + "/pic/bmiddle/" + id + ".png";
        p.mThumbnail = server.server.getBaseUrl() + "/pic/thumbnail/" + id + ".png";
        return p;
    }

    private static List<Long> ids(List<PictureRef> refs) {
        List<Long> ids = new ArrayList<Long>();
        for (PictureRef ref : refs) {
            ids.add(ref.mItem.mId);
        }
        return ids;
    }

    /** Waits until the clock enters the next second, so two favor changes get two change times. */
    private static void nextSecond() throws InterruptedException {
        // Divides by 1000 to get whole seconds, then sleeps until that value changes.
        long second = System.currentTimeMillis() / 1000;
        while (System.currentTimeMillis() / 1000 == second) {
            Thread.sleep(10);
        }
    }

    /** Signs in as the login page does: the server's callback URL handed to SpipeData. */
    private static String signIn(Context context) throws Exception {
        // The app id and platform are sent in the login URL. Redirects are not followed, so the
        // callback URL stays in the Location header.
        String login = server.server.getBaseUrl() + "/auth/login/?mid=" + SpipeCore.getAppId() + "&platform=sina_weibo";
        HttpURLConnection conn = (HttpURLConnection) new URL(login).openConnection();
        conn.setInstanceFollowRedirects(false);
        String callback = conn.getHeaderField("Location");
        conn.disconnect();
        // Hands the callback to SpipeData as a successful return from the login activity. The
        // sign-in finishes in the background, so the next line waits for it.
        SpipeData.instance().onAuthActivityResult(context, Activity.RESULT_OK,
                new Intent().putExtra(SpipeData.KEY_CALLBACK_URL, callback));
        ServerRule.await(() -> SpipeData.instance().isSessionValid());
        return SpipeData.instance().getSession();
    }

    /** The account favors the item elsewhere (another device). */
    private static void favorOnServer(String session, long id) throws Exception {
        // The response is not read; opening the stream is enough to send the GET that records the
        // favorite for the session's account.
        URL url = new URL(server.server.getBaseUrl() + "/data/item_action/?action=favorite&id=" + id
                + "&session_key=" + session);
        InputStream in = url.openStream();
        in.close();
    }

    /**
     * Returns the last logged request to the favorites path, or null if there is none.
     */
    private static String lastFavoritesRequest() {
        String last = null;
        for (String request : server.server.getRequests()) {
            if (request.contains("/data/get_favorites/")) last = request;
        }
        return last;
    }
}
