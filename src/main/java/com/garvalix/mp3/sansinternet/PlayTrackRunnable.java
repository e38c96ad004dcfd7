/*
 * Shows the track-info dialog for an item using only its title and description. It closes dialog 3
 * and clears the load task and the pending item first.
 */
package com.garvalix.mp3.sansinternet;

final class PlayTrackRunnable implements Runnable {
   final Audio68725 activity;
   final AudioItem item;

   PlayTrackRunnable(Audio68725 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.loadTask = null;
      this.activity.pendingItem = null;
      this.activity.trackInfoTitle = this.item.getTitle();
      // Without fetched info, the artist, album, year and shoutcast fields are blanked, so the
      // dialog shows nothing from an earlier track.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.getDescription();
      // The scroll offset is reset so the dialog opens at the top.
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
