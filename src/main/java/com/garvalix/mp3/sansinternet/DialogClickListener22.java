/*
 * On any button press of its dialog, whatever the which value, clears showingTrackInfo on the
 * Audio71203 activity.
 */
package com.garvalix.mp3.sansinternet;

import android.content.DialogInterface;

final class DialogClickListener22 implements DialogInterface.OnClickListener
{
    final Audio71203 audio;

    DialogClickListener22(Audio71203 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        audio.showingTrackInfo = false;
    }
}
