package com.jallatix.android;

import android.content.DialogInterface;

/**
 * The "stop playing" button: stops the video and its countdown and closes the screen.
 */
final class JallaTixActivity$2
  implements DialogInterface.OnClickListener
{
  private JallaTixActivity activity;

  JallaTixActivity$2(JallaTixActivity paramJallaTixActivity)
  {
    this.activity = paramJallaTixActivity;
  }

  public void onClick(DialogInterface dialog, int id) {
    dialog.dismiss();
    this.activity.dialogShowing = false;
    this.activity.videoView.stopPlayback();
    if (this.activity.seekTimer != null) {
      this.activity.seekTimer.cancel();
    }
    this.activity.finish();
  }
}
