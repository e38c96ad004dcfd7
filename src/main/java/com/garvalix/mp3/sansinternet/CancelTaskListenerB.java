/*
 * When the dialog is cancelled, this cancels trackInfoTask with interruption, clears
 * gettingTrackInfoItem and trackInfoTask, and removes dialog 3. It does nothing if no task is
 * pending.
 */
package com.garvalix.mp3.sansinternet;

import android.content.DialogInterface;

final class CancelTaskListenerB implements DialogInterface.OnCancelListener {
    final Audio68894 activity;
    
    CancelTaskListenerB(Audio68894 audio68894) {
        activity = audio68894;
    }
	
    @Override
    public void onCancel(DialogInterface dialog) {
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.cancel(true);
            activity.gettingTrackInfoItem = null;
            activity.trackInfoTask = null;
            activity.removeDialog(3);
        }
    }
}
