/*
 * Copies the audio service's position into the seek bar and the time text through formatTime, then
 * reposts progressUpdater while playing. The chain stops when there is no service, no seek bar, or
 * no playback.
 */
package com.garvalix.mp3.sansinternet;

final class PlaybackProgressUpdater implements Runnable {
		final Audio68750 activity;
		
		PlaybackProgressUpdater(Audio68750 audio68750) {
				activity = audio68750;
		}
		
		@Override
		public void run() {
				if (activity.audioService != null) {
						if (activity.seekBar != null) {
								int time = activity.audioService.getPosition();
								// For -1, the raw value still goes to setProgress, while the label
								// falls back to 0:00.
								if (time != -1) {
										activity.seekBar.setProgress(time);
										activity.setCurrentTime(Audio68750.formatTime(time));
								} else {
										// Otherwise clear it up
										activity.seekBar.setProgress(time);
										activity.setCurrentTime("0:00");
								}
								
								if (activity.audioService.isPlaying()) {
										// Reposts after 1000 ms only while playing.
										activity.seekBar.postDelayed(activity.progressUpdater, 1000);
								}
						} else {
						}
				}
		}
}
