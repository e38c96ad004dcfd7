package com.garvalix.mp3.sansinternet;

/**
 * Shows the track info dialog with only the item's title and description.
 * Sets the other fields to empty instead of loaded data.
 */
final class ShowTrackInfoRunnable implements Runnable {
   final Audio71343 player;
   final AudioItem item;

   ShowTrackInfoRunnable(Audio71343 player, AudioItem item) {
      this.player = player;
      this.item = item;
   }

   /**
    * The reset calls come first; the fields are then written and showingTrackInfo is set before
    * showDialog(2).
    */
   public final void run() {
      this.player.removeDialog(3);
      this.player.metadataTask = null;
      this.player.pendingItem = null;
      this.player.trackInfoTitle = this.item.getTitle();
      this.player.trackInfoArtist = "";
      this.player.trackInfoAlbum = "";
      this.player.trackInfoYear = "";
      this.player.trackInfoShoutcast = "";
      this.player.trackInfoDescription = this.item.getDescription();
      this.player.trackInfoScrollY = 0;
      this.player.showingTrackInfo = true;
      this.player.showDialog(2);
   }
}
