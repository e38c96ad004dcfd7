/*
 * Copies the player position into the Audio68725 seek bar and time label, then reposts
 * progressUpdater every 1000 ms while audio plays.
 */
package com.garvalix.mp3.sansinternet;

final class ProgressUpdateRunnable2 implements Runnable {
    final Audio68725 activity;

    ProgressUpdateRunnable2(Audio68725 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.audioService == null) return;
        if (activity.seekBar == null) {
            return;
        }
        int playbackTime = activity.audioService.getPosition();
        // A position of -1 is still written to the bar, but the label shows "0:00" and not a
        // formatted -1.
        if (playbackTime != -1) {
            activity.seekBar.setProgress(playbackTime);
            activity.setTimeCurrent(TimeFormatter.format(playbackTime));
        } else {
            activity.seekBar.setProgress(playbackTime);
            activity.setTimeCurrent("0:00");
        }
        // When playback is paused or stopped, the chain ends until progressUpdater is posted
        // again.
        if (activity.audioService.isPlaying()) {
            activity.seekBar.postDelayed(activity.progressUpdater, 1000L);
        }
    }
}
