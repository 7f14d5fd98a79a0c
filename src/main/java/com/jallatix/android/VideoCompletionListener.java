/*
 * Handles the end of a video ad. Unless an error was flagged, it pushes a view-tracking action
 * with code 2009 to JallaTixTrackModule. It then clears the error flag and marks playback
 * finished, so Back closes the screen instead of asking.
 */
package com.jallatix.android;

import android.media.MediaPlayer;

final class VideoCompletionListener
  implements MediaPlayer.OnCompletionListener
{
  private JallaTixActivity activity;

  VideoCompletionListener(JallaTixActivity activity)
  {
    this.activity = activity;
  }

  public void onCompletion(MediaPlayer mp)
  {
    // MediaPlayer calls onCompletion after an error when the error listener returns false, as
    // VideoErrorListener does. This flag stops that path from being tracked as a view.
    if (!JallaTixActivity.playbackError) {
      int duration = this.activity.videoView.getDuration() / 1000;
      // A clip shorter than one second gives 0 and is not tracked: 800 ms / 1000 = 0.
      if (duration != 0) {
        JallaTixAction trackTrueViewVideoAction = new JallaTixAction();
        trackTrueViewVideoAction.params.putString("AdGroupID", this.activity.adGroupId);
        trackTrueViewVideoAction.params.putString("AdID", this.activity.adId);
        trackTrueViewVideoAction.params.putString("Token", this.activity.token);
        if (null != this.activity.customData)
        {
          trackTrueViewVideoAction.params.putString("CustomData", this.activity.customData);
        }
        trackTrueViewVideoAction.params.putString("ve", "2");
        // "ct" is the seconds played at completion and "wt" the whole seconds of the clip:
        // positions of 29800 and 30000 ms give "29" and "30".
        trackTrueViewVideoAction.params.putString("ct", String.valueOf(this.activity.videoView.getCurrentPosition() / 1000));
        trackTrueViewVideoAction.params.putString("wt", String.valueOf(duration));
        trackTrueViewVideoAction.params.putString("pid", this.activity.publisherId);
        JallaTixTrackModule.getInstance().pushJallaTixAction(2009, trackTrueViewVideoAction);

        JallaTixAction trackADClickAction = new JallaTixAction();
        trackADClickAction.params.putString("EventType", String.valueOf(2));
        trackADClickAction.params.putString("Token", this.activity.token);
        trackADClickAction.params.putString("AdID", this.activity.adId);
        trackADClickAction.params.putString("AdGroupID", this.activity.adGroupId);
        trackADClickAction.params.putString("Tag", "");
        if (null != this.activity.customData)
        {
          trackADClickAction.params.putString("CustomData", this.activity.customData);
        }
        trackADClickAction.params.putString("PublisherID", this.activity.publisherId);
      }
    }
    JallaTixActivity.playbackError = false;
    this.activity.playbackFinished = true;
  }
}
