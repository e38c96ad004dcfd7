package com.garvalix.mp3.sansinternet;

final class TrackInfoListenerA implements TrackInfoCallback {
   final Audio71343 player;
   final AudioItem item;

   TrackInfoListenerA(Audio71343 player, AudioItem item) {
      this.player = player;
      this.item = item;
   }

   public final void onTrackInfoLoaded(TrackInfo info) {
      // Dialog 3 is removed first; the fields are filled before showDialog(2) so the dialog opens
      // with them.
      this.player.removeDialog(3);
      Audio71343.resetTrackInfo(this.player);
      this.player.trackInfoTitle = this.item.getTitle();
      // A null info still opens the dialog, with artist, album and year blank; title and URL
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

      this.player.trackInfoShoutcast = "";
      this.player.trackInfoUrl = this.item.getUrl();
      Audio71343.updateDisplay(this.player);
      this.player.showingTrackInfo = true;
      Audio71343.clearTrackInfoFields(this.player);
      this.player.showDialog(2);
   }
}
