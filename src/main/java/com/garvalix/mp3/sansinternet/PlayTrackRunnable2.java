/*
 * Closes dialog 3, fills the track info from the item and the given metadata, and opens dialog 2
 * scrolled to the top.
 */
package com.garvalix.mp3.sansinternet;

final class PlayTrackRunnable2 implements Runnable {
   final Audio69060 activity;
   final AudioItem item;
   final ShoutcastMetadata track;

   PlayTrackRunnable2(Audio69060 activity, AudioItem item, ShoutcastMetadata track) {
      this.activity = activity;
      this.item = item;
      this.track = track;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // setTrackInfo receives the metadata exactly as it was passed in; the flag and the dialog
      // follow it.
      this.activity.setTrackInfo(this.item, this.track);
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
