/*
 * Closes dialog 3 on the Audio71044 activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.garvalix.mp3.sansinternet;

import android.widget.Toast;

final class TrackInfoFailureToast implements Runnable
{
    final Audio71044 audio;

    TrackInfoFailureToast(Audio71044 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
