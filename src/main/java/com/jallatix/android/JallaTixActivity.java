/*
 * Shows an ad in full screen, choosing by the "type" intent extra: "vad" plays a video with a
 * seconds-left label, and any other value loads the ad in an AdWebView. The screen finds the
 * JallaTixAdView that launched it in the static adViews map, keyed by the "adview_id" extra. It
 * calls that view's listener with onPopupWindow on create and with onHideWindow on destroy, then
 * removes the map entry. For video, a Timer fires SeekTimerTask, which posts updateTimeTask to the
 * handler so the label changes on the UI thread. Back during unfinished playback pauses the video
 * and shows dialog 0, whose listeners either resume or finish. The video listeners share
 * playbackError and playbackFinished with this class.
 */
package com.jallatix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

public final class JallaTixActivity extends Activity
{
  /**
   * Intent extra key. Its int value is the key in adViews of the ad view this screen reports to;
   * when the extra is missing it is 0.
   */
  public static final String EXTRA_ADVIEW_ID = "adview_id";

  /**
   * Shared by every instance and keyed by Integer ad view id, with JallaTixAdView values, so get()
   * results are cast. onCreate reads the entry for its own id and onDestroy removes it.
   */
  static final ConcurrentHashMap adViews = new ConcurrentHashMap(4);

  protected static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

  private static boolean videoInitialized = false;
  /**
   * Static, so one flag serves all instances. VideoErrorListener sets it, and
   * VideoCompletionListener reads it to skip view tracking and then clears it. onVideoViewDestroy
   * also clears it, so the next ad starts with it false.
   */
  static boolean playbackError = false;

  static boolean orientationChanged = false;

  /**
   * Countdown label size in scaled pixels, since setTextSize(float) takes sp.
   */
  private static int titleTextSize = 16;
  private BaseWebView webView;
  private FullscreenChromeClient webChromeClient;
  private RelativeLayout rootLayout;
  AdVideoView videoView;
  TextView timeRemainingView = null;
  private int adViewId;
  /**
   * For a video ad this holds the "lpg" extra and is used as the video path, not as a page to
   * open.
   */
  private String landingPageUrl = "";
  private Dialog cancelPlaybackDialog;
  /**
   * token, customData, adId, adGroupId and publisherId are copied from intent extras and read by
   * VideoCompletionListener as tracking parameters; customData stays null without its extra.
   */
  String token;
  String customData;
  String adId;
  String adGroupId;
  String publisherId;
  private int duration = 0;
  /**
   * Set by the completion or error listener; onKeyDown uses it to choose between asking to cancel
   * and closing.
   */
  boolean playbackFinished = false;
  /**
   * Playback position in milliseconds, saved on Back, pause and state saving, and used to seek on
   * resume, on "continue" and after recreation.
   */
  int seekTime = 0;
  /**
   * True while the cancel-playback dialog is meant to be up. It is kept across recreation so
   * onCreate seeks without starting playback.
   */
  boolean dialogShowing = false;
  Timer seekTimer = null;
  /**
   * Made with the no-argument constructor on the thread that builds the activity, the main thread,
   * so runnables posted from the Timer thread run on the UI thread.
   */
  final Handler handler = new Handler();
  final Runnable updateTimeTask = new TimeRemainingUpdater(this);

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    orientationChanged = true;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Window features must be requested before setContentView, which is why these calls come
    // first.
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    requestWindowFeature(Window.FEATURE_PROGRESS);
    setProgressBarIndeterminateVisibility(true);
    setProgressBarVisibility(true);

    // Hardware acceleration
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    Intent intent = getIntent();
    String type = intent.getStringExtra("type");
    this.adViewId = intent.getIntExtra(EXTRA_ADVIEW_ID, 0);

    // No entry means there is no listener to tell, and the screen still opens.
    JallaTixAdView adView = (JallaTixAdView)adViews.get(Integer.valueOf(this.adViewId));
    if (adView != null) {
      if (adView.mListener != null) {
        adView.mListener.onPopupWindow(adView);
      }
    }
    if (intent.hasExtra("orientation")) {
      int orientationSetting = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
      // The extra is a string holding a number: "1" gives sensor portrait, "2" gives sensor
      // landscape, and any other number leaves orientation unspecified.
      int orientation = Integer.parseInt(intent.getStringExtra("orientation"));
      switch (orientation) {
      case 1:
        orientationSetting = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        break;
      case 2:
        orientationSetting = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        break;
      default:
        orientationSetting = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
      }
      setRequestedOrientation(orientationSetting);
    }

