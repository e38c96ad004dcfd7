/*
 * Receives tag info looked up for one item. It closes loading dialog 3, clears the metadata task,
 * fills the player's track info fields and opens dialog 2.
 */
package com.garvalix.mp3.sansinternet;

final class TrackInfoListenerA implements TrackInfoListener2 {
   final Audio71343 player;
   final AudioItem item;

   TrackInfoListenerA(Audio71343 player, AudioItem item) {
      this.player = player;
      this.item = item;
   }

   public final void onTrackInfo(TrackInfo info) {
      this.player.removeDialog(3);
      this.player.metadataTask = null;
      this.player.trackInfoTitle = this.item.getTitle();
      // A null info still opens the dialog, with artist, album and year blank; title and description
      // always come from the item.
      if (info != null) {
         this.player.trackInfoArtist = info.getArtist();
         this.player.trackInfoAlbum = info.getAlbum();
         this.player.trackInfoYear = info.getYear();
      } else {
         this.player.trackInfoArtist = "";
         this.player.trackInfoAlbum = "";
         this.player.trackInfoYear = "";
      }

      // This path never shows shoutcast data; the field is always emptied.
      this.player.trackInfoShoutcast = "";
      this.player.trackInfoDescription = this.item.getDescription();
      // Resetting the scroll offset makes dialog 2 open at its top.
      this.player.trackInfoScrollY = 0;
      this.player.showingTrackInfo = true;
      // pendingItem is cleared only after the fields are filled and just before the dialog opens.
      this.player.pendingItem = null;
      this.player.showDialog(2);
   }
}
