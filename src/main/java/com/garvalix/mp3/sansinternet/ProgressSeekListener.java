package com.garvalix.mp3.sansinternet;

import android.widget.SeekBar;

/**
 * Seeks playback as the user drags the Audio68725 seek bar and shows the dragged position as text.
 * Touch start and stop do nothing.
 */
final class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {
    final Audio68725 activity;

    ProgressSeekListener(Audio68725 activity) {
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
        // Progress set in code, such as by the updater, comes with fromUser false and does not
        // trigger a seek.
        if (fromUser) {
            if (activity.audioService != null) {
                // When another playlist is loaded, only the seek is skipped and the label still
                // follows the drag.
                if (activity.isPlayingPlaylist()) {
                    activity.audioService.seekTo(progress);
                }
                activity.setTimeCurrent(TimeFormatter.format(progress));
            }
        }
    }
}