    // Video ad: full screen video with a countdown label
    if (type.equals("vad")) {
      // Restores the position and dialog flag that onSaveInstanceState stored under the same keys.
      if (savedInstanceState != null) {
        this.seekTime = savedInstanceState.getInt("seek_time");
        this.dialogShowing = savedInstanceState.getBoolean("dialog_showing");
      }
      this.rootLayout = new RelativeLayout(this);
      this.rootLayout.setLayoutParams(COVER_SCREEN_PARAMS);
      setContentView(this.rootLayout);
      videoInitialized = false;
      this.landingPageUrl = intent.getStringExtra("lpg");
      this.publisherId = intent.getStringExtra("pid");
      this.adId = intent.getStringExtra("adid");
      this.adGroupId = intent.getStringExtra("adgroupid");
      this.token = intent.getStringExtra("token");
      if (intent.hasExtra("customdata"))
        this.customData = intent.getStringExtra("customdata");
      this.rootLayout.removeAllViews();
      this.rootLayout.setBackgroundColor(Color.BLACK);
      // Both views are null on a new instance, so each onCreate builds them and attaches the
      // prepared, completion, error and view listeners.
      if ((this.videoView == null) && (this.timeRemainingView == null)) {
        this.videoView = new AdVideoView(this);
        this.videoView.setOnPreparedListener(new VideoPreparedListener(this));
        this.videoView.setMediaController(new MediaController(this));
        this.videoView.setOnCompletionListener(new VideoCompletionListener(this));
        this.videoView.setOnErrorListener(new VideoErrorListener(this));
        this.videoView.setVideoViewListener(new VideoViewListener(this));

        this.videoView.setVideoPath(this.landingPageUrl);
        RelativeLayout.LayoutParams videoViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        videoViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.videoView.setLayoutParams(videoViewLayoutParams);

        // Whole seconds, with the remainder dropped by integer division: 30500 ms gives 30.
        this.duration = (this.videoView.getDuration() / 1000);
        this.timeRemainingView = new TextView(this);
        this.timeRemainingView.setTextSize(titleTextSize);
        this.timeRemainingView.setTypeface(Typeface.create("default", Typeface.BOLD), Typeface.BOLD);
        RelativeLayout.LayoutParams timeRemainingViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        timeRemainingViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        this.timeRemainingView.setLayoutParams(timeRemainingViewLayoutParams);
      }
      this.videoView.requestFocus();
      // After recreation with the dialog up, the video is only positioned and the dialog decides
      // whether to resume. Otherwise it starts from the beginning.
      if (this.dialogShowing) {
        this.videoView.seekTo(this.seekTime);
      }
      else {
        this.videoView.seekTo(0);
        this.videoView.start();
      }
      // A leftover timer would keep posting updates, so it is cancelled before being replaced.
      if (this.seekTimer != null) {
        this.seekTimer.cancel();
      }

      this.seekTimer = new Timer();
      // The first tick comes after 500 ms and then one every 100 ms, so the label refreshes about
      // ten times a second.
      this.seekTimer.schedule(new SeekTimerTask(this), 500L, 100L);

      // The label is added after the video, so RelativeLayout draws it on top at the bottom edge.
      this.rootLayout.addView(this.videoView);
      this.rootLayout.addView(this.timeRemainingView);
    } else {
      this.webView = new AdWebView(this, intent);
      this.webChromeClient = new FullscreenChromeClient(this);
      this.webView.setWebChromeClient(this.webChromeClient);

      // Registering makes a long press on the page call onCreateContextMenu.
      registerForContextMenu(this.webView);
      setContentView(this.webView);
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    if ((v instanceof WebView)) {
      WebView.HitTestResult webHitTestResult = ((WebView)v).getHitTestResult();
      if (null != webHitTestResult)
      {
        int webHitTestResultType = webHitTestResult.getType();
        // Unknown targets and text fields get no menu at all, and super is not called.
        if ((WebView.HitTestResult.UNKNOWN_TYPE == webHitTestResultType) || (WebView.HitTestResult.EDIT_TEXT_TYPE == webHitTestResultType))
        {
          return;
        }
        String linkUrl = webHitTestResult.getExtra();

        switch (webHitTestResultType)
        {
        // Only image hits add an item: the menu header shows the image URL, and item id 0 gets a
        // listener that receives that URL. Other hit types fall through to super alone.
        case WebView.HitTestResult.IMAGE_TYPE:
          if (WebView.HitTestResult.IMAGE_TYPE == webHitTestResultType)
          {
            menu.setHeaderTitle(linkUrl);
          }
          menu.add(0, 0, 0, "保存图片").setOnMenuItemClickListener(new ContextMenuSaveListener(this, this, linkUrl));
        }

        super.onCreateContextMenu(menu, v, menuInfo);
      }
    }
  }

