package com.garvalix.mp3.sansinternet;

import android.content.DialogInterface;

final class DismissCancelListenerB implements DialogInterface.OnCancelListener {
    final Audio71653 activity;
    
     DismissCancelListenerB(Audio71653 audio71653) {
        activity = audio71653;
    }
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling the dialog clears showingTrackInfo, the same as a button click does.
		activity.showingTrackInfo = false;
	}
}
