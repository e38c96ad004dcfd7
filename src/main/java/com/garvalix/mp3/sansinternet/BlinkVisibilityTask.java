package com.garvalix.mp3.sansinternet;

import android.view.View;

final class BlinkVisibilityTask implements Runnable {
  final AudioActivityCopy audio;
  
  BlinkVisibilityTask(AudioActivityCopy activity) {
    this.audio = activity;
  }

  /**
   * Each run shows or hides blinkView and flips blinkOn, so repeated runs alternate. Without a
   * view the flag stays put.
   */
  public final void run() {
    if (this.audio.blinkView != null) {
      if (this.audio.blinkOn) {
        this.audio.blinkView.setVisibility(View.VISIBLE);
      } else {
        this.audio.blinkView.setVisibility(View.INVISIBLE);
      }
      this.audio.blinkOn = !this.audio.blinkOn;
    }
  }
}
