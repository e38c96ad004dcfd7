package com.garvalix.mp3.sansinternet;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a toast. Dialog 2 is not shown.
 */
final class TrackInfoErrorRunnable4 implements Runnable {
    final Audio71628 activity;
    
    TrackInfoErrorRunnable4(Audio71628 audio71628) {
        activity = audio71628;
    }
	
	@Override
	public void run() {
		// Cancel the dialog
		activity.removeDialog(3);
		
		// Toast
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
