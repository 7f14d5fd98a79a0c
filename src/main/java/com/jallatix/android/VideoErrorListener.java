/*
 * On a playback error, flags the error for VideoCompletionListener, marks playback finished and
 * stops the countdown timer. Returning false lets MediaPlayer go on to call onCompletion.
 */
package com.jallatix.android;

import android.media.MediaPlayer;

final class VideoErrorListener
  implements MediaPlayer.OnErrorListener
{
  private JallaTixActivity activity;

  VideoErrorListener(JallaTixActivity activity)
  {
    this.activity = activity;
  }

  public boolean onError(MediaPlayer mp, int what, int extra) {
    JallaTixActivity.playbackError = true;
    this.activity.playbackFinished = true;
    if (this.activity.seekTimer != null) {
      this.activity.seekTimer.cancel();
    }
    return false;
  }
}
