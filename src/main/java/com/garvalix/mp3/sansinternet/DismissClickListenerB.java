package com.garvalix.mp3.sansinternet;

import android.content.DialogInterface;

final class DismissClickListenerB implements DialogInterface.OnClickListener {
    final Audio71653 activity;
    
    DismissClickListenerB(Audio71653 audio71653) {
        activity = audio71653;
    }
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any button clears showingTrackInfo. The value of which is not checked.
		activity.showingTrackInfo = false;
	}
}
