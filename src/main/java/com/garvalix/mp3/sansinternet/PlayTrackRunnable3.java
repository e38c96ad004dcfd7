/*
 * Shows the track-info dialog for an item using only its title and description. It first closes
 * dialog 3 and clears metadataTask and trackInfoItem.
 */
package com.garvalix.mp3.sansinternet;

final class PlayTrackRunnable3 implements Runnable {
   final Audio71350 activity;
   final AudioItem item;

   PlayTrackRunnable3(Audio71350 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.metadataTask = null;
      this.activity.trackInfoItem = null;
      this.activity.trackInfoTitle = this.item.getTitle();
      // Because no info was fetched, artist, album, year and shoutcast are blanked so that no
      // values from a previous track remain.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.getDescription();
      // The scroll position is reset to 0 before dialog 2 is shown.
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
