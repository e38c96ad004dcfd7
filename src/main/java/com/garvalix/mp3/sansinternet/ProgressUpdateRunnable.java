/*
 * Updates the seek bar and the current-time label from the audio service's position, and posts
 * itself again every second while playback continues.
 */
package com.garvalix.mp3.sansinternet;

final class ProgressUpdateRunnable implements Runnable {
   final Audio71481 activity;

   ProgressUpdateRunnable(Audio71481 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      if(this.activity.audioService != null) {
         if(this.activity.seekBar != null) {
            int position = this.activity.audioService.getPosition();
            // A position of -1 is still written to the seek bar, but the label shows "0:00"
            // instead of a formatted time.
            if(position == -1) {
               this.activity.seekBar.setProgress(position);
               this.activity.setTimeCurrent("0:00");
            } else {
               this.activity.seekBar.setProgress(position);
               // Example: a position passes through TimeFormatter.format before it reaches the
               // label.
               this.activity.setTimeCurrent(TimeFormatter.format(position));
            }

            if(this.activity.audioService.isPlaying()) {
               // The next update is posted only while the service is playing; otherwise the chain
               // stops until something posts progressUpdater again.
               this.activity.seekBar.postDelayed(this.activity.progressUpdater, 1000L);
            }
         } else {
         }
      }

   }
}
