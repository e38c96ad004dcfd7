/*
 * Clears showingTrackInfo when a dialog button is clicked. The track-info paths set this flag to
 * true just before showing dialog 2.
 */
package com.garvalix.mp3.sansinternet;

import android.content.DialogInterface;

final class DismissClickListener2 implements DialogInterface.OnClickListener {
    final Audio69060 activity;
    
    DismissClickListener2(Audio69060 audio69060) {
        activity = audio69060;
    }
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.showingTrackInfo = false;
	}
}
