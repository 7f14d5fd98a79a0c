/*
 * Runs on the Timer thread and posts the activity's countdown update to its handler, so the label
 * changes on the UI thread.
 */
package com.jallatix.android;

import java.util.TimerTask;

final class SeekTimerTask extends TimerTask
{
  private JallaTixActivity activity;

  SeekTimerTask(JallaTixActivity activity)
  {
    this.activity = activity;
  }

  public void run()
  {
    this.activity.handler.post(this.activity.updateTimeTask);
  }
}
