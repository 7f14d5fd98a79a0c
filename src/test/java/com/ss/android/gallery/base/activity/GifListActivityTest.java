/*
 * Tests the GIF channel list screen, its tabbed recent and hot variant, and a tapped GIF playing
 * in the detail pager, all against a test server. open builds GifListActivity with tag and title
 * extras and advances the main looper so the first load runs; fragment and list reach the screen's
 * fragment and inner ListView. Paging is checked by counting matching entries in the server's
 * request log, and pictures by sampling the centre pixel of an image view. The detail test hands
 * the captured intent to a second activity, which reads the list that AppData holds under "gif".
 */
package com.ss.android.gallery.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.android.common.pulltorefresh.PullToRefreshListView;
import com.ss.android.common.util.DigestUtils;
import com.ss.android.gallery.base.AppData;
import com.ss.android.gallery.base.R;
import com.ss.android.gallery.base.data.Picture;
import com.ss.android.test.DeviceSleepSystemClock;
import com.ss.android.test.ServerRule;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The GIF channel list (GifListActivity, TabedTagGifListActivity) and a tapped GIF in the pager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSleepSystemClock.class)
public class GifListActivityTest {
    /**
     * Shared by every test in the class; requests() counts over the whole log since the rule
     * started, not just the current test's requests.
     */
    @ClassRule
    public static ServerRule server = new ServerRule();

