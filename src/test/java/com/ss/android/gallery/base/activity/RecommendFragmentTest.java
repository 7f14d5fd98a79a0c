/*
 * Drives the recommend screen under Robolectric against the rule's server. tap builds the screen
 * once per test, waits for its four entries, clicks one and returns the intent that the click
 * started. start then opens that screen and lets its lists begin loading. Each test checks where
 * an entry leads: either to a channel's picture lists, where every picture must carry the
 * channel's tag, or to downloading and launching an outside app, which installFunny registers with
 * the package manager.
 */
package com.ss.android.gallery.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.ss.android.gallery.base.R;
import com.ss.android.gallery.base.data.PictureRef;
import com.ss.android.newmedia.data.Banner;
import com.ss.android.newmedia.recommend.BaseRecommendActivity;
import com.ss.android.test.ServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.List;

/**
 * Taps on the recommend list's entries (server order: comic api with recent and hot lists, gif
 * api_list, funny download, gif api with the recent list only).
 */
@RunWith(RobolectricTestRunner.class)
public class RecommendFragmentTest {
    /**
     * One server serves the whole class; tests read its base URL and its log of request lines.
     */
    @ClassRule
    public static ServerRule server = new ServerRule();

    /**
     * Built by a test's first tap and reused by its later taps, so tap(3) after tap(0) clicks in
     * the same list. JUnit makes a new instance for each test method, so each test starts with
     * null.
     */
    private Activity mRecommend;

    /** Opens the recommend screen, waits for the server's list and taps the entry at position. */
    private Intent tap(int position) throws Exception {
        if (mRecommend == null) {
            Bundle extras = new Bundle();
            BaseRecommendActivity.setupDefaultArgs(RuntimeEnvironment.getApplication(), extras, "comic_gallery");
            mRecommend = Robolectric.buildActivity(RecommendActivity.class,
                    new Intent().putExtras(extras)).setup().get();
        }
        final ListView list = (ListView) mRecommend.findViewById(R.id.list0);
        // Until the server's list arrives the adapter holds fewer rows (one default entry when the
        // fetch fails). Positions match the class's order only once the count is 4.
        ServerRule.await(() -> list.getAdapter().getCount() == 4);
        // A fresh row view is made for the click, because the list may not have laid out its
        // children yet. The position also serves as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Null when the click started no activity, as the test without URLs relies on.
        return shadowOf(mRecommend).getNextStartedActivity();
    }

