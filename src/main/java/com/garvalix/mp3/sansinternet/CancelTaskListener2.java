package com.garvalix.mp3.sansinternet;

import android.content.DialogInterface;

final class CancelTaskListener2 implements DialogInterface.OnCancelListener {
    final Audio71628 activity;
    
    CancelTaskListener2(Audio71628 audio71628) {
        activity = audio71628;
    }
	
    @Override
    public void onCancel(DialogInterface dialog) {
        // Does nothing when no track info task exists. Otherwise it cancels the task, clears its
        // state and closes dialog 3.
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.cancel(true);
            Audio71628.clearTrackInfo(activity);
            Audio71628.clearTrackInfoTask(activity);
            activity.removeDialog(3);
        }
    }
}