    /** The server's GIF channel, newest first. */
    static final List<String> GIFS = Arrays.asList("Cat chasing a laser dot", "Dancing cactus",
            "Bouncing ball, forever", "Sleepy panda sneezes", "Rain on a tiny umbrella", "Spinning record",
            "Waving robot", "Fireworks over the city");

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    static ActivityController<GifListActivity> open(String tag) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GifListActivity.class)
                .putExtra("tag", tag).putExtra("title", "Moving pictures");
        ActivityController<GifListActivity> c = Robolectric.buildActivity(GifListActivity.class, intent).setup();
        // Advances the main looper clock by 300 ms so work posted for that window, including the
        // first load, runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return c;
    }

    static GifListFragment fragment(GifListActivity a) {
        return (GifListFragment) a.getSupportFragmentManager().findFragmentByTag("gif_list_fragment");
    }

    static ListView list(GifListActivity a) {
        // The id names the pull-to-refresh wrapper; the rows live in the ListView it holds.
        return ((PullToRefreshListView) a.findViewById(R.id.list0)).getAdapterView();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Counts log entries containing the substring anywhere, so a short part also matches longer
     * queries.
     */
    static int requests(String part) {
        int n = 0;
        for (String r : server.server.getRequests()) {
            if (r.contains(part)) n++;
        }
        return n;
    }

    static void touch(View v, int action, float y) {
        // Down time and event time are both now; x stays at 50 since only y matters to the pull.
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 50, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Returns the ARGB of the centre pixel, or 0 when the view has no bitmap; a fully transparent
     * black centre would also read 0.
     */
    static int colour(ImageView v) {
        Drawable d = v.getDrawable();
        Bitmap bm = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
        return bm == null ? 0 : bm.getPixel(bm.getWidth() / 2, bm.getHeight() / 2);
    }

    @Test
    public void theChannelListsItsGifsAndPullingOrPagingAsksTheServerForNewerAndOlderOnes() throws Exception {
        GifListActivity a = open("gif").get();
        GifListFragment f = fragment(a);
        ListView list = list(a);
        assertEquals("Moving pictures", ((TextView) a.findViewById(R.id.title)).getText().toString());
        // One row beyond the pictures is expected, and it is still there when the channel is
        // empty, as the empty-channel test shows.
        ServerRule.await(() -> list.getCount() == GIFS.size() + 1);
        // Only rows that are laid out as children can be read, so the loop stops at whichever
        // bound comes first.
        for (int i = 0; i < list.getChildCount() && i < GIFS.size(); i++) {
            assertEquals(GIFS.get(i), text(list.getChildAt(i), R.id.desc));
        }
        ImageView thumb = (ImageView) list.getChildAt(0).findViewById(R.id.imageview);
        // Waits until the thumbnail is no longer the default image resource, then checks it holds
        // real pixels.
        ServerRule.await(() -> shadowOf(thumb.getDrawable()).getCreatedFromResId() != R.drawable.default_image);
        assertNotEquals(0, colour(thumb));

        // pulling the list down asks for pictures newer than the first; there are none
        View pull = a.findViewById(R.id.list0);
        touch(pull, MotionEvent.ACTION_DOWN, 10);
        touch(pull, MotionEvent.ACTION_MOVE, 60);
        // The long drag past the first move is what pulls the list far enough to refresh.
        touch(pull, MotionEvent.ACTION_MOVE, 700);
        touch(pull, MotionEvent.ACTION_UP, 700);
        // The GIF list keys its paging on mRank, not on a timestamp.
        long newest = f.mData.get(0).mItem.mRank;
        // Exactly one refresh request with that key, and the load must have finished before the
        // hint is read.
        ServerRule.await(() -> requests("min_behot_time=" + newest) == 1 && !f.mIsLoading);
        TextView notify = (TextView) a.findViewById(R.id.notify);
        assertEquals(a.getString(R.string.have_a_rest), notify.getText().toString());
        // Nothing newer came back, so the same rows remain.
        assertEquals(GIFS.size() + 1, list.getCount());
        assertEquals(GIFS.get(0), f.mData.get(0).mItem.mDesc);

        // scrolling to the end asks for older ones; there are none, so the footer goes
        long oldest = f.mData.get(GIFS.size() - 1).mItem.mRank;
        View footer = a.findViewById(R.id.result_footer);
        // Selecting the last picture and letting 100 ms pass lets the list notice it reached the
        // end and ask for more.
        list.setSelection(GIFS.size() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ServerRule.await(() -> requests("max_behot_time=" + oldest) == 1 && !f.mIsLoading);
        assertEquals(View.GONE, footer.getVisibility());
        // With nothing older returned, the fragment stops paging.
        assertFalse(f.mHasMore);
        // with nothing more, scrolling to the end again asks for nothing
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list.setSelection(GIFS.size() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, requests("max_behot_time="));
        assertEquals(GIFS.size(), f.mData.size());
    }

    @Test
    public void aTappedGifPlaysFrameByFrameInTheDetailPager() throws Exception {
        GifListActivity a = open("gif").get();
        ListView list = list(a);
        ServerRule.await(() -> list.getCount() == GIFS.size() + 1);
        // Taps position 2 with id 2; the intent's index must match the tapped position.
        list.performItemClick(list.getChildAt(2), 2, 2);
        // The detail screen is started for a result, so it is read from the for-result record.
        Intent detail = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ExhibitionActivity2.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getBooleanExtra("is_gif", false));
        assertEquals(2, detail.getIntExtra("index", -1));
        // The detail screen gets no pictures in the intent; it finds the 8 in AppData under "gif"
        // and the passed list type.
        assertEquals(GIFS.size(), AppData.inst().getListData("gif", detail.getIntExtra("list_type", 0), -1).size());

        // Builds the detail activity from the captured intent, since Robolectric does not start it
        // by itself.
        ActivityController<ExhibitionActivity2> c = Robolectric.buildActivity(ExhibitionActivity2.class, detail).setup();
        ViewPager pager = (ViewPager) c.get().findViewById(R.id.pager);
        assertEquals(2, pager.getCurrentItem());
        Picture p = fragment(a).mData.get(2).mItem;
        // A page is tagged with the MD5 hex of its picture URL; the tagged view's parent is the
        // whole page.
        ServerRule.await(() -> pager.findViewWithTag(DigestUtils.md5Hex(p.mUrl)) != null);
        View page = (View) pager.findViewWithTag(DigestUtils.md5Hex(p.mUrl)).getParent();
        ImageView gif = (ImageView) page.findViewById(R.id.gifview);
        ServerRule.await(() -> colour(gif) != 0);
        // the four frames of the GIF follow each other
        Set<Integer> seen = new HashSet<Integer>();
        // A 10 second wall-clock cap; each pass runs due looper work, samples the frame and sleeps
        // 10 ms of real time between samples.
        long end = System.currentTimeMillis() + 10000;
        while (seen.size() < 4 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            seen.add(colour(gif));
            Thread.sleep(10);
        }
        // Four distinct centre colours mean the view went through four different frames.
        assertEquals(4, seen.size());
        c.destroy();
    }

    @Test
    public void aChannelWithNoGifsShowsAnEmptyListWithoutAnError() throws Exception {
        GifListActivity a = open("nothing").get();
        GifListFragment f = fragment(a);
        // The single recent request for the empty tag must have finished before the empty state is
        // checked.
        ServerRule.await(() -> requests("/gallery/1/recent/?tag=nothing") == 1 && !f.mIsLoading);
        assertEquals(0, f.mData.size());
        // Only the extra non-picture row is left.
        assertEquals(1, list(a).getCount());
        assertFalse(f.mHasMore);
        assertEquals(View.GONE, a.findViewById(R.id.result_footer).getVisibility());
        // An empty channel shows no hint and no spinner, unlike a failed load.
        assertEquals(View.GONE, a.findViewById(R.id.notify).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void theTabbedGifChannelListsItsRecentAndHotGifs() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TabedTagGifListActivity.class)
                .putExtra("tag", "gif").putExtra("title", "Moving pictures");
        TabedTagGifListActivity a = Robolectric.buildActivity(TabedTagGifListActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Tab 0 is the recent list, tab 1 the hot list.
        GifListFragment recent = (GifListFragment) a.mTabsAdapter.getFragment(0);
        GifListFragment hot = (GifListFragment) a.mTabsAdapter.getFragment(1);
        ServerRule.await(() -> recent.mData.size() == GIFS.size() && hot.mData.size() == GIFS.size());
        assertEquals(GIFS.get(0), recent.mData.get(0).mItem.mDesc);
        // the hot tab is ordered by the server's hotness: the most digged first
        assertEquals("Fireworks over the city", hot.mData.get(0).mItem.mDesc);
        // The hot tab loads its first page once, from the top endpoint at offset 0.
        assertEquals(1, requests("/gallery/1/top/?tag=gif&offset=0"));
    }
}
