/*
 * Copies the audio service's position into the seek bar and the current-time text. It then reposts
 * activity.seekBarUpdater one second later while playback continues, which forms a polling loop.
 */
package com.garvalix.mp3.sansinternet;

final class PlaybackProgressRunnable implements Runnable {
        final Audio69060 activity;
		
		PlaybackProgressRunnable(Audio69060 audio69060) {
            activity = audio69060;
        }
		
        @Override
        public void run() {
                    // With no audio service, nothing is updated and nothing is reposted, so the
                    // loop ends here.
                    if (activity.audioService != null) {
                            if (activity.seekBar != null) {
                                    int time = activity.audioService.getPosition();
                                    // A position of -1 still reaches setProgress, but the text
                                    // shows 0:00 instead of a formatted time.
                                    if (time != -1) {
                                            activity.seekBar.setProgress(time);
                                            activity.setCurrentTime(TimeFormatter.format(time));
                                    } else {
                                            // Otherwise clear it up
                                            activity.seekBar.setProgress(time);
                                            activity.setCurrentTime("0:00");
                                    }
									
                                    // Once playback is paused or stopped, the chain ends, and
                                    // something else must post the updater again to resume
                                    // updates.
                                    if (activity.audioService.isPlaying()) {
                                            activity.seekBar.postDelayed(activity.seekBarUpdater, 1000);
                                    }
                            } else {
                                    // With no seek bar yet, nothing is reposted.
                            }
                    }
            }
	}
