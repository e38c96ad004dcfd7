package com.garvalix.mp3.sansinternet;

import android.view.View;

final class BlinkIndicatorRunnable implements Runnable {
    final Audio71628 activity;
    
    BlinkIndicatorRunnable(Audio71628 audio71628) {
        activity = audio71628;
    }
	
	@Override
	public void run() {
		// Blink the indicator
		if (activity.currentTimeView != null) {
			// blinkVisible sets this run's visibility and is flipped afterwards, so successive
			// runs alternate shown and hidden.
			if (activity.blinkVisible) {
				activity.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				activity.currentTimeView.setVisibility(View.INVISIBLE);
			}
			
			activity.blinkVisible = !activity.blinkVisible;
		}
	}
}
