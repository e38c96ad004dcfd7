package com.garvalix.mp3.sansinternet;

import android.content.DialogInterface;

/**
 * Clears the track info flag when the dialog button is clicked.
 */
final class DismissClickListener implements DialogInterface.OnClickListener {
   final Audio71343 player;

   DismissClickListener(Audio71343 player) {
      this.player = player;
   }

   /**
    * Whichever button was pressed, showingTrackInfo is cleared; which is never read.
    */
   public final void onClick(DialogInterface dialog, int which) {
      this.player.showingTrackInfo = false;
   }
}
