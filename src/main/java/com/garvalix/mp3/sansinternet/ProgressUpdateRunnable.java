package com.garvalix.mp3.sansinternet;

final class ProgressUpdateRunnable implements Runnable {
   final Audio68642 activity;

   ProgressUpdateRunnable(Audio68642 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      // Without the service nothing runs and nothing is reposted.
      if(this.activity.audioService != null) {
         if(this.activity.progressBar != null) {
            int position = this.activity.audioService.getPosition();
            // -1 shows "0:00" instead of a formatted time.
            if(position == -1) {
               this.activity.progressBar.setProgress(position);
               this.activity.setTimeText("0:00");
            } else {
               this.activity.progressBar.setProgress(position);
               this.activity.setTimeText(Audio68642.access$3000(position));
            }

            if(this.activity.audioService.isPlaying()) {
               // Reposts progressUpdater after 1000 ms only while playing, so the updates stop
               // once playback does.
               this.activity.progressBar.postDelayed(this.activity.progressUpdater, 1000L);
            }
         } else {
            Audio68642.access$4000();
         }
      }

   }
}
