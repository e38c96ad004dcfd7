/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message. The task
 * state is left unchanged.
 */
package com.garvalix.mp3.sansinternet;

import android.widget.Toast;

final class TrackInfoErrorRunnableB implements Runnable {
    final Audio68750 activity;
    
    TrackInfoErrorRunnableB(Audio68750 audio68750) {
        activity = audio68750;
    }
	
	@Override
	public void run() {
		// Cancel the dialog
		activity.removeDialog(3);
		
		// Toast
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
