package com.garvalix.mp3.sansinternet;

import android.content.DialogInterface;

final class DismissCancelListener3 implements DialogInterface.OnCancelListener {
    final Audio71628 activity;
    
     DismissCancelListener3(Audio71628 audio71628) {
        activity = audio71628;
    }
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling the dialog clears showingTrackInfo, the same as a button click does.
		activity.showingTrackInfo = false;
	}
}
