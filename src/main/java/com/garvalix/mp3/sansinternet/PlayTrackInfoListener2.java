package com.garvalix.mp3.sansinternet;

/**
 * Fills the track fields from the arrived info and shows dialog 2, removing dialog 3 first.
 */
final class PlayTrackInfoListener2 implements TrackInfoListener2 {
   final Audio68642 activity;
   final AudioItem item;

   PlayTrackInfoListener2(Audio68642 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.activity.removeDialog(3);
      Audio68642.access$5000(this.activity);
      this.activity.trackTitle = this.item.getTitle();
      // A null info leaves artist, album and year as empty strings, never null.
      if(info != null) {
         this.activity.trackArtist = info.getArtist();
         this.activity.trackAlbum = info.getAlbum();
         this.activity.trackYear = info.getYear();
      } else {
         this.activity.trackArtist = "";
         this.activity.trackAlbum = "";
         this.activity.trackYear = "";
      }

      this.activity.trackComment = "";
      this.activity.trackDescription = this.item.getDescription();
      Audio68642.access$4600(this.activity);
      this.activity.showingTrackInfo = true;
      Audio68642.access$5300(this.activity);
      this.activity.showDialog(2);
   }
}
