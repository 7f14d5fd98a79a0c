package com.jallatix.android;

/**
 * Keeps the activity's saved position at the point where playback was paused, so a pause from the
 * media controller is resumed from there too.
 */
final class VideoViewListener
{
  private JallaTixActivity activity;

  VideoViewListener(JallaTixActivity activity)
  {
    this.activity = activity;
  }

  void onPause()
  {
    // VideoView reports the position in milliseconds; it is read right after the pause.
    this.activity.seekTime = this.activity.videoView.getCurrentPosition();
  }
}
