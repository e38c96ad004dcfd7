/*
 * Clears showingTrackInfo when the dialog is cancelled. The track-info paths set this flag to true
 * just before opening dialog 2.
 */
package com.garvalix.mp3.sansinternet;

import android.content.DialogInterface;

final class DismissCancelListenerB implements DialogInterface.OnCancelListener {
    final Audio68750 activity;
    
     DismissCancelListenerB(Audio68750 audio68750) {
        activity = audio68750;
    }
	
	@Override
	public void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
	}
}
