/*
 * When its dialog is cancelled, interrupts any running trackInfoTask, forgets the pending item and
 * the task, and removes dialog 3. Without a task it does nothing.
 */
package com.garvalix.mp3.sansinternet;

import android.content.DialogInterface;

final class CancelSearchListener2 implements DialogInterface.OnCancelListener
{
    final Audio71203 audio;

    CancelSearchListener2(Audio71203 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        if (audio.trackInfoTask != null) {
            audio.trackInfoTask.cancel(true);
            audio.pendingItem = null;
            audio.trackInfoTask = null;
            audio.removeDialog(3);
        }
    }
}
