package com.jallatix.android;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Stand-in for the ad network's ad view, which is not rebuilt: it requests and shows no ads. It
 * only carries the listener that JallaTixActivity tells when the full-screen window it opened for
 * this view is shown and hidden (the view is found in JallaTixActivity.adViews by its id).
 */
public class JallaTixAdView extends RelativeLayout
{
  /**
   * Package-private, so only this package sets it; it is null until set.
   */
  AdPlacementListener mListener;

  public JallaTixAdView(Context context)
  {
    super(context);
  }
}
