/*
 * Handles seek-bar changes made by the user and ignores changes made by code. When an audio
 * service exists, the time label follows the thumb. Playback itself seeks only while the activity
 * is playing its playlist.
 */
package com.garvalix.mp3.sansinternet;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Audio68750 activity;
    
    SeekBarListener(Audio68750 audio68750) {
        activity = audio68750;
    }
	
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only react to changes made by the user
			if (fromUser) {
				if (activity.audioService != null) {
					// Update the time
					if (activity.isPlayingPlaylist()) {
						// Otherwise only the label moves, and the playback position stays
						// unchanged.
						activity.audioService.seekTo(progress);
					}
					
					activity.setCurrentTime(Audio68750.formatTime(progress));
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar arg0) {
				
		}

		@Override
		public void onStopTrackingTouch(SeekBar arg0) {
				
		}	
}
