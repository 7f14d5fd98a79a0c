/*
 * Runs the app from the splash screen into the main screen and follows the fetch of the recommend
 * list. A new list shows a badge on the recent tab, the recommend button clears the badge and
 * opens the list screen, and the list's entries and channel names are saved. Background
 * RecommendThread fetches are joined, and their results run on the main looper, before any check
 * that needs a finished fetch. Calling the application's onCreate again stands in for a new
 * process, so a second launch starts only from saved data.
 */
package com.ss.android.gallery.comic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.android.gallery.base.activity.RecommendActivity;
import com.ss.android.gallery.base.data.TagData;
import com.ss.android.gallery.base.db.PictureDBManager;
import com.ss.android.gallery.comic.R;
import com.ss.android.newmedia.BaseAppData;
import com.ss.android.newmedia.thread.RecommendThread;
import com.ss.android.test.ServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The main screen's fetch of the recommend list, the recent tab's "new" badge and the recommend
 * button that opens the list.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityRecommendTest {
    @ClassRule
    public static ServerRule server = new ServerRule();

    /** Launches the app: the splash loads the saved data and hands over to the main screen. */
    private static MainActivity startMain() {
        // 1000 ms of looper time lets the splash finish its delay and start the main screen; the
        // intent it started is passed on unchanged.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
    }

    /** Lets the recommend fetches under way land on the main thread. */
    private static void finishFetches() throws Exception {
        // Joins every live RecommendThread, waiting at most 10 s for each, so no fetch is still
        // running when the looper is drained. Threads of other types are ignored.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof RecommendThread) {
                thread.join(10000);
            }
        }
        // The joined threads post their results to the main thread, and those results take effect
        // only once the looper runs them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View recent(MainActivity main, int id) {
        return main.getSupportFragmentManager().findFragmentByTag("recent").getView().findViewById(id);
    }

    @Test
    public void newListShowsTheBadgeAndTheRecommendButtonOpensTheList() throws Exception {
        // External storage is marked as mounted before launch, as the Launcher does for the
        // picture cache.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = startMain();
        final View badge = recent(main, R.id.recommend_new);
        // The badge appears only after the fetch lands, so the test waits rather than checking at
        // once.
        ServerRule.await(() -> badge.getVisibility() == View.VISIBLE);

        recent(main, R.id.recommend).performClick();
        // The click hides the badge at once, before the list screen is even built.
        assertEquals(View.GONE, badge.getVisibility());
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(RecommendActivity.class.getName(), intent.getComponent().getClassName());
        RecommendActivity recommend = Robolectric.buildActivity(RecommendActivity.class, intent).setup().get();
        final ListView list = (ListView) recommend.findViewById(R.id.list0);
        ServerRule.await(() -> list.getAdapter().getCount() == 4);
        // Entry 2 is the download app, and its name and description come from the server's list.
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("Funny Gallery", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("Another picture app to try", ((TextView) row.findViewById(R.id.desc)).getText().toString());
        // the banner row's picture comes from the server in place of the default one
        ServerRule.await(() -> shadowOf(((ImageView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.imageview)).getDrawable()).getCreatedFromResId() == -1);
        // Robolectric reports a resource id of -1 for a drawable not made from a resource, so the
        // wait above ends once the downloaded banner replaces the default one. The request log
        // confirms the picture's path.
        assertTrue(server.server.getRequests().contains("GET /pic/banner/comic_android_mdpi.png"));
        // the list's channels are saved with their names
        List<String> tags = new ArrayList<String>();
        // Each saved channel is joined as tag=name so both fields are checked together.
        for (TagData tag : PictureDBManager.getInstance(recommend).getTagList(1000)) {
            tags.add(tag.mTag + "=" + tag.mVerbose);
        }
        assertTrue(tags.containsAll(Arrays.asList("comic=Comic strips", "gif=Moving pictures")));
    }

    @Test
    public void unchangedListAfterARestartShowsNoBadge() throws Exception {
        MainActivity main = startMain();
        final View badge = recent(main, R.id.recommend_new);
        // The same wait as in the first test, so this run fetches and saves the list before the
        // restart.
        ServerRule.await(() -> badge.getVisibility() == View.VISIBLE);
        recent(main, R.id.recommend).performClick();
        // The first back press only asks for confirmation and the second finishes the main screen,
        // as SplashActivityTest checks.
        main.onBackPressed();
        main.onBackPressed();

        // a new process: the app starts again from what it saved
        RuntimeEnvironment.getApplication().onCreate();
        // The test application's onCreate clears the singletons, so this launch reads only what
        // the first run saved.
        main = startMain();
        finishFetches();
        // The fetched list matches the one saved in the first run, so the badge stays hidden even
        // after the fetch has finished.
        assertEquals(View.GONE, recent(main, R.id.recommend_new).getVisibility());
        assertTrue(BaseAppData.inst().getLastRecommendStr().contains("Funny Gallery"));
    }

    @Test
    public void failedFetchShowsNoBadgeAndTheListKeepsTheDefaultEntry() throws Exception {
        // Points the api base at local port 1, where the test expects every fetch to fail. The
        // finally block restores the rule's server URL so later tests are unaffected.
        System.setProperty("ss.api.base", "http://127.0.0.1:1");
        try {
            MainActivity main = startMain();
            finishFetches();
            assertEquals(View.GONE, recent(main, R.id.recommend_new).getVisibility());
            // An empty saved string shows that the failed fetch stored nothing.
            assertEquals("", BaseAppData.inst().getLastRecommendStr());

            // Opens the list directly, because no badge or button state is needed here.
            main.showRecommend();
            RecommendActivity recommend = Robolectric.buildActivity(RecommendActivity.class,
                    shadowOf(main).getNextStartedActivity()).setup().get();
            finishFetches();
            ListView list = (ListView) recommend.findViewById(R.id.list0);
            // With no list from the server, the adapter keeps its single default entry.
            assertEquals(1, list.getAdapter().getCount());
        } finally {
            System.setProperty("ss.api.base", server.server.getBaseUrl());
        }
    }
}
