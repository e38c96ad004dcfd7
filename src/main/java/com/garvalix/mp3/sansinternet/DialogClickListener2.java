/*
 * On any button press of its dialog, whatever the which value, clears showingTrackInfo on the
 * Audio71044 activity.
 */
package com.garvalix.mp3.sansinternet;

import android.content.DialogInterface;

final class DialogClickListener2 implements DialogInterface.OnClickListener
{
    final Audio71044 audio;

    DialogClickListener2(Audio71044 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        audio.showingTrackInfo = false;
    }
}
