package com.garvalix.mp3.sansinternet;

import android.widget.SeekBar;

final class SeekBarChangeListener2 implements SeekBar.OnSeekBarChangeListener {
  final AudioActivityCopy audio;
  
  SeekBarChangeListener2(AudioActivityCopy activity) {
    this.audio = activity;
  }

  /**
   * Only user drags act. The position text follows the thumb even when canSeek is false and no
   * seek happens.
   */
  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    if (fromUser && this.audio.audioService != null) {
      if (this.audio.canSeek()) {
        this.audio.audioService.seekTo(progress);
      }
      this.audio.setPositionText(AudioActivityCopy.access$3000(progress));
    }
  }

  public void onStartTrackingTouch(SeekBar seekBar) {}
  public void onStopTrackingTouch(SeekBar seekBar) {}
}
