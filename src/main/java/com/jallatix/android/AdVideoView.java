package com.jallatix.android;

import android.content.Context;
import android.widget.VideoView;

/**
 * The video view of a video ad. It tells its VideoViewListener when playback is paused, also when
 * the media controller's pause button does it.
 */
final class AdVideoView extends VideoView
{
  private VideoViewListener videoViewListener;

  AdVideoView(Context context)
  {
    super(context);
  }

  void setVideoViewListener(VideoViewListener listener)
  {
    this.videoViewListener = listener;
  }

  @Override
  public void pause()
  {
    // Pause first, so the listener reads the position where playback actually stopped.
    super.pause();
    // With no listener set, pauses are not reported.
    if (this.videoViewListener != null) {
      this.videoViewListener.onPause();
    }
  }
}
