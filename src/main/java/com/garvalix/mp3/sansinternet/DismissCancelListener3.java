/*
 * Clears showingTrackInfo when the dialog is cancelled. The track-info paths set this flag to true
 * just before showing dialog 2.
 */
package com.garvalix.mp3.sansinternet;

import android.content.DialogInterface;

final class DismissCancelListener3 implements DialogInterface.OnCancelListener {
    final Audio69060 activity;
    
     DismissCancelListener3(Audio69060 audio69060) {
        activity = audio69060;
    }
	
	@Override
	public void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
	}
}
