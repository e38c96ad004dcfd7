package com.garvalix.mp3.sansinternet;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
   final Audio68725 activity;

   TrackInfoErrorRunnable(Audio68725 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed before the message shows.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
   }
}
