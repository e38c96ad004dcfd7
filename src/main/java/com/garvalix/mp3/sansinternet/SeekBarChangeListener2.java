package com.garvalix.mp3.sansinternet;

import android.widget.SeekBar;

final class SeekBarChangeListener2 implements SeekBar.OnSeekBarChangeListener {
  final Audio71481 audio;
  
  SeekBarChangeListener2(Audio71481 activity) {
    this.audio = activity;
  }

  /**
   * Only user drags act. The position text follows the thumb even when isPlaybackActive is false and no
   * seek happens.
   */
  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    if (fromUser && this.audio.audioService != null) {
      if (this.audio.isPlaybackActive()) {
        this.audio.audioService.seekTo(progress);
      }
      this.audio.setTimeCurrent(TimeFormatter.format(progress));
    }
  }

  public void onStartTrackingTouch(SeekBar seekBar) {}
  public void onStopTrackingTouch(SeekBar seekBar) {}
}
