package com.garvalix.mp3.sansinternet;

import android.widget.Toast;

final class UnableToGetInfoRunnable2 implements Runnable {
   final Audio71343 player;

   UnableToGetInfoRunnable2(Audio71343 player) {
      this.player = player;
   }

   public final void run() {
      this.player.removeDialog(3);
      // Dialog 3 is removed first; a duration of 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
   }
}
