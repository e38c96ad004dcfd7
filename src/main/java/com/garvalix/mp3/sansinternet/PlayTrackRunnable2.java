package com.garvalix.mp3.sansinternet;

final class PlayTrackRunnable2 implements Runnable {
   final Audio68642 activity;
   final AudioItem item;
   final ShoutcastMetadata track;

   PlayTrackRunnable2(Audio68642 activity, AudioItem item, ShoutcastMetadata track) {
      this.activity = activity;
      this.item = item;
      this.track = track;
   }

   @Override
   public final void run() {
      // Dialog 3 goes before dialog 2 is shown; showingTrackInfo is set true first, for the stop
      // listeners to clear.
      this.activity.removeDialog(3);
      Audio68642.access$3200(this.activity, this.item, this.track);
      Audio68642.access$4600(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
      Audio68642.access$4100(this.activity, this.item.getUrl());
   }
}