  /**
   * Called through showDialog(0) from onKeyDown. While dialogShowing is false it returns the
   * cached dialog, which may be null. For id 0 it builds a confirm dialog whose negative button
   * continues and whose positive button stops, treats cancelling as continuing, shows it itself
   * and sets dialogShowing. Any other id clears the cached dialog and returns null.
   */
  protected Dialog onCreateDialog(int id)
  {
    if (!this.dialogShowing) {
      return this.cancelPlaybackDialog;
    }
    switch (id) {
    case 0:
      this.cancelPlaybackDialog = new AlertDialog.Builder(this).setTitle("取消播放?").setMessage("视频未播放完毕,是否要取消播放视频?").setNegativeButton("继续播放", new ContinuePlayingListener(this))
      .setPositiveButton("不再播放", new StopPlayingListener(this)).create();

      this.cancelPlaybackDialog.setOnCancelListener(new ContinueOnCancelListener(this));
      this.cancelPlaybackDialog.show();
      this.dialogShowing = true;
      break;
    default:
      this.cancelPlaybackDialog = null;
    }

    return this.cancelPlaybackDialog;
  }

  /**
   * Item ids 0, 1 and 2 (back, forward, close) must match onOptionsItemSelected. Icons are read
   * from the assets folder "jallatix".
   */
  public boolean onCreateOptionsMenu(Menu menu)
  {
    try
    {
      MenuItem goBackMenuItem = menu.add(0, 0, 0, "后退");
      InputStream backIcon = getAssets().open("jallatix/back.png");
      goBackMenuItem.setIcon(Drawable.createFromStream(backIcon, null));
      backIcon.close();

      MenuItem goForwardMenuItem = menu.add(0, 1, 0, "前进");
      InputStream forwardIcon = getAssets().open("jallatix/foward.png");
      goForwardMenuItem.setIcon(Drawable.createFromStream(forwardIcon, null));
      forwardIcon.close();

      MenuItem closeMenuItem = menu.add(0, 2, 0, "关闭");
      InputStream closeIcon = getAssets().open("jallatix/close.png");
      closeMenuItem.setIcon(Drawable.createFromStream(closeIcon, null));
      closeIcon.close();
    }
    catch (IOException e) {
    }
    return super.onCreateOptionsMenu(menu);
  }

