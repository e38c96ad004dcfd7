package com.garvalix.mp3.sansinternet;

final class PlayTrackRunnable4 implements Runnable {
   final Audio68725 activity;
   final AudioItem item;
   final ShoutcastMetadata track;

   PlayTrackRunnable4(Audio68725 activity, AudioItem item, ShoutcastMetadata track) {
      this.activity = activity;
      this.item = item;
      this.track = track;
   }

   @Override
   public final void run() {
      // Dialog 3 goes before dialog 2 is shown; showingTrackInfo is set true first, for the stop
      // listeners to clear.
      this.activity.removeDialog(3);
      Audio68725.access$3200(this.activity, this.item, this.track);
      Audio68725.access$4600(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
      Audio68725.access$4100(this.activity, this.item.getUrl());
   }
}
