/*
 * Clears showingTrackInfo on the Audio71044 activity when the listened dialog is cancelled, so
 * track info no longer counts as shown.
 */
package com.garvalix.mp3.sansinternet;

import android.content.DialogInterface;

/*
 * Event listeners
 */

//  Dialog listeners
final class DialogCancelListener implements DialogInterface.OnCancelListener
{
    final Audio71044 audio;

    DialogCancelListener(Audio71044 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        audio.showingTrackInfo = false;
    }
}
