/*
 * Checks that the splash screen hands over to the main screen, that the main screen's four tabs
 * each show their fragment, and that two back presses quit. Also checks that an analytics event
 * whose label and params contain spaces is sent to the rule's server and removed from its saved
 * queue.
 */
package com.ss.android.gallery.comic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TabHost;

import com.ss.android.common.lib.MobClickCombiner;
import com.ss.android.gallery.base.activity.BaseSettingFragment;
import com.ss.android.gallery.base.activity.TabFavorFragment;
import com.ss.android.gallery.base.activity.TabHotFragment;
import com.ss.android.gallery.base.activity.TabRecentFragment;
import com.ss.android.gallery.comic.R;
import com.ss.android.test.ServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @ClassRule
    public static ServerRule server = new ServerRule();

    @Test
    public void splashOpensMainScreenWhoseFourTabsShowTheirFragmentsAndBackTwiceQuits() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // 1000 ms of main-looper time covers the splash's delay; after it the splash has started
        // the main screen and is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TabHost host = (TabHost) main.findViewById(android.R.id.tabhost);
        String[] tags = {"recent", "hot", "favor", "more"};
        Class<?>[] fragments = {TabRecentFragment.class, TabHotFragment.class, TabFavorFragment.class,
                BaseSettingFragment.class};
        // The tag array and the fragment classes pair by index. Each tab's fragment is found under
        // its tab's tag and must have created its view once the looper has run the switch.
        for (int i = 0; i < tags.length; i++) {
            host.setCurrentTabByTag(tags[i]);
            shadowOf(Looper.getMainLooper()).idle();
            Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(tags[i]);
            assertTrue(fragments[i].isInstance(fragment));
            assertNotNull(fragment.getView());
        }

        // The first back press only shows the exit-confirmation toast; the second finishes the
        // screen.
        main.onBackPressed();
        assertEquals(main.getString(R.string.info_confirm_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void anEventWithSpacesInItsLabelIsSentAndLeavesTheQueue() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(SplashActivity.class).setup();
        Map<String, String> params = new HashMap<String, String>();
        params.put("tag", "funny pics");
        // Both the label "share app" and the tag param "funny pics" contain a space.
        MobClickCombiner.onEvent(app, "more", "share app", params);
        // Once the calleventqueue preferences file is empty, the queued event has been sent and
        // taken off the queue.
        ServerRule.await(() -> app.getSharedPreferences("calleventqueue", 0).getAll().isEmpty());
        String sent = server.lastRequest("GET /__utm.gif");
        // Spaces must arrive percent-encoded as %20; a raw space or a '+' fails. The failure
        // message shows the whole request.
        assertTrue(sent, sent.contains("label=share%20app") && sent.contains("tag=funny%20pics"));
    }
}
