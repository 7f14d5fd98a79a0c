package com.jallatix.android;

import android.media.MediaPlayer;

/**
 * Once the video is ready to play, hides the loading indicators shown since the screen opened.
 */
final class VideoPreparedListener
  implements MediaPlayer.OnPreparedListener
{
  private JallaTixActivity activity;

  VideoPreparedListener(JallaTixActivity activity)
  {
    this.activity = activity;
  }

  public void onPrepared(MediaPlayer mp)
  {
    // Both the spinner and the progress bar are hidden once the player is ready.
    this.activity.setProgressBarIndeterminateVisibility(false);
    this.activity.setProgressBarVisibility(false);
  }
}
