/*
 * Copies the service's position onto the seek bar and the time text. While playing, it reposts
 * progressUpdater after 1000 ms, so updates stop on their own once playback stops.
 */
package com.garvalix.mp3.sansinternet;

final class ProgressUpdateTask implements Runnable {
  final Audio71481 audio;
  
  ProgressUpdateTask(Audio71481 activity) {
    this.audio = activity;
  }

  public final void run() {
    if (this.audio.audioService == null) {
    } else if (this.audio.seekBar != null) {
      int progress = this.audio.audioService.getPosition();
      // -1 means no position: the bar is set to -1 and the text reads 0:00.
      if (progress != -1) {
        this.audio.seekBar.setProgress(progress);
        this.audio.setTimeCurrent(TimeFormatter.format(progress));
      } else {
        this.audio.seekBar.setProgress(-1);
        this.audio.setTimeCurrent("0:00");
      }
      if (this.audio.audioService.isPlaying()) {
        this.audio.seekBar.postDelayed(this.audio.progressUpdater, 1000);
      }
    } else {
    }
  }
}
