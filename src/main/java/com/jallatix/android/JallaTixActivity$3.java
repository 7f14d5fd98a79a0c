package com.jallatix.android;

import android.content.DialogInterface;

/**
 * The "continue playing" button: resumes from the saved position and clears the dialog flag.
 */
final class JallaTixActivity$3
  implements DialogInterface.OnClickListener
{
  private JallaTixActivity activity;

  JallaTixActivity$3(JallaTixActivity paramJallaTixActivity)
  {
    this.activity = paramJallaTixActivity;
  }

  public void onClick(DialogInterface dialog, int id) {
    dialog.dismiss();
    this.activity.videoView.seekTo(this.activity.seekTime);
    this.activity.videoView.requestFocus();
    this.activity.videoView.start();
    this.activity.dialogShowing = false;
  }
}
