package com.garvalix.mp3.sansinternet;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Audio71653 activity;
    
    SeekBarListener(Audio71653 audio71653) {
        activity = audio71653;
    }
	
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only react to changes made by the user
			if (fromUser) {
				if (activity.audioService != null) {
					// Update the time
					if (activity.isPlayingPlaylist()) {
						activity.audioService.seekTo(progress);
					}
					
					activity.setCurrentTime(Audio71653.formatTime(progress));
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
