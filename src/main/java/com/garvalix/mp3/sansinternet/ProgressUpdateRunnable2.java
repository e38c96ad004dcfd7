package com.garvalix.mp3.sansinternet;

final class ProgressUpdateRunnable2 implements Runnable {
    final MainPlayerActivity activity;

    ProgressUpdateRunnable2(MainPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.audioService == null) return;
        if (activity.seekBar == null) {
            MainPlayerActivity.refreshState();
            return;
        }
        int playbackTime = activity.audioService.getCurrentPosition();
        // A position of -1 shows "0:00". ProgressBar clamps the -1 progress to its minimum.
        if (playbackTime != -1) {
            activity.seekBar.setProgress(playbackTime);
            activity.setCurrentTime(MainPlayerActivity.formatTime(playbackTime));
        } else {
            activity.seekBar.setProgress(playbackTime);
            activity.setCurrentTime("0:00");
        }
        // Reposts every 1000 ms only while playing. After a pause, polling stops until something
        // posts it again.
        if (activity.audioService.isPlaying()) {
            activity.seekBar.postDelayed(activity.progressUpdater, 1000L);
        }
    }
}
