package com.jallatix.android;

/**
 * Hears the full-screen window that an ad view opens (JallaTixActivity) being shown and hidden.
 */
interface AdPlacementListener
{
  /**
   * Both calls pass the ad view that opened the window.
   */
  void onPopupWindow(JallaTixAdView adView);

  void onHideWindow(JallaTixAdView adView);
}
