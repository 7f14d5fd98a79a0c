package com.jallatix.android;

import android.app.Activity;
import android.content.Intent;

/**
 * Shows the landing page named by the intent's "lpg" extra.
 */
final class AdWebView extends BaseWebView
{
  AdWebView(Activity activity, Intent intent)
  {
    super(activity);
    // The URL is read once, only from the starting intent.
    loadUrl(intent.getStringExtra("lpg"));
  }
}
