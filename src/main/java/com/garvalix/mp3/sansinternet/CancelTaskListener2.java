/*
 * When the dialog is cancelled, this cancels the pending track-info task with interruption, clears
 * pendingItem and pendingTask, and removes dialog 3. It does nothing if no task is pending.
 */
package com.garvalix.mp3.sansinternet;

import android.content.DialogInterface;

final class CancelTaskListener2 implements DialogInterface.OnCancelListener {
    final Audio69060 activity;
    
    CancelTaskListener2(Audio69060 audio69060) {
        activity = audio69060;
    }
	
    @Override
    public void onCancel(DialogInterface dialog) {
        if (activity.pendingTask != null) {
            activity.pendingTask.cancel(true);
            activity.pendingItem = null;
            activity.pendingTask = null;
            activity.removeDialog(3);
        }
    }
}
