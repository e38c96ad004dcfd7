/*
 * Forwards a loaded result for its stored item to postTrackInfoResult. On error codes -3 and -1 it
 * records the source in lastBadHtml; other codes do nothing.
 */
package com.garvalix.mp3.sansinternet;

/**
 * Load callback for a single track.
 */
final class ItemLoadListenerA implements DownloadListener {
   final Audio71343 player;
   final AudioItem item;

   ItemLoadListenerA(Audio71343 player, AudioItem item) {
      this.player = player;
      this.item = item;
   }

   public final void onTrackLoaded(ShoutcastMetadata result) {
      this.player.postTrackInfoResult(this.item, result);
   }

   public final void onError(String source, int errorCode) {
      String message = "onError: " + errorCode + " for: " + source;
      switch(errorCode) {
      case -3:
      case -1:
         // Case -1 shares this assignment with -3 and then falls into the empty default.
         this.player.lastBadHtml = source;
      default:
      }
   }
}
