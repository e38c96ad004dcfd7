/*
 * Seeks playback as the user drags the Audio71044 seek bar and shows the dragged position as text.
 * Touch start and stop need no action.
 */
package com.garvalix.mp3.sansinternet;

import android.widget.SeekBar;

final class AltProgressSeekListener implements SeekBar.OnSeekBarChangeListener {
    final Audio71044 activity;

    AltProgressSeekListener(Audio71044 activity) {
        this.activity = activity;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes made in code, such as the progress updater's setProgress, arrive with fromUser
        // false and never feed back into seekTo.
        if (fromUser) {
            if (activity.audioService != null) {
                // When another playlist is loaded, only the seek is skipped and the label still
                // follows the drag.
                if (activity.isPlayingPlaylist()) {
                    activity.audioService.seekTo(progress);
                }
                activity.setCurrentTime(TimeFormatter.format(progress));
            }
        }
    }
}
