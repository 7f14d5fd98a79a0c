package com.jallatix.android;

/**
 * Runs on the UI thread, posted via the handler by SeekTimerTask, and writes the remaining whole
 * seconds.
 */
final class JallaTixActivity$1
  implements Runnable
{
  private JallaTixActivity activity;

  JallaTixActivity$1(JallaTixActivity paramJallaTixActivity)
  {
    this.activity = paramJallaTixActivity;
  }

  public void run() {
    if (null != this.activity.timeRemainingView) {
      int timeLeft = 0;
      if (null != this.activity.videoView) {
        timeLeft = (this.activity.videoView.getDuration() - this.activity.videoView.getCurrentPosition()) / 1000;
        if (timeLeft < 0) {
          // Clamps to 0 so a position past the duration never shows negative time.
          timeLeft = 0;
        }
      }
      this.activity.timeRemainingView.setText(timeLeft + " 秒");
    }
  }
}
