/*
 * Toggles the current-time view between visible and invisible on each run, using blinkVisible as
 * the phase. It does nothing while the view is null, and it never reposts itself.
 */
package com.garvalix.mp3.sansinternet;

import android.view.View;

final class BlinkIndicatorRunnable implements Runnable {
    final Audio69060 activity;
    
    BlinkIndicatorRunnable(Audio69060 audio69060) {
        activity = audio69060;
    }
	
	@Override
	public void run() {
		// Blink the indicator
		if (activity.timeCurrentView != null) {
			if (activity.blinkVisible) {
				activity.timeCurrentView.setVisibility(View.VISIBLE);
			} else {
				activity.timeCurrentView.setVisibility(View.INVISIBLE);
			}
			
			activity.blinkVisible = !activity.blinkVisible;
		}
	}
}
