package com.jallatix.android;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A web view for ad pages: scripts on, and links open in this view, so it can go back and forward.
 */
class BaseWebView extends WebView
{
  BaseWebView(Context context)
  {
    super(context);
    getSettings().setJavaScriptEnabled(true);
    // Without a WebViewClient, links would leave this view for an outside browser.
    setWebViewClient(new WebViewClient());
  }
}