  protected void onDestroy() {
    // Video teardown runs first. The ad view is then told the window is hidden and dropped from
    // the static map, so the map no longer holds it.
    onVideoViewDestroy();
    JallaTixAdView adView = (JallaTixAdView)adViews.get(Integer.valueOf(this.adViewId));
    if (null != adView) {
      if (null != adView.mListener) {
        adView.mListener.onHideWindow(adView);
      }
      adViews.remove(Integer.valueOf(this.adViewId));
    }
    super.onDestroy();
  }

  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Back is handled in order: first it closes a fullscreen web custom view, then it handles a
    // video ad, and otherwise it takes the default action.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webChromeClient != null) && (this.webChromeClient.isCustomViewShowing())) {
      this.webChromeClient.onHideCustomView();
      return true;
    }

    if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.videoView != null)) {
      // With playback unfinished, the position is saved so "continue" or onResume can seek back to
      // it, and the user is asked before leaving.
      if (!this.playbackFinished) {
        this.seekTime = this.videoView.getCurrentPosition();
        this.videoView.pause();
        this.dialogShowing = true;
        showDialog(0);
        return true;
      }if (this.videoView.isPlaying()) {
        this.videoView.stopPlayback();
        this.videoView.clearFocus();
        if (this.seekTimer != null) {
          this.seekTimer.cancel();
        }
        finish();
        return true;
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId()) {
    case 0:
      // Menu ids 0, 1 and 2 match the items made in onCreateOptionsMenu. A video ad has no web
      // view, so ids 0 and 1 leave it as it is.
      if (this.webView != null) {
        this.webView.goBack();
      }
      return true;
    case 1:
      if (this.webView != null) {
        this.webView.goForward();
      }
      return true;
    case 2:
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  protected void onPause()
  {
    super.onPause();

    // The position is saved only while playing. A video paused behind the dialog keeps the
    // position saved when Back was pressed.
    if ((this.videoView != null) && (this.videoView.isPlaying())) {
      this.seekTime = this.videoView.getCurrentPosition();
      this.videoView.pause();
    }

    if ((this.webChromeClient != null) && (this.webChromeClient.isCustomViewShowing()))
      this.webChromeClient.onHideCustomView();
  }

  protected void onResume()
  {
    super.onResume();

    // A seekTime of 0 skips this step, since a fresh ad was already started in onCreate.
    if ((this.videoView != null) && (this.seekTime > 0)) {
      this.videoView.seekTo(this.seekTime);
      // Playback restarts unless the cancel dialog really is on screen. For example, after
      // recreation dialogShowing is true but the dialog is still null, so playback starts.
      if ((!this.dialogShowing) || (this.cancelPlaybackDialog == null) || (!this.cancelPlaybackDialog.isShowing()))
        this.videoView.start();
    }
  }

  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // Stores the position and dialog flag under the keys onCreate reads back, then pauses.
    if (this.videoView != null) {
      this.seekTime = this.videoView.getCurrentPosition();
      outState.putBoolean("dialog_showing", this.dialogShowing);
      outState.putInt("seek_time", this.seekTime);
      if (this.videoView.isPlaying())
        this.videoView.pause();
    }
  }

  /**
   * Cancels the timer, detaches the view listener, drops both views, resets the static flags and
   * empties the layout. Any exception is swallowed, so onDestroy still goes on to notify and
   * unregister the ad view.
   */
  protected void onVideoViewDestroy() {
    try {
      if (this.seekTimer != null) {
        this.seekTimer.cancel();
        this.seekTimer = null;
      }
      if (null != this.videoView) {
        this.videoView.destroyDrawingCache();
        this.videoView.setVideoViewListener(null);
        this.videoView = null;
      }
      if (null != this.timeRemainingView) {
        this.timeRemainingView.destroyDrawingCache();
        this.timeRemainingView = null;
      }
      videoInitialized = false;
      playbackError = false;
      if (null != this.rootLayout) {
        this.rootLayout.removeAllViews();
        this.rootLayout = null;
      }
    } catch (Exception e) {
    }
  }

  static final class TimeRemainingUpdater
    implements Runnable
  {
    private JallaTixActivity activity;

    TimeRemainingUpdater(JallaTixActivity activity)
    {
      this.activity = activity;
    }

    /**
     * Remaining seconds are (duration - position) / 1000, clamped at 0: 30500 and 12000 give 18,
     * shown as "18 秒". Without a video view the label shows 0.
     */
    public void run() {
      if (null != this.activity.timeRemainingView) {
        int timeLeft = 0;
        if (null != this.activity.videoView) {
          timeLeft = (this.activity.videoView.getDuration() - this.activity.videoView.getCurrentPosition()) / 1000;
          if (timeLeft < 0) {
            timeLeft = 0;
          }
        }
        this.activity.timeRemainingView.setText(timeLeft + " 秒");
      }
    }
  }

  /**
   * The "stop playing" button: stops the video and its countdown and closes the screen.
   */
  static final class StopPlayingListener
    implements DialogInterface.OnClickListener
  {
    private JallaTixActivity activity;

    StopPlayingListener(JallaTixActivity activity)
    {
      this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int id) {
      dialog.dismiss();
      this.activity.dialogShowing = false;
      // videoView is set to null only in onVideoViewDestroy, so it is still present while the
      // dialog is up.
      this.activity.videoView.stopPlayback();
      if (this.activity.seekTimer != null) {
        this.activity.seekTimer.cancel();
      }
      this.activity.finish();
    }
  }

  static final class ContinuePlayingListener
    implements DialogInterface.OnClickListener
  {
    private JallaTixActivity activity;

    ContinuePlayingListener(JallaTixActivity activity)
    {
      this.activity = activity;
    }

    /**
     * Resumes from the position saved when Back was pressed. It clears dialogShowing so a later
     * onResume or recreation starts playback normally.
     */
    public void onClick(DialogInterface dialog, int id) {
      dialog.dismiss();
      this.activity.videoView.seekTo(this.activity.seekTime);
      this.activity.videoView.requestFocus();
      this.activity.videoView.start();
      this.activity.dialogShowing = false;
    }
  }

  static final class ContinueOnCancelListener
    implements DialogInterface.OnCancelListener
  {
    private JallaTixActivity activity;

    ContinueOnCancelListener(JallaTixActivity activity)
    {
      this.activity = activity;
    }

    /**
     * Cancelling the dialog, for example with Back, resumes playback just as the continue button
     * does.
     */
    public void onCancel(DialogInterface dialog) {
      dialog.dismiss();
      this.activity.videoView.seekTo(this.activity.seekTime);
      this.activity.videoView.requestFocus();
      this.activity.videoView.start();
      this.activity.dialogShowing = false;
    }
  }
}
