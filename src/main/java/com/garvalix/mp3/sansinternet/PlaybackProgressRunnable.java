package com.garvalix.mp3.sansinternet;

/**
 * Copies the service's playback position into the seek bar and time label.
 */
final class PlaybackProgressRunnable implements Runnable {
        final Audio71628 activity;
		
		PlaybackProgressRunnable(Audio71628 audio71628) {
            activity = audio71628;
        }
		
        @Override
        public void run() {
                    if (activity.audioService != null) {
                            if (activity.seekBar != null) {
                                    int time = activity.audioService.getPosition();
                                    // A position of -1 means none is available, and the label
                                    // falls back to 0:00.
                                    if (time != -1) {
                                            activity.seekBar.setProgress(time);
                                            activity.setCurrentTime(Audio71628.formatTime(time));
                                    } else {
                                            // Otherwise clear it up
                                            activity.seekBar.setProgress(time);
                                            activity.setCurrentTime("0:00");
                                    }
									
                                    if (activity.audioService.isPlaying()) {
                                            // Reposts itself after 1000 ms only while playing, so
                                            // the loop ends once playback stops or pauses.
                                            activity.seekBar.postDelayed(activity.progressUpdater, 1000);
                                    }
                            } else {
                                    // With no seek bar yet, the controls are refreshed and nothing
                                    // is reposted.
                                    Audio71628.updateControls();
                            }
                    }
            }
	}
