/*
 * When its dialog is cancelled, interrupts any running metadataTask, forgets the pending item and
 * the task, and removes dialog 3. With no task it does nothing.
 */
package com.garvalix.mp3.sansinternet;

import android.content.DialogInterface;

final class CancelSearchListener implements DialogInterface.OnCancelListener
{
    final Audio71044 audio;

    CancelSearchListener(Audio71044 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        if (audio.metadataTask != null) {
            audio.metadataTask.cancel(true);
            audio.pendingItem = null;
            audio.metadataTask = null;
            audio.removeDialog(3);
        }
    }
}
