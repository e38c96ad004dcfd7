package com.garvalix.mp3.sansinternet;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a toast. Dialog 2 is not shown.
 */
final class TrackInfoErrorRunnableB implements Runnable {
    final Audio71653 activity;
    
    TrackInfoErrorRunnableB(Audio71653 audio71653) {
        activity = audio71653;
    }
	
	@Override
	public void run() {
		// Cancel the dialog
		activity.removeDialog(3);
		
		// Toast
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
