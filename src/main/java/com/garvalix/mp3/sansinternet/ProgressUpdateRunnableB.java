/*
 * Updates the Audio71350 seek bar and time label from the service position. It reposts
 * player.seekBarUpdater every 1000 ms only while the service reports playing, so updates stop when
 * playback does.
 */
package com.garvalix.mp3.sansinternet;

final class ProgressUpdateRunnableB implements Runnable {
   final Audio71350 player;

   ProgressUpdateRunnableB(Audio71350 player) {
      this.player = player;
   }

   public final void run() {
      if (this.player.audioService != null) {
         if (this.player.seekBar != null) {
            int seekPos = this.player.audioService.getPosition();
            // For -1, the bar still receives -1 but the label falls back to "0:00".
            if (seekPos != -1) {
               this.player.seekBar.setProgress(seekPos);
               this.player.setCurrentTime(TimeFormatter.format(seekPos));
            } else {
               this.player.seekBar.setProgress(seekPos);
               this.player.setCurrentTime("0:00");
            }

            if (this.player.audioService.isPlaying()) {
               this.player.seekBar.postDelayed(this.player.seekBarUpdater, 1000L);
            }
         }
      }

   }
}
