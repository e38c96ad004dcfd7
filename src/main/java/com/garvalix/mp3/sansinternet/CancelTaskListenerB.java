package com.garvalix.mp3.sansinternet;

import android.content.DialogInterface;

final class CancelTaskListenerB implements DialogInterface.OnCancelListener {
    final Audio71653 activity;
    
    CancelTaskListenerB(Audio71653 audio71653) {
        activity = audio71653;
    }
	
    @Override
    public void onCancel(DialogInterface dialog) {
        // Does nothing when no track info task exists. Otherwise it cancels the task, clears its
        // state and closes dialog 3.
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.cancel(true);
            Audio71653.clearTrackInfo(activity);
            Audio71653.clearTrackInfoTask(activity);
            activity.removeDialog(3);
        }
    }
}
