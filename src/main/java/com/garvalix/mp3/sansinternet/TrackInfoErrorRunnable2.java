/*
 * Removes dialog 3, then shows a long toast saying the track info could not be fetched.
 */
package com.garvalix.mp3.sansinternet;

import android.widget.Toast;

final class TrackInfoErrorRunnable2 implements Runnable {
   final Audio71350 activity;

   TrackInfoErrorRunnable2(Audio71350 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // Dialog 3 is removed before the message shows.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
