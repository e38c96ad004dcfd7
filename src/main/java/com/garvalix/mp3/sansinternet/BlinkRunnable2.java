/*
 * Each run applies blinkVisible to the player's current time view and then inverts the flag, so
 * repeated runs alternate visible and invisible. With no view, nothing happens and the flag keeps
 * its value.
 */
package com.garvalix.mp3.sansinternet;

import android.view.View;

/**
 * Toggles the current time view's visibility so that it blinks.
 */
final class BlinkRunnable2 implements Runnable {
   final Audio71343 player;

   BlinkRunnable2(Audio71343 player) {
      this.player = player;
   }

   public final void run() {
      if (this.player.timeCurrentView != null) {
         if (this.player.blinkVisible) {
            this.player.timeCurrentView.setVisibility(View.VISIBLE);
         } else {
            this.player.timeCurrentView.setVisibility(View.INVISIBLE);
         }

         this.player.blinkVisible = !this.player.blinkVisible;
      }

   }
}
