/*
 * On the player, closes loading dialog 3 and shows a long toast saying track info could not be
 * retrieved.
 */
package com.garvalix.mp3.sansinternet;

import android.widget.Toast;

final class UnableToGetInfoRunnable2 implements Runnable {
   final Audio71343 player;

   UnableToGetInfoRunnable2(Audio71343 player) {
      this.player = player;
   }

   public final void run() {
      this.player.removeDialog(3);
      // Dialog 3 is removed first.
      Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
