/*
 * Refreshes the seek bar and current time text from the service position, then reposts
 * player.progressUpdater one second later while the service reports playing. The loop stops by
 * itself once playback ends.
 */
package com.garvalix.mp3.sansinternet;

final class ProgressUpdateRunnableA implements Runnable {
   final Audio71343 player;

   ProgressUpdateRunnableA(Audio71343 player) {
      this.player = player;
   }

   public final void run() {
      if (this.player.audioService != null) {
         if (this.player.seekBar != null) {
            int position = this.player.audioService.getPosition();
            // A position of -1 is still passed to setProgress, but the text shows "0:00" instead
            // of a formatted time.
            if (position != -1) {
               this.player.seekBar.setProgress(position);
               this.player.setCurrentTimeText(TimeFormatter.format(position));
            } else {
               this.player.seekBar.setProgress(position);
               this.player.setCurrentTimeText("0:00");
            }

            if (this.player.audioService.isPlaying()) {
               this.player.seekBar.postDelayed(this.player.progressUpdater, 1000L);
            }
         }
      }

   }
}
