/*
 * Closes dialog 3, fills the stream's track info from the item and the metadata, and opens dialog
 * 2 at the top.
 */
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
      this.activity.removeDialog(3);
      // The fields are set through setStreamTrackInfo before showingTrackInfo and the dialog.
      this.activity.setStreamTrackInfo(this.item, this.track);
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
