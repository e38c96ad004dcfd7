/*
 * Receives the track info fetched for a chosen item and uses it to fill the activity's track-info
 * fields. It then closes the loading dialog, clears metadataTask and trackInfoItem, and shows
 * dialog 2.
 */
package com.garvalix.mp3.sansinternet;

final class PlayTrackInfoListener2 implements TrackInfoListener2 {
   final Audio71350 activity;
   final AudioItem item;

   PlayTrackInfoListener2(Audio71350 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.activity.removeDialog(3);
      this.activity.metadataTask = null;
      this.activity.trackInfoTitle = this.item.getTitle();
      // A null info leaves artist, album and year empty instead of keeping older values.
      if(info != null) {
         this.activity.trackInfoArtist = info.getArtist();
         this.activity.trackInfoAlbum = info.getAlbum();
         this.activity.trackInfoYear = info.getYear();
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      // The shoutcast field is always cleared, while the title and description come from the item.
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.getDescription();
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.trackInfoItem = null;
      // Dialog 2 is requested only after every field and the scroll offset are reset.
      this.activity.showDialog(2);
   }
}
