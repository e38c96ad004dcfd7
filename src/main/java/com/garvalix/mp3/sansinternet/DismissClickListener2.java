package com.garvalix.mp3.sansinternet;

import android.content.DialogInterface;

final class DismissClickListener2 implements DialogInterface.OnClickListener {
    final Audio71628 activity;
    
    DismissClickListener2(Audio71628 audio71628) {
        activity = audio71628;
    }
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any button clears showingTrackInfo. The value of which is not checked.
		activity.showingTrackInfo = false;
	}
}
