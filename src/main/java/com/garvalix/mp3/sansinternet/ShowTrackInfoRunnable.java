package com.garvalix.mp3.sansinternet;

/**
 * Shows the track info dialog with only the item's title and URL.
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
      Audio71343.resetTrackInfo(this.player);
      Audio71343.clearTrackInfoFields(this.player);
      this.player.trackInfoTitle = this.item.getTitle();
      this.player.trackInfoArtist = "";
      this.player.trackInfoAlbum = "";
      this.player.trackInfoYear = "";
      this.player.trackInfoShoutcast = "";
      this.player.trackInfoUrl = this.item.getUrl();
      Audio71343.updateDisplay(this.player);
      this.player.showingTrackInfo = true;
      this.player.showDialog(2);
   }
}
