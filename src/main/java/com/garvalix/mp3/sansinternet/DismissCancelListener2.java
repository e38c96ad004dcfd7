/*
 * Clears the player's showingTrackInfo flag when the dialog this listener is attached to is
 * cancelled.
 */
package com.garvalix.mp3.sansinternet;

import android.content.DialogInterface;

final class DismissCancelListener2 implements DialogInterface.OnCancelListener {
   final Audio71343 player;

   DismissCancelListener2(Audio71343 player) {
      this.player = player;
   }

   public final void onCancel(DialogInterface dialog) {
      this.player.showingTrackInfo = false;
   }
}
