package com.garvalix.mp3.sansinternet;

import android.view.View;

// Blinks the currentTimeView when needed
final class BlinkIndicatorRunnableB implements Runnable {
	final Audio71653 activity;
	
	BlinkIndicatorRunnableB(Audio71653 audio71653) {
    	activity = audio71653;
    }
	
	@Override
	public void run() {
		// Blink the indicator
		if (activity.currentTimeView != null) {
			// skipAutoplay acts as the blink phase here and is flipped every run, alternating
			// visible and invisible.
			if (activity.skipAutoplay) {
				activity.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				activity.currentTimeView.setVisibility(View.INVISIBLE);
			}
			
			activity.skipAutoplay = !activity.skipAutoplay;
		}
	}
}
