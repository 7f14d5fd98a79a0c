package com.jallatix.android;

import android.content.DialogInterface;

/**
 * Cancelling the dialog, for example with back, acts like "continue playing": it resumes from the
 * saved position.
 */
final class JallaTixActivity$4
  implements DialogInterface.OnCancelListener
{
  private JallaTixActivity activity;

  JallaTixActivity$4(JallaTixActivity paramJallaTixActivity)
  {
    this.activity = paramJallaTixActivity;
  }

  public void onCancel(DialogInterface dialog) {
    dialog.dismiss();
    this.activity.videoView.seekTo(this.activity.seekTime);
    this.activity.videoView.requestFocus();
    this.activity.videoView.start();
    this.activity.dialogShowing = false;
  }
}
