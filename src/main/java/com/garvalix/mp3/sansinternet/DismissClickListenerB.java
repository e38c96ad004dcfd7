/*
 * Clears showingTrackInfo when a dialog button is clicked. The track-info paths set this flag to
 * true just before opening dialog 2.
 */
package com.garvalix.mp3.sansinternet;

import android.content.DialogInterface;

final class DismissClickListenerB implements DialogInterface.OnClickListener {
    final Audio68750 activity;
    
    DismissClickListenerB(Audio68750 audio68750) {
        activity = audio68750;
    }
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.showingTrackInfo = false;
	}
}
