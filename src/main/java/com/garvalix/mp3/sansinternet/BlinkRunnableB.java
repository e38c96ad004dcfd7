package com.garvalix.mp3.sansinternet;

import android.view.View;

/**
 * Toggles the current time view's visibility so that it blinks.
 */
final class BlinkRunnableB implements Runnable {
   final Audio71350 player;

   BlinkRunnableB(Audio71350 player) {
      this.player = player;
   }

   /**
    * blinkVisible serves as the blink state: each run applies it and then flips it; a null view
    * makes it a no-op.
    */
   public final void run() {
      if (this.player.currentTimeView != null) {
         if (this.player.blinkVisible) {
            this.player.currentTimeView.setVisibility(View.VISIBLE);
         } else {
            this.player.currentTimeView.setVisibility(View.INVISIBLE);
         }

         this.player.blinkVisible = !this.player.blinkVisible;
      }

   }
}
