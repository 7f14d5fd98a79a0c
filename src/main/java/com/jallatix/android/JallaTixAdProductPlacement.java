/*
 * Shows a product-placement ad view that asks for its ad as soon as it is built and reports events
 * to its own listener. Each constructor initializes JallaTixManager and then runs
 * initJallaTixAdView, which sets fixed type codes, installs PlacementEventForwarder as the base
 * view's listener, sizes the placement to 300 by 250 dp and sends the request. onMeasure prefers
 * that size and keeps its aspect ratio when one side is left open. When the ad arrives,
 * requestADFinish rewrites the JSON block inside BannerHTML so the first ad is scaled to the
 * screen height before the base class goes on.
 */
package com.jallatix.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JallaTixAdProductPlacement extends JallaTixAdView
{
  /**
   * Stays null until the setter is called; the forwarder checks for null before each call.
   */
  JallaTixAdProductPlacementListener listener;
  /**
   * placementWidth and placementHeight are pixel sizes: 300 by 250 dp times the density, so a
   * density of 2.0 gives 600 by 500.
   */
  private int placementWidth;
  private int placementHeight;
  private AdPlacementListener adListener;

  public JallaTixAdProductPlacement(Context context)
  {
    // The delegated constructor ignores its two int arguments and always passes 1, 1 to super.
    this(context, 1, 1);
  }

  private JallaTixAdProductPlacement(Context context, int supportType, int contentType) {
    super(context, 1, 1);
    // The manager is initialized before initJallaTixAdView, which ends by sending the ad request.
    JallaTixManager.getInstance().initJallaTixManager(context);
    initJallaTixAdView(context);
  }

  public JallaTixAdProductPlacement(Context context, AttributeSet attrs) {
    super(context, attrs);
    JallaTixManager.getInstance().initJallaTixManager(context);
    initJallaTixAdView(context);
  }

  @Override
  protected void initJallaTixAdView(Context context) {
    this.mDisplayType = 1;
    this.mContentType = 358L;
    this.mActionType = 15;
    this.adListener = new PlacementEventForwarder(this);
    // The forwarder goes in through super.setAdListener so that events raised by the base view
    // reach this placement's listener.
    super.setAdListener(this.adListener);

    JallaTixAdSize$ProductPlacement productPlacement = JallaTixAdSize.getProductPlacement();
    this.mAdWidth = JallaTixAdSize.getWidth(productPlacement);
    this.mAdHeight = JallaTixAdSize.getHeight(productPlacement);
    this.placementWidth = ((int)(300.0F * JallaTixDeviceInfo.density));
    this.placementHeight = ((int)(250.0F * JallaTixDeviceInfo.density));
    // Base initialization runs after the codes and sizes are set. The request is then sent at the
    // end of every construction.
    super.initJallaTixAdView(context);
    sendADRequest();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    // resolveSize returns the preferred size under UNSPECIFIED, the spec size under EXACTLY, and
    // the smaller of the two under AT_MOST.
    this.mRealWidth = View.resolveSize(this.placementWidth, widthMeasureSpec);
    this.mRealHeight = View.resolveSize(this.placementHeight, heightMeasureSpec);

    int widthSpecMode = View.MeasureSpec.getMode(widthMeasureSpec);
    int heightSpecMode = View.MeasureSpec.getMode(heightMeasureSpec);

    if ((widthSpecMode == View.MeasureSpec.UNSPECIFIED) && (heightSpecMode == View.MeasureSpec.UNSPECIFIED) && (this.mRealWidth == 0) && (this.mRealHeight == 0)) {
      this.mRealWidth = this.placementWidth;
      this.mRealHeight = this.placementHeight;
    }

    // A missing side is derived from the other in the placement's ratio: with 600 by 500 and a
    // height of 250, the width becomes 600 * 250 / 500 = 300.
    if ((widthSpecMode == View.MeasureSpec.UNSPECIFIED) && (this.mRealWidth == 0) && (this.mRealHeight != 0))
    {
      this.mRealWidth = (this.placementWidth * this.mRealHeight / this.placementHeight);
    }

    if ((heightSpecMode == View.MeasureSpec.UNSPECIFIED) && (this.mRealHeight == 0) && (this.mRealWidth != 0))
    {
      this.mRealHeight = (this.placementHeight * this.mRealWidth / this.placementWidth);
    }

    // The size worked out here is passed to super as EXACTLY, so the base class cannot change it.
    super.onMeasure(View.MeasureSpec.makeMeasureSpec(this.mRealWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(this.mRealHeight, View.MeasureSpec.EXACTLY));
  }

  @Override
  protected void requestADFinish(JallaTixAction action)
  {
    String bannerHTML = action.result.getString("BannerHTML");
    int adDatasBeginTagLocation = bannerHTML.indexOf("/*ad_datas_begin*/");
    int adDataBeginTagLength = "/*ad_datas_begin*/".length();
    int adDatasEndTagLocation = bannerHTML.indexOf("/*ad_datas_end*/");
    // Both markers must be found past index 0, with begin before end. A marker at index 0 counts
    // as absent, and the HTML then passes through unchanged.
    if ((adDatasBeginTagLocation > 0) && (adDatasEndTagLocation > 0) && (adDatasBeginTagLocation < adDatasEndTagLocation))
    {
      try
      {
        String adDatasJsonString = bannerHTML.substring(adDatasBeginTagLocation + adDataBeginTagLength, adDatasEndTagLocation);

        JSONArray adDatasJsonArray = new JSONArray(adDatasJsonString);

        JSONObject bannerADDataJsonObject = adDatasJsonArray.getJSONObject(0);

        // Scale the ad to the screen height, keeping its aspect ratio
        float adWidth = (float)bannerADDataJsonObject.getDouble("adwidth");
        float adHeight = (float)bannerADDataJsonObject.getDouble("adheight");
        // Example: adwidth 320, adheight 50 and a screen height of 1280 give scale 6.4, so the new
        // adwidth is 8192 and adheight is 1280.
        float scale = adWidth / adHeight;
        int screenHeight = JallaTixDeviceInfo.screenHeight;
        bannerADDataJsonObject.put("adwidth", (int)(scale * screenHeight));
        bannerADDataJsonObject.put("adheight", screenHeight);
        adDatasJsonArray.put(0, bannerADDataJsonObject);
        String adDatasPattern = "/\\*ad_datas_begin\\*/(.*?)/\\*ad_datas_end\\*/";
        // The pattern is non-greedy and "." does not cross line breaks, so only a marked block on
        // one line is replaced, and every such block gets the same JSON. quoteReplacement keeps
        // "$" and "\" in the JSON literal.
        bannerHTML = bannerHTML.replaceAll(adDatasPattern, Matcher.quoteReplacement("/*ad_datas_begin*/" + adDatasJsonArray.toString() + "/*ad_datas_end*/"));
      }
      catch (JSONException e)
      {
      }
      // After a JSONException the unchanged HTML is written back, and super.requestADFinish is
      // still called.
      action.result.putString("BannerHTML", bannerHTML);
    }

    super.requestADFinish(action);
  }

  public void setJallaTixAdProductPlacementListener(JallaTixAdProductPlacementListener listener)
  {
    this.listener = listener;
  }

  // Window color is not supported for product placement ads.
  @Override
  public void setWindowColor(String windowColor)
  {
  }

  /**
   * Forwards the generic ad events to the placement's own listener when one is set, casting the ad
   * view to JallaTixAdProductPlacement.
   */
  static final class PlacementEventForwarder
    implements AdPlacementListener
  {
    private JallaTixAdProductPlacement placement;

    PlacementEventForwarder(JallaTixAdProductPlacement placement)
    {
      this.placement = placement;
    }

    @Override
    public void onShow(JallaTixAdView adView)
    {
      // The page's showAdView() script runs on every show, whether or not a listener is set.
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
}
