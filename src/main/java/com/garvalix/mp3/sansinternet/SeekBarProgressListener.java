/*
 * Turns user drags of the seek bar into seeks on the playback service and updates the time label.
 * Progress set by code, such as from ProgressUpdateTask2, arrives with fromUser false and is
 * ignored.
 */
package com.garvalix.mp3.sansinternet;

import android.widget.SeekBar;

final class SeekBarProgressListener implements SeekBar.OnSeekBarChangeListener
{
    final Audio71203 audio;

    SeekBarProgressListener(Audio71203 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
    {
        if (fromUser) {
            if (audio.audioService != null) {
                // The label follows the drag even when another playlist plays, but a seek happens
                // only when isPlayingPlaylist holds.
                if (audio.isPlayingPlaylist()) {
                    audio.audioService.seekTo(progress);
                }
                audio.setCurrentTime(Audio71203.formatTime(progress));
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekbar)
    {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekbar)
    {
    }
}
