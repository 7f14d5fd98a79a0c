/*
 * Robolectric tests that drive JallaTixActivity with video ("vad") and web ad intents. They check
 * playback, the countdown label, the tracking records, the menus, the stop dialog and cleanup.
 * Each test builds its own activity through a controller and destroys it at the end. Tracked
 * actions collect in the JallaTixTrackModule singleton, which clearTracking empties before each
 * test so the assertions see only that test's records.
 */
package com.jallatix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.WebView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class JallaTixActivityTest
{
  /**
   * This is a singleton shared by every test in the class, which is why it is cleared before each
   * one.
   */
  private final JallaTixTrackModule track = JallaTixTrackModule.getInstance();

  @Before
  public void clearTracking()
  {
    // Both lists are cleared so that index 0 belongs to the current test's first action.
    track.actionIds.clear();
    track.actions.clear();
  }

  private static Intent adIntent(String type, String lpg)
  {
    // Every ad intent carries the same publisher, ad, group, token and custom data values; the
    // completed-view test reads them back from the tracking params.
    return new Intent(RuntimeEnvironment.getApplication(), JallaTixActivity.class)
        .putExtra("type", type).putExtra("lpg", lpg).putExtra("pid", "pub1").putExtra("adid", "ad1")
        .putExtra("adgroupid", "group1").putExtra("token", "tok1").putExtra("customdata", "cd1");
  }

  /** Starts a 30 s video ad, as the video player reports it once prepared. */
  private static ActivityController<JallaTixActivity> startVideoAd(Intent intent)
  {
    ActivityController<JallaTixActivity> controller = Robolectric.buildActivity(JallaTixActivity.class, intent).setup();
    shadowOf(controller.get().videoView).setDuration(30000);
    return controller;
  }

  private static void pressBack(JallaTixActivity activity)
  {
    // A down then an up event make one full press. Idling the main looper runs whatever the
    // activity posts in response, such as showing the stop dialog.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void click(AlertDialog dialog, int button)
  {
    // Idling after the click lets the dismissal and any work it posted finish before the
    // assertions.
    dialog.getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Lets the countdown timer (first run after 500 ms, then every 100 ms) refresh the label. */
  private static String countdownAfter(JallaTixActivity activity, long millis) throws InterruptedException
  {
    // The sleep lets real time pass for the timer; idling then runs the label updates it posted to
    // the main looper.
    Thread.sleep(millis);
    shadowOf(Looper.getMainLooper()).idle();
    return activity.timeRemainingView.getText().toString();
  }

  @Test
  public void videoAdCountsDownAndTracksTheCompletedView() throws Exception
  {
    ActivityController<JallaTixActivity> controller =
        startVideoAd(adIntent("vad", "http://ad.example/ad.mp4").putExtra("orientation", "2"));
    JallaTixActivity activity = controller.get();
    ShadowVideoView video = shadowOf(activity.videoView);
    assertEquals("http://ad.example/ad.mp4", video.getVideoPath());
    assertTrue(activity.videoView.isPlaying());
    // The orientation extra "2" is expected to request sensor landscape.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

    activity.videoView.seekTo(10000);
    // Duration 30000 at position 10000 leaves 20000 ms, shown as 20. The 700 ms wait passes the
    // 500 ms first run.
    assertEquals("20 秒", countdownAfter(activity, 700));
    activity.videoView.seekTo(29999);
    // 29999 leaves 1 ms, shown as 0, so the label rounds down to whole seconds. A 250 ms wait
    // covers at least two 100 ms ticks.
    assertEquals("0 秒", countdownAfter(activity, 250));

    // Completion tracks exactly one action, id 2009, carrying the intent's ad fields.
    video.getOnCompletionListener().onCompletion(null);
    assertEquals(Arrays.asList(2009), track.actionIds);
    Bundle params = track.actions.get(0).params;
    assertEquals("group1", params.getString("AdGroupID"));
    assertEquals("ad1", params.getString("AdID"));
    assertEquals("tok1", params.getString("Token"));
    assertEquals("cd1", params.getString("CustomData"));
    assertEquals("pub1", params.getString("pid"));
    assertEquals("2", params.getString("ve"));
    // ct comes from position 29999 cut down to 29 seconds, and wt from the 30000 ms duration,
    // giving 30.
    assertEquals("29", params.getString("ct"));
    assertEquals("30", params.getString("wt"));

    // Back after the end closes the screen without asking.
    pressBack(activity);
    assertTrue(activity.isFinishing());
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    controller.pause().stop().destroy();
  }

  @Test
  public void webAdShowsTheLandingPageWithItsMenu()
  {
    // Records the listener callbacks in the order they arrive.
    final List<String> heard = new ArrayList<String>();
    JallaTixAdView adView = new JallaTixAdView(RuntimeEnvironment.getApplication());
    adView.mListener = new AdPlacementListener() {
      public void onPopupWindow(JallaTixAdView v) { heard.add("popup"); }
      public void onHideWindow(JallaTixAdView v) { heard.add("hide"); }
    };
    // adViews is a static registry; the activity finds this view through the adview_id extra 7.
    JallaTixActivity.adViews.put(Integer.valueOf(7), adView);

    ActivityController<JallaTixActivity> controller = Robolectric.buildActivity(JallaTixActivity.class,
        adIntent("web", "http://ad.example/landing").putExtra("adview_id", 7)).setup();
    JallaTixActivity activity = controller.get();
    // The listener hears the popup as soon as the activity is set up, and nothing else yet.
    assertEquals(Arrays.asList("popup"), heard);
    WebView webView = (WebView)shadowOf(activity).getContentView();
    ShadowWebView shadowWebView = shadowOf(webView);
    assertEquals("http://ad.example/landing", shadowWebView.getLastLoadedUrl());

    activity.openOptionsMenu();
    Menu menu = shadowOf(activity).getOptionsMenu();
    // The web ad's options menu has three items, each with an icon.
    assertEquals(3, menu.size());
    for (int i = 0; i < 3; i++) {
      assertNotNull(menu.getItem(i).getIcon());
    }

    // The page history a visit to a second page leaves (Robolectric's web view browses nothing).
    shadowWebView.pushEntryToHistory("http://ad.example/landing");
    shadowWebView.pushEntryToHistory("http://ad.example/page2");
    // Item 0 goes back and item 1 goes forward in the page history pushed above.
    shadowOf(activity).clickMenuItem(0);
    assertEquals("http://ad.example/landing", webView.getUrl());
    shadowOf(activity).clickMenuItem(1);
    assertEquals("http://ad.example/page2", webView.getUrl());

    // Long-pressing an image offers to save it, into the public pictures folder.
    shadowWebView.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "http://ad.example/cat.png"));
    ContextMenuBuilder contextMenu = new ContextMenuBuilder(activity);
    activity.onCreateContextMenu(contextMenu, webView, null);
    assertEquals("保存图片", contextMenu.getItem(0).getTitle());
    // Choosing the context menu item with id 0 queues exactly one download request.
    assertTrue(contextMenu.performIdentifierAction(0, 0));
    DownloadManager downloads = (DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);
    assertEquals(1, shadowOf(downloads).getRequestCount());

    // Item 2 closes the screen.
    shadowOf(activity).clickMenuItem(2);
    assertTrue(activity.isFinishing());

    controller.pause().stop().destroy();
    // Destroying the activity reports hide and removes the registry entry, so the static map no
    // longer holds the view.
    assertEquals(Arrays.asList("popup", "hide"), heard);
    assertFalse(JallaTixActivity.adViews.containsKey(Integer.valueOf(7)));
  }

  @Test
  public void backAndForwardInTheMenuLeaveAVideoAdPlaying()
  {
    // For a video ad, menu items 0 and 1 leave the video alone: it keeps its position and keeps
    // playing.
    ActivityController<JallaTixActivity> controller = startVideoAd(adIntent("vad", "http://ad.example/ad.mp4"));
    JallaTixActivity activity = controller.get();
    activity.videoView.seekTo(12000);
    activity.openOptionsMenu();
    shadowOf(activity).clickMenuItem(0);
    shadowOf(activity).clickMenuItem(1);
    assertFalse(activity.isFinishing());
    assertTrue(activity.videoView.isPlaying());
    assertEquals(12000, activity.videoView.getCurrentPosition());
    controller.pause().stop().destroy();
  }

  @Test
  public void stopDialogContinuesOrStops()
  {
    ActivityController<JallaTixActivity> controller = startVideoAd(adIntent("vad", "http://ad.example/ad.mp4"));
    JallaTixActivity activity = controller.get();
    activity.videoView.seekTo(12000);
    // Back during playback pauses the video and shows the stop dialog.
    pressBack(activity);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    assertFalse(activity.videoView.isPlaying());

    activity.videoView.seekTo(0); // the player lost its place while waiting
    // The negative button resumes at 12000, the position from when the dialog opened, not at the 0
    // the player reports now.
    click(dialog, AlertDialog.BUTTON_NEGATIVE);
    assertFalse(dialog.isShowing());
    assertTrue(activity.videoView.isPlaying());
    assertEquals(12000, activity.videoView.getCurrentPosition());

    pressBack(activity);
    assertTrue(dialog.isShowing());
    // The positive button stops the video and finishes the activity.
    click(dialog, AlertDialog.BUTTON_POSITIVE);
    assertFalse(dialog.isShowing());
    assertEquals(ShadowVideoView.STOP, shadowOf(activity.videoView).getCurrentVideoState());
    assertTrue(activity.isFinishing());
    controller.pause().stop().destroy();
  }

  @Test
  public void aRotationKeepsThePlayingPosition()
  {
    ActivityController<JallaTixActivity> controller = startVideoAd(adIntent("vad", "http://ad.example/ad.mp4"));
    controller.get().videoView.seekTo(12000);
    // recreate destroys and rebuilds the activity as a rotation would; the new instance must
    // resume at 12000 and play.
    controller.recreate();
    JallaTixActivity rotated = controller.get();
    assertEquals(12000, rotated.videoView.getCurrentPosition());
    assertTrue(rotated.videoView.isPlaying());
    controller.pause().stop().destroy();
  }

  @Test
  public void erroredPlaybackIsNotTracked()
  {
    ActivityController<JallaTixActivity> controller = startVideoAd(adIntent("vad", "http://ad.example/broken.mp4"));
    JallaTixActivity activity = controller.get();
    activity.videoView.seekTo(3000);
    ShadowVideoView video = shadowOf(activity.videoView);
    // The player reports the error, then completion.
    assertFalse(video.getOnErrorListener().onError(null, 1, 0));
    video.getOnCompletionListener().onCompletion(null);
    // Completion after an error tracks nothing.
    assertTrue(track.actions.isEmpty());

    pressBack(activity);
    assertTrue(activity.isFinishing());
    // After an error, back closes the screen without the stop dialog.
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    controller.pause().stop().destroy();
  }
}
