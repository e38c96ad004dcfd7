/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message. The pending
 * task fields are left unchanged.
 */
package com.garvalix.mp3.sansinternet;

import android.widget.Toast;

final class TrackInfoErrorRunnable4 implements Runnable {
    final Audio69060 activity;
    
    TrackInfoErrorRunnable4(Audio69060 audio69060) {
        activity = audio69060;
    }
	
	@Override
	public void run() {
		// Cancel the dialog
		activity.removeDialog(3);
		
		// Toast
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
