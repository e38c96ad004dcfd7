/*
 * Receives the track info fetched for a chosen item and uses it to fill the activity's track-info
 * fields. It then closes the loading dialog, clears the load task and the pending item, and shows
 * dialog 2.
 */
package com.garvalix.mp3.sansinternet;

final class PlayTrackInfoListener implements TrackInfoListener2 {
   final Audio68725 activity;
   final AudioItem item;

   PlayTrackInfoListener(Audio68725 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.activity.removeDialog(3);
      this.activity.loadTask = null;
      this.activity.trackInfoTitle = this.item.getTitle();
      // When info is null, artist, album and year are set to empty strings, so no earlier values
      // carry over.
      if(info != null) {
         this.activity.trackInfoArtist = info.getArtist();
         this.activity.trackInfoAlbum = info.getAlbum();
         this.activity.trackInfoYear = info.getYear();
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      // The shoutcast field is always blank here, and the title and description always come from
      // the item.
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.getDescription();
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.pendingItem = null;
      // The dialog is requested last, after every field is set.
      this.activity.showDialog(2);
   }
}
