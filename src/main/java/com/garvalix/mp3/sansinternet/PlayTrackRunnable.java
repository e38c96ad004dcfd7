package com.garvalix.mp3.sansinternet;

/**
 * Same path as PlayTrackInfoListener without track info: only title and description come from the
 * item, and every other field is empty.
 */
final class PlayTrackRunnable implements Runnable {
   final Audio68415 activity;
   final AudioItem item;

   PlayTrackRunnable(Audio68415 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Audio68415.access$5000(this.activity);
      Audio68415.access$5300(this.activity);
      this.activity.trackTitle = this.item.getTitle();
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
      this.activity.trackComment = "";
      this.activity.trackDescription = this.item.getDescription();
      Audio68415.access$4600(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
