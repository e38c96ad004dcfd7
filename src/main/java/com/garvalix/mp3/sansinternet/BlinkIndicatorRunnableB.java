package com.garvalix.mp3.sansinternet;

import android.view.View;

// Blinks the currentTimeView when needed
final class BlinkIndicatorRunnableB implements Runnable {
	final Audio68750 activity;
	
	BlinkIndicatorRunnableB(Audio68750 audio68750) {
    	activity = audio68750;
    }
	
	@Override
	public void run() {
		// Blink the indicator
		if (activity.currentTimeView != null) {
			// blinkVisible acts as the blink phase here and is flipped every run, alternating
			// visible and invisible.
			if (activity.blinkVisible) {
				activity.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				activity.currentTimeView.setVisibility(View.INVISIBLE);
			}
			
			activity.blinkVisible = !activity.blinkVisible;
		}
	}
}
