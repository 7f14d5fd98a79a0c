package com.jallatix.android;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Shows the page's loading progress in the window's progress bars, and a page's full-screen view
 * (for example a playing video) over the whole window until it is hidden.
 */
final class FullscreenChromeClient extends WebChromeClient
{
  private Activity activity;
  private View customView;
  private WebChromeClient.CustomViewCallback customViewCallback;

  FullscreenChromeClient(Activity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onProgressChanged(WebView view, int newProgress)
  {
    // The window's progress runs from 0 to 10000; at its end the bar hides itself.
    this.activity.setProgress(newProgress * 100);
    // At 100 percent the spinner is turned off as well.
    if (newProgress == 100) {
      this.activity.setProgressBarIndeterminateVisibility(false);
    }
  }

  @Override
  public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback)
  {
    // Only one full-screen view at a time: a second one is refused at once by telling its callback
    // it is hidden.
    if (this.customView != null) {
      callback.onCustomViewHidden();
      return;
    }
    this.customView = view;
    // The callback is kept so the page can be told when this view goes away.
    this.customViewCallback = callback;
    ((ViewGroup)this.activity.getWindow().getDecorView()).addView(view, JallaTixActivity.COVER_SCREEN_PARAMS);
  }

  @Override
  public void onHideCustomView()
  {
    // A hide with no view shown is ignored, so a repeated hide does nothing.
    if (this.customView == null) {
      return;
    }
    ((ViewGroup)this.activity.getWindow().getDecorView()).removeView(this.customView);
    // The field is cleared after removal, so isCustomViewShowing() is already false when the page
    // is told.
    this.customView = null;
    this.customViewCallback.onCustomViewHidden();
  }

  boolean isCustomViewShowing()
  {
    return this.customView != null;
  }
}
