/*
 * Scrolls the given ScrollView to the player's saved trackInfoScrollY, with the horizontal offset
 * always 0.
 */
package com.garvalix.mp3.sansinternet;

import android.widget.ScrollView;

final class ScrollToPositionRunnable3 implements Runnable {
   final Audio71343 player;
   final ScrollView view;

   ScrollToPositionRunnable3(Audio71343 player, ScrollView view) {
      this.player = player;
      this.view = view;
   }

   public final void run() {
      this.view.scrollTo(0, this.player.trackInfoScrollY);
   }
}
