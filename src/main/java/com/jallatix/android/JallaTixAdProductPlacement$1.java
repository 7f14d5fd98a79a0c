package com.jallatix.android;

/**
 * Forwards the generic ad events to the placement's own listener when one is set, casting the ad
 * view to JallaTixAdProductPlacement.
 */
final class JallaTixAdProductPlacement$1
  implements AdPlacementListener
{
  private JallaTixAdProductPlacement placement;

  JallaTixAdProductPlacement$1(JallaTixAdProductPlacement paramJallaTixAdProductPlacement)
  {
    this.placement = paramJallaTixAdProductPlacement;
  }

  @Override
  public void onShow(JallaTixAdView adView)
  {
    // Calls the page's showAdView() script before notifying the listener.
    adView.frontWebView.loadUrl("javascript:showAdView()");
    if (this.placement.listener != null)
      this.placement.listener.onJallaTixProductPlacementShow((JallaTixAdProductPlacement)adView);
  }

  @Override
  public void onHide(JallaTixAdView adView)
  {
    if (this.placement.listener != null)
      this.placement.listener.onJallaTixProductPlacementHide((JallaTixAdProductPlacement)adView);
  }

  @Override
  public void onError(JallaTixAdView adView)
  {
    if (this.placement.listener != null)
      this.placement.listener.onJallaTixProductPlacementError((JallaTixAdProductPlacement)adView);
  }

  @Override
  public void onClick(JallaTixAdView adView)
  {
    if (this.placement.listener != null)
      this.placement.listener.onJallaTixProductPlacementClick((JallaTixAdProductPlacement)adView);
  }

  @Override
  public void onClose(JallaTixAdView adView)
  {
    if (this.placement.listener != null)
      this.placement.listener.onJallaTixProductPlacementClose((JallaTixAdProductPlacement)adView);
  }

  @Override
  public void onPopupWindow(JallaTixAdView adView)
  {
    if (this.placement.listener != null)
      this.placement.listener.onJallaTixProductPlacementPopupWindow((JallaTixAdProductPlacement)adView);
  }

  @Override
  public void onHideWindow(JallaTixAdView adView)
  {
    if (this.placement.listener != null)
      this.placement.listener.onJallaTixProductPlacementHideWindow((JallaTixAdProductPlacement)adView);
  }
}
