/*
 * Checks BrowserActivity on a URL from the test server and on a non-http scheme. open starts the
 * activity with ACTION_VIEW and the URL as data, as an outside link would.
 */
package com.ss.android.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ss.android.newmedia.R;
import com.ss.android.test.ServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The in-app browser: an http URL loads in its WebView, anything else closes it. */
@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
    @ClassRule
    public static ServerRule server = new ServerRule();

    private static BrowserActivity open(String url) {
        return Robolectric.buildActivity(BrowserActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
    }

    @Test
    public void anHttpUrlLoadsInTheWebViewWithTitleProgressAndBack() throws Exception {
        String url = server.server.getBaseUrl() + "/pic/large/1001.png";
        BrowserActivity activity = open(url);
        WebView web = (WebView) activity.findViewById(R.id.ss_webview);
        // The exact URL from the intent is loaded.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals("浏览", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        // false means a link to another http page stays inside the WebView.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url + "?next"));

        View progress = activity.findViewById(R.id.ss_htmlprogessbar);
        // Progress is fed through the chrome client directly, and below 100 the bar shows.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        // Hiding at 100 need not happen at once, so the test waits for it.
        ServerRule.await(() -> progress.getVisibility() == View.GONE);

        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aNonHttpUrlClosesTheBrowser() {
        // A market: URL finishes the activity during its start-up.
        assertTrue(open("market://details?id=com.ss.android.gallery.comic").isFinishing());
    }
}
