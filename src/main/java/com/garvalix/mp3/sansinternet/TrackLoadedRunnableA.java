package com.garvalix.mp3.sansinternet;

/**
 * Shows the track info dialog with a loaded result.
 */
final class TrackLoadedRunnableA implements Runnable {
   final Audio71343 player;
   final AudioItem item;
   final ShoutcastMetadata result;

   TrackLoadedRunnableA(Audio71343 player, AudioItem item, ShoutcastMetadata result) {
      this.player = player;
      this.item = item;
      this.result = result;
   }

   /**
    * Dialog 3 is removed first, and the result is applied before the scroll reset so dialog 2 opens
    * with the loaded data.
    */
   public final void run() {
      this.player.removeDialog(3);
      this.player.setTrackInfo(this.item, this.result);
      this.player.trackInfoScrollY = 0;
      this.player.showingTrackInfo = true;
      this.player.showDialog(2);
   }
}
