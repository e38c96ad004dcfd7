/*
 * When the loading dialog is cancelled, this stops the running metadataTask of Audio71350, forgets
 * the item it was for and removes dialog 3.
 */
package com.garvalix.mp3.sansinternet;

import android.content.DialogInterface;

final class CancelTaskListener implements android.content.DialogInterface.OnCancelListener {
    final Audio71350 activity;

    CancelTaskListener(Audio71350 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // With no task running, the cancel does nothing here.
        if (activity.metadataTask != null) {
            // Passing true lets the worker thread be interrupted.
            activity.metadataTask.cancel(true);
            activity.trackInfoItem = null;
            activity.metadataTask = null;
            activity.removeDialog(3);
        }
    }
}
