package com.garvalix.mp3.sansinternet;

/**
 * Shows the track info dialog with a loaded result.
 */
final class TrackLoadedRunnableA implements Runnable {
   final Audio71343 player;
   final AudioItem item;
   final LoadResult result;

   TrackLoadedRunnableA(Audio71343 player, AudioItem item, LoadResult result) {
      this.player = player;
      this.item = item;
      this.result = result;
   }

   /**
    * Dialog 3 is removed first, and the result is applied before updateDisplay so dialog 2 opens
    * with the loaded data.
    */
   public final void run() {
      this.player.removeDialog(3);
      Audio71343.applyLoadResult(this.player, this.item, this.result);
      Audio71343.updateDisplay(this.player);
      this.player.showingTrackInfo = true;
      this.player.showDialog(2);
      Audio71343.setTrackTitle(this.player, this.item.getKey());
   }
}
