/*
 * Updates the seek bar and the time label from the playback position. It reposts audio.seekUpdater
 * every second while the service reports playing, so the updates stop once playback stops.
 */
package com.garvalix.mp3.sansinternet;

final class ProgressUpdateTask2 implements Runnable
{
    final Audio71203 audio;

    ProgressUpdateTask2(Audio71203 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        if (audio.audioService != null) {
            if (audio.seekBar != null) {
                final int current = audio.audioService.getPosition();
                // A position of -1 still goes to the seek bar, but the label then shows 0:00
                // instead of a formatted time.
                if (current != -1) {
                    audio.seekBar.setProgress(current);
                    audio.setCurrentTime(Audio71203.formatTime(current));
                } else {
                    audio.seekBar.setProgress(current);
                    audio.setCurrentTime("0:00");
                }
                if (audio.audioService.isPlaying()) {
                    // Post back in 1 second if still playing
                    audio.seekBar.postDelayed(audio.seekUpdater, 1000);
                }
            } else {
            }
        }
    }
}
