/*
 * Covers the account screen with a real sign-in against the test server. open completes the
 * platform login through SpipeData and only then builds AccountActivity, so the screen starts with
 * a valid session. The server's session map is the reference for names, so assertions compare the
 * screen with what the server holds. Rename goes through a dialog whose confirm button follows the
 * input's length and character filter, while unbind and sign-out each ask for confirmation first.
 * The restart test clears the SpipeData singleton and reloads saved state to check what persists.
 */
package com.ss.android.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ss.android.gallery.comic.TestGalleryApplication;
import com.ss.android.newmedia.BaseAppData;
import com.ss.android.newmedia.R;
import com.ss.android.sdk.SpipeCore;
import com.ss.android.sdk.app.SpipeData;
import com.ss.android.test.ServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


/** The account screen: rename, unbind a platform, sign out. */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {
    @ClassRule
    public static ServerRule server = new ServerRule();

    /** Signs in with weibo, as LoginActivity does, and opens the account screen. */
    private static AccountActivity open() throws Exception {
        SpipeData spipe = SpipeData.instance();
        // The callback returned for the login URL is handed over as LoginActivity would, with
        // RESULT_OK. No session is passed, so this is a fresh sign-in.
        String callback = LoginActivityTest.platformPage(SpipeData.getLoginUrl(SpipeCore.getAppId(), "sina_weibo", null));
        spipe.onAuthActivityResult(RuntimeEnvironment.getApplication(), Activity.RESULT_OK, new Intent().putExtra("callback", callback));
        // Session setup finishes asynchronously, so the screen is built only once the session is
        // valid.
        ServerRule.await(() -> spipe.isSessionValid());
        return Robolectric.buildActivity(AccountActivity.class).setup().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Opens the rename dialog, types name and returns the dialog. */
    private static AlertDialog rename(AccountActivity a, String name) {
        a.findViewById(R.id.username).performClick();
        // The dialog is only filled in, not confirmed, so callers can check the confirm button
        // first.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.input)).setText(name);
        return d;
    }

    @Test
    public void renameUnbindAndSignOutReachTheServerAndShow() throws Exception {
        AccountActivity a = open();
        SpipeData spipe = SpipeData.instance();
        String session = spipe.getSession();
        // After sign-in, the server has given the session a name of its own, and the screen must
        // show that name.
        String generated = server.server.getSessions().get(session);
        assertEquals(generated, text(a.findViewById(R.id.username), R.id.ss_nickname));
        LinearLayout rows = (LinearLayout) a.findViewById(R.id.ss_accounts_container);
        // There is one row per platform, four in all. The signed-in first row shows the nickname
        // and hides its hint, while the unbound second row shows its hint.
        assertEquals(4, rows.getChildCount());
        View weibo = rows.getChildAt(0);
        assertEquals(generated, text(weibo, R.id.ss_nickname));
        assertEquals(View.GONE, weibo.findViewById(R.id.ss_hint).getVisibility());
        assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.ss_hint).getVisibility());

        // too short: confirm stays off; characters the filter refuses are dropped
        AlertDialog d = rename(a, "x");
        assertFalse(d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // The space and the ! are dropped by the input filter, leaving three characters, which is
        // enough to enable confirm.
        d = rename(a, "漫画 迷!");
        assertEquals("漫画迷", ((EditText) d.findViewById(R.id.input)).getText().toString());
        assertTrue(d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServerRule.await(() -> "漫画迷".equals(text(a.findViewById(R.id.username), R.id.ss_nickname)));
        assertEquals("用户名已改为漫画迷", ShadowToast.getTextOfLatestToast());
        // The server now keeps the new name under the same session.
        assertEquals("漫画迷", server.server.getSessions().get(session));

        // Tapping a bound platform row asks to unbind it. Confirming sends a logout for that
        // platform only and changes the row's hint text.
        weibo.performClick();
        d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServerRule.await(() -> "点击绑定".equals(text(weibo, R.id.ss_hint)));
        assertFalse(spipe.getPlatforms()[0].mLogin);
        assertTrue(server.server.getRequests().contains("GET /auth/logout/?platform=sina_weibo&session_key=" + session));

        a.findViewById(R.id.logout).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets sign-out run its posted steps before the finish and session
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        assertFalse(spipe.isSessionValid());
        // The server drops the session asynchronously.
        ServerRule.await(() -> !server.server.getSessions().containsKey(session));
    }

    @Test
    public void aPlatformLeftOutOfSharingStaysOutAfterARestart() throws Exception {
        open();
        SpipeData first = SpipeData.instance();
        // Passing the current session adds the second platform to this signed-in session.
        String callback = LoginActivityTest.platformPage(SpipeData.getLoginUrl(SpipeCore.getAppId(), "qq_weibo", first.getSession()));
        first.onAuthActivityResult(RuntimeEnvironment.getApplication(), Activity.RESULT_OK, new Intent().putExtra("callback", callback));
        ServerRule.await(() -> first.getPlatforms()[1].mLogin);
        // A newly bound platform starts selected. The first platform is then unselected by hand,
        // and saveData writes both flags.
        assertTrue(first.getPlatforms()[1].mSelected);
        first.getPlatforms()[0].mSelected = false;
        BaseAppData.inst().saveData(RuntimeEnvironment.getApplication());

        // a new process: SpipeData starts anew and loads what was saved
        TestGalleryApplication.letGo(SpipeData.class.getName(), "mInstance");
        SpipeData.init();
        SpipeData spipe = SpipeData.instance();
        spipe.loadData(RuntimeEnvironment.getApplication());
        ServerRule.await(() -> spipe.isSessionValid());
        // The first platform is still signed in but stays unselected, so the selection flags
        // survived separately from the login.
        assertTrue(spipe.getPlatforms()[0].mLogin);
        assertFalse(spipe.getPlatforms()[0].mSelected);
        assertTrue(spipe.getPlatforms()[1].mSelected);
    }

    @Test
    public void aTakenNameIsRefusedWithItsHint() throws Exception {
        AccountActivity a = open();
        String session = SpipeData.instance().getSession();
        // The server refuses this name as already taken.
        AlertDialog d = rename(a, "Sketchbook");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Waiting for a dialog other than the rename one catches the failure dialog that the
        // refused request opens.
        ServerRule.await(() -> ShadowAlertDialog.getLatestDialog() != d);
        ShadowAlertDialog retry = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
        assertEquals("修改失败", retry.getTitle().toString());
        assertEquals("用户名“Sketchbook”已被使用，请换一个", retry.getMessage().toString());
        // Neither the screen nor the server takes on the refused name.
        assertFalse(text(a.findViewById(R.id.username), R.id.ss_nickname).equals("Sketchbook"));
        assertFalse("Sketchbook".equals(server.server.getSessions().get(session)));
    }
}
