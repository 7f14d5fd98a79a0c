/*
 * Robolectric tests that sign in from LoginActivity through AuthActivity, against the replacement
 * server that ServerRule starts for the class. Tapping a platform tile gives an AuthActivity built
 * from the intent the tap started. The callback URL is then fed to its WebViewClient, and the
 * result is handed back to LoginActivity by hand. ServerRule.await runs the main looper until
 * background work settles, and the SpipeData singleton's session is compared with the server's
 * sessions.
 */
package com.ss.android.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ss.android.common.util.NetworkUtils;
import com.ss.android.newmedia.R;
import com.ss.android.sdk.SpipeCore;
import com.ss.android.sdk.app.OnAccountRefreshListener;
import com.ss.android.sdk.app.SpipeData;
import com.ss.android.test.ServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

/** Signing in through a platform, a refused callback, and a saved session at start. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Started before the first test and stopped after the last; ServerRule binds a free port and
     * puts its base URL in the ss.api.base property.
     */
    @ClassRule
    public static ServerRule server = new ServerRule();

    /** What the platform page answers for the login URL: the app's callback URL. */
    static String platformPage(String loginUrl) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(NetworkUtils.applyApiBase(loginUrl)).openConnection();
        // The server answers the login URL with a 302 whose Location is an app-scheme callback,
        // which the connection could not follow, so the header is read instead.
        conn.setInstanceFollowRedirects(false);
        return conn.getHeaderField("Location");
    }

    /** Taps the platform's icon and opens the AuthActivity it asks for. */
    private static AuthActivity tapPlatform(LoginActivity login, int index) {
        TableLayout table = (TableLayout) login.findViewById(R.id.share_buttons);
        ((TableRow) table.getChildAt(0)).getChildAt(index).performClick();
        // Building AuthActivity from the very intent that was started gives it the extras
        // LoginActivity chose; setup() then takes it through resume, so its WebView has had its
        // URL loaded.
        Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(AuthActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
    }

    /** The page's navigation to url, handed to AuthActivity's WebViewClient. */
    private static void navigate(AuthActivity auth, String url) {
        WebView web = (WebView) auth.findViewById(R.id.ss_webview);
        // Robolectric's WebView fetches nothing, so navigation is simulated by calling the
        // client's override hook directly.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    @Test
    public void signingInThroughAPlatformGivesASessionThatSurvivesARestart() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TableLayout table = (TableLayout) login.findViewById(R.id.share_buttons);
        assertEquals(4, ((TableRow) table.getChildAt(0)).getChildCount());
        assertEquals("腾讯微博", ((TextView) ((TableRow) table.getChildAt(0)).getChildAt(1).findViewById(R.id.name)).getText().toString());
        assertEquals(2, ((ViewPager) login.findViewById(R.id.why_pager)).getAdapter().getCount());

        AuthActivity auth = tapPlatform(login, 0);
        String page = shadowOf((WebView) auth.findViewById(R.id.ss_webview)).getLastLoadedUrl();
        assertTrue(page, page.contains("/auth/login/?mid=" + SpipeCore.getAppId() + "&platform=sina_weibo"));
        navigate(auth, platformPage(page));
        assertTrue(auth.isFinishing());
        // Robolectric does not deliver activity results by itself; this passes AuthActivity's
        // result code and data to LoginActivity.
        shadowOf(login).receiveResult(auth.getIntent(), shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
        // Sign-in is not over when the result arrives: the screen shows progress and finishes only
        // after the background work awaited next.
        assertEquals(View.VISIBLE, login.findViewById(R.id.progress_bar).getVisibility());

        ServerRule.await(() -> login.isFinishing());
        SpipeData spipe = SpipeData.instance();
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(spipe.isSessionValid());
        // For a new session the server names the user guest plus a fresh id, so this must match
        // the server's record for the key.
        assertEquals(server.server.getSessions().get(spipe.getSession()), spipe.getUserName());
        assertTrue(spipe.getPlatforms()[0].mLogin);
        assertFalse(spipe.getPlatforms()[1].mLogin);

        // the app saves its data on exit and loads it at the next start
        Application app = RuntimeEnvironment.getApplication();
        String session = spipe.getSession();
        spipe.saveData(app);
        spipe.loadData(app);
        // A loaded session is valid only once the server confirms it (the third test shows
        // loadData asking /user/info/), so it stays invalid until the await.
        assertFalse(spipe.isSessionValid());
        ServerRule.await(() -> spipe.isSessionValid());
        assertEquals(session, spipe.getSession());
        assertEquals(server.server.getSessions().get(session), spipe.getUserName());
    }

    @Test
    public void aRefusedCallbackLeavesTheUserSignedOut() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AuthActivity auth = tapPlatform(login, 1);
        // A refused sign-in: the callback carries only an error_description, percent-encoded
        // UTF-8, whose decoded text the toast must show.
        navigate(auth, "snssdk" + SpipeCore.getAppId() + "://callback/?error_description=" + "%E6%8B%92%E7%BB%9D%E6%8E%88%E6%9D%83");
        shadowOf(login).receiveResult(auth.getIntent(), shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());

        assertEquals("拒绝授权", ShadowToast.getTextOfLatestToast());
        // A failure keeps the login screen open with progress hidden, so another platform can be
        // picked.
        assertEquals(View.GONE, login.findViewById(R.id.progress_bar).getVisibility());
        assertFalse(login.isFinishing());
        assertFalse(SpipeData.instance().isSessionValid());
    }

    @Test
    public void aSavedSessionTheServerNoLongerKnowsIsDroppedAtStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("com.ss.spipe_setting", 0).edit().putString("session", "expired0").commit();
        final int[] error = {0};
        // 0 means the listener has not fired yet; success records -1 and failure its message
        // resource, so the await stops on either.
        OnAccountRefreshListener listener = (ok, code) -> error[0] = ok ? -1 : code;
        SpipeData spipe = SpipeData.instance();
        spipe.addAccountListener(listener);

        spipe.loadData(app);
        ServerRule.await(() -> error[0] != 0);
        // For a key it does not hold, the server answers /user/info/ with error session_expired,
        // which must surface as this message and clear the name.
        assertEquals(R.string.ss_states_fail_session_expire, error[0]);
        assertFalse(spipe.isSessionValid());
        assertEquals("", spipe.getUserName());
        assertTrue(server.server.getRequests().contains("GET /user/info/?session_key=expired0"));
    }
}