    /** Starts the screen the tap asked for and lets its lists start loading (they wait 200 ms). */
    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // Fails early if the tap led to another screen. The intent must name an explicit
        // component, or getComponent() is null.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // 300 ms of main-looper time covers the 200 ms delay before the lists load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return activity;
    }

    /**
     * An empty list fails, so the tag check can never pass with nothing to check.
     */
    private static void assertChannel(String tag, List<PictureRef> pictures) {
        assertFalse(pictures.isEmpty());
        for (PictureRef picture : pictures) {
            assertEquals(tag, picture.mItem.mTag);
        }
    }

    @Test
    public void apiEntriesOpenTheChannelsTabsOrFlow() throws Exception {
        // Entry 0 has both a recent and a hot list, so it opens the tabbed screen.
        TabedTagActivity tabs = start(TabedTagActivity.class, tap(0));
        final GalleryListFragment recent = (GalleryListFragment) tabs.mTabsAdapter.getFragment(0);
        final GalleryListFragment hot = (GalleryListFragment) tabs.mTabsAdapter.getFragment(1);
        // Both pages load from the server on their own, so the test waits until both hold
        // pictures.
        ServerRule.await(() -> !recent.mData.isEmpty() && !hot.mData.isEmpty());
        assertChannel("comic", recent.mData);
        assertChannel("comic", hot.mData);
        // Finding a GET line that starts with the top-list path for tag comic proves the channel's
        // list came from the server.
        assertTrue(server.server.getRequests().stream().anyMatch(r -> r.startsWith("GET /gallery/1/top/?tag=comic&")));

        // Changing the tab host must move the pager to the same page; the setCurrentItem call
        // below checks the reverse direction.
        tabs.mTabHost.setCurrentTab(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, tabs.mViewPager.getCurrentItem());
        FavoriteFragment favor = (FavoriteFragment) tabs.mTabsAdapter.getFragment(2);
        assertEquals("comic", favor.mTag);
        // On the favorites page the sync button is shown and the download button is hidden.
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.sync_favor).getVisibility());
        assertEquals(View.GONE, tabs.findViewById(R.id.download).getVisibility());
        tabs.mViewPager.setCurrentItem(1);
        assertEquals("hot", tabs.mTabHost.getCurrentTabTag());

        // Entry 3 has only a recent list, so it opens the single-list flow screen rather than
        // tabs.
        FlowActivity flow = start(FlowActivity.class, tap(3));
        final GalleryListFragment flowList = (GalleryListFragment) flow.getSupportFragmentManager()
                .findFragmentByTag("flow_fragment");
        ServerRule.await(() -> !flowList.mData.isEmpty());
        assertChannel("gif", flowList.mData);
    }

    @Test
    public void apiListEntryOpensTheChannelsGifList() throws Exception {
        // Entry 1 is the api_list kind and opens the gif list screen, not the tabs.
        GifListActivity gifs = start(GifListActivity.class, tap(1));
        final GalleryListFragment list = (GalleryListFragment) gifs.getSupportFragmentManager()
                .findFragmentByTag("gif_list_fragment");
        ServerRule.await(() -> !list.mData.isEmpty());
        assertChannel("gif", list.mData);
    }

    @Test
    public void downloadEntryFetchesTheAppOrRunsItOnceInstalled() throws Exception {
        // Before the app is installed, the entry opens its download URL, which is served from the
        // rule's server.
        Intent intent = tap(2);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(server.server.getBaseUrl() + "/download/com.ss.android.gallery.funny.apk",
                intent.getDataString());

        ComponentName launcher = installFunny();
        // The same entry, once the package has a launcher activity, starts that activity instead
        // of the download.
        assertEquals(launcher, tap(2).getComponent());
    }

    @Test
    public void downloadEntryWithoutUrlsOnlyRunsTheInstalledApp() throws Exception {
        Bundle extras = new Bundle();
        BaseRecommendActivity.setupDefaultArgs(RuntimeEnvironment.getApplication(), extras, "comic_gallery");
        // The screen is built directly because the banner is handed to the fragment rather than
        // tapped in the list; the fragment is found by the tag the screen registers it under.
        mRecommend = Robolectric.buildActivity(RecommendActivity.class, new Intent().putExtras(extras)).setup().get();
        RecommendFragment fragment = (RecommendFragment) ((FragmentActivity) mRecommend)
                .getSupportFragmentManager().findFragmentByTag("recommand_fragment");
        Banner banner = new Banner();
        banner.name = "funny";
        banner.packageName = "com.ss.android.gallery.funny";
        banner.action = Banner.ACTION_DOWNLOAD;
        // actionUrls is left unset: with nothing to download and the app not installed, the click
        // starts nothing.
        fragment.onBannerClicked(banner);
        assertNull(shadowOf(mRecommend).getNextStartedActivity());

        ComponentName launcher = installFunny();
        banner.actionUrls = new String[0];
        // An empty URL array with the app installed still launches it.
        fragment.onBannerClicked(banner);
        assertEquals(launcher, shadowOf(mRecommend).getNextStartedActivity().getComponent());
    }

    /** Installs the app that the download entry offers, with a launcher activity. */
    private static ComponentName installFunny() throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName launcher = new ComponentName("com.ss.android.gallery.funny", "com.ss.android.gallery.funny.Splash");
        // Both the activity and a MAIN/LAUNCHER filter are registered, so a lookup for the
        // package's launcher activity can resolve this component.
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);
        return launcher;
    }
}
