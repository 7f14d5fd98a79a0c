/*
 * Drives the recent and hot tabs of the main screen under Robolectric against a test server, and
 * checks that each tab shows what the server returns for the same query. Each test builds
 * MainActivity through open(), switches the tab host to a tag and advances the main looper so the
 * delayed first load runs, then waits on the fragment's data or views. Paging is checked through
 * the query parameters of the last app request, so the server's request log is the shared state
 * these tests read. serverIds fetches the expected ids straight from the server, so no expected
 * list is hard-coded here. pull synthesizes the pull-down gesture.
 */
package com.ss.android.gallery.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;

import com.ss.android.gallery.base.R;
import com.ss.android.gallery.base.data.PictureRef;
import com.ss.android.gallery.comic.activity.MainActivity;
import com.ss.android.test.ServerRule;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The recent and hot tabs of the main screen (TabRecentFragment, TabHotFragment over FlowFragment
 * and GalleryListFragment) against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class FlowTabsTest {
    /**
     * One server serves every test in the class, so its request log and counters carry over
     * between tests; that is why lastRequest scans from the newest entry and counts are read back
     * from the server instead of assumed.
     */
    @ClassRule
    public static ServerRule server = new ServerRule();

    @Before
    public void setUp() {
        // Runs before each test so the app sees external storage as available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void recentTabShowsNewestInTwoColumnsWithImagesAndPagesOlderAndNewer() throws Exception {
        final TabRecentFragment f = (TabRecentFragment) open("recent");
        // The first page holds 20 pictures, the count=20 the recent query asks for.
        ServerRule.await(() -> f.mData.size() == 20);
        assertEquals(serverIds("/gallery/1/recent/?tag=comic&count=20"), ids(f.mData));
        // Each picture gets a view in one of the two column layouts; only the total is checked,
        // not how the columns split it.
        assertEquals(20, f.mLL0.getChildCount() + f.mLL1.getChildCount());
        assertEquals(server.server.getCount(1001, "comment"), f.mData.get(0).mItem.mCommentCount);
        // a placeholder until the picture's image has loaded
        final ViewGroup first = (ViewGroup) f.mLL0.getChildAt(0);
        // Child 1 of an item view holds the picture; once it has a drawable, the placeholder in
        // child 0 must be gone.
        ServerRule.await(() -> ((ImageView) first.getChildAt(1)).getDrawable() != null);
        assertEquals(View.GONE, first.getChildAt(0).getVisibility());

        // scrolling to the bottom brings the older ones, right after the last shown
        long last = f.mData.get(19).mItem.mTimeStamp;
        // 100000 lies far past the content height, so the scroll view ends up at its bottom.
        f.mScrollView.scrollTo(0, 100000);
        // 20 shown plus 8 older makes 28, and the count=100 query below shows these 28 are every
        // recent picture the server has.
        ServerRule.await(() -> f.mData.size() == 28);
        // The older page is keyed on the timestamp of index 19, the last picture shown, so it
        // starts right after it.
        assertTrue(lastRequest("/gallery/1/recent/").contains("max_behot_time=" + last));
        assertEquals(serverIds("/gallery/1/recent/?tag=comic&count=100"), ids(f.mData));
        // the load-more button finds nothing older and goes away
        f.mLoadMoreButton.performClick();
        ServerRule.await(() -> f.mLoadMoreButton.getVisibility() == View.GONE);

        // tapping the title scrolls to the top
        assertTrue(f.mScrollView.getScrollY() > 0);
        f.getView().findViewById(R.id.title_bar).performClick();
        // Scrolling to the top happens at once on the click, so no wait is needed here.
        assertEquals(0, f.mScrollView.getScrollY());

        // pulling down asks for what is newer than the first shown
        pull(f);
        // Both conditions are needed: the hint must be shown and the refresh must have finished
        // before its request and the list are checked.
        ServerRule.await(() -> !f.mIsLoading && f.mNotifyView.getVisibility() == View.VISIBLE);
        assertTrue(lastRequest("/gallery/1/recent/").contains("min_behot_time=" + f.mData.get(0).mItem.mTimeStamp));
        assertEquals(f.getString(R.string.have_a_rest), f.mNotifyView.getText().toString());
        // After the pull the list holds exactly the server's newest 20, not the 28 shown before
        // it.
        assertEquals(serverIds("/gallery/1/recent/?tag=comic&count=20"), ids(f.mData));
    }

    @Test
    public void hotTabShowsWeekListAndTitlePopupSwitchesToMonth() throws Exception {
        final TabHotFragment f = (TabHotFragment) open("hot");
        // The week list is the first top page, offset 0 over 7 days with count 300.
        List<Long> week = serverIds("/gallery/1/top/?tag=comic&offset=0&days=7&count=300");
        // Waits on the size alone; the order is checked on the next line.
        ServerRule.await(() -> f.mData.size() == week.size());
        assertEquals(week, ids(f.mData));
        assertEquals(f.getString(R.string.title_hot_week), f.mTitleView.getText().toString());

        f.mTitleLayout.performClick();
        assertTrue(f.mPopup.isShowing());
        f.mPopup.getContentView().findViewById(R.id.hot_month).performClick();
        assertFalse(f.mPopup.isShowing());
        List<Long> month = serverIds("/gallery/1/top/?tag=comic&offset=0&days=30&count=300");
        // Waits on the ids rather than the size, since the month list could be as long as the week
        // list.
        ServerRule.await(() -> ids(f.mData).equals(month));
        assertTrue(lastRequest("/gallery/1/top/").contains("offset=0&days=30&count=300"));
        assertEquals(f.getString(R.string.title_hot_month), f.mTitleView.getText().toString());
        // The two columns are rebuilt for the month list rather than appended to.
        assertEquals(month.size(), f.mLL0.getChildCount() + f.mLL1.getChildCount());
    }

    @Test
    public void hotPagesFollowByOffsetWithoutGapOrRepeat() throws Exception {
        final TabHotFragment f = (TabHotFragment) open("hot");
        List<Long> week = serverIds("/gallery/1/top/?tag=comic&offset=0&days=7&count=300");
        ServerRule.await(() -> f.mData.size() == week.size());

        // the next page starts right after the items shown
        f.mLoadMoreButton.performClick();
        ServerRule.await(() -> f.mLoadMoreButton.getVisibility() == View.GONE);
        // The page offset equals the number already shown: with N week pictures the request
        // carries offset=N, and it asks for 20 rather than the first page's 300.
        assertTrue(lastRequest("/gallery/1/top/").contains("offset=" + week.size() + "&days=7&count=20"));
        // Nothing came back, so the list is unchanged, with no gap or repeat.
        assertEquals(week, ids(f.mData));

        // the detail screen goes on from the same offset
        ((ViewGroup) f.mLL1.getChildAt(0)).getChildAt(2).performClick();
        Intent detail = shadowOf(f.getActivity()).getNextStartedActivity();
        assertEquals(ExhibitionActivity2.class.getName(), detail.getComponent().getClassName());
        // The detail screen is handed the same offset, so its own paging continues after the shown
        // list.
        assertEquals(week.size(), detail.getIntExtra("offset", -1));
        assertEquals(1, detail.getIntExtra("index", -1));
    }

    @Test
    public void withoutNetworkTheStoredPicturesShowWithTheHint() throws Exception {
        final TabRecentFragment online = (TabRecentFragment) open("recent");
        ServerRule.await(() -> online.mData.size() == 20);
        // Kept so the offline pull can be shown to send nothing new.
        String request = lastRequest("/gallery/");

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes the app see itself offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        final TabRecentFragment f = (TabRecentFragment) open("recent");
        ServerRule.await(() -> f.mLL0.getChildCount() + f.mLL1.getChildCount() == 20);
        // The offline screen must list exactly what the online one loaded.
        assertEquals(ids(online.mData), ids(f.mData));
        assertEquals(server.server.getCount(1001, "comment"), f.mData.get(0).mItem.mCommentCount);

        pull(f);
        assertEquals(View.VISIBLE, f.mNotifyView.getVisibility());
        assertEquals(f.getString(R.string.network_unavailable), f.mNotifyView.getText().toString());
        // The last app request is still the online one, so the pull went nowhere.
        assertEquals(request, lastRequest("/gallery/"));
    }

    @Test
    public void aFailedLoadShowsTheHintAndTheButtonLoadsAgain() throws Exception {
        // Points the API base at an address the test server does not serve, so the first load
        // fails.
        System.setProperty("ss.api.base", "http://127.0.0.1:1");
        final TabRecentFragment f = (TabRecentFragment) open("recent");
        ServerRule.await(() -> f.mNotifyView.getVisibility() == View.VISIBLE);
        assertEquals(f.getString(R.string.loading_failed), f.mNotifyView.getText().toString());
        assertEquals(View.GONE, f.mProgressBar.getVisibility());
        assertEquals(0, f.mData.size());

        // Restores the server's address before retrying, so the button's load can succeed.
        System.setProperty("ss.api.base", server.server.getBaseUrl());
        f.mLoadMoreButton.performClick();
        ServerRule.await(() -> f.mData.size() == 20);
    }

    private static GalleryListFragment open(String tab) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tab);
        // the list loads on a delayed post
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Tab fragments are registered under their tab tag.
        return (GalleryListFragment) main.getSupportFragmentManager().findFragmentByTag(tab);
    }

    /**
     * Presses at y=10, nudges to 60, drags far down to 1000 and releases there, with event times 1
     * ms apart and x fixed at 50.
     */
    private static void pull(FlowFragment f) {
        long t = SystemClock.uptimeMillis();
        float[] ys = {10, 60, 1000, 1000};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            f.mPullToRefresh.dispatchTouchEvent(MotionEvent.obtain(t, t + i, actions[i], 50, ys[i], 0));
        }
    }

    private static List<Long> ids(List<PictureRef> refs) {
        List<Long> ids = new ArrayList<Long>();
        for (PictureRef ref : refs) {
            ids.add(ref.mItem.mId);
        }
        return ids;
    }

    /**
     * Reads the ids of the data array in the order the server returns them.
     */
    private static List<Long> serverIds(String path) throws Exception {
        JSONArray data = server.get(path).getJSONArray("data");
        List<Long> ids = new ArrayList<Long>();
        for (int i = 0; i < data.length(); i++) {
            ids.add(data.getJSONObject(i).getLong("id"));
        }
        return ids;
    }

    /**
     * Returns the newest logged GET on the path that carries app_name, or null when there is none.
     */
    private static String lastRequest(String path) {
        List<String> requests = server.server.getRequests();
        for (int i = requests.size() - 1; i >= 0; i--) {
            // the app's own requests carry its common parameters
            if (requests.get(i).startsWith("GET " + path) && requests.get(i).contains("app_name=")) {
                return requests.get(i);
            }
        }
        return null;
    }
}
