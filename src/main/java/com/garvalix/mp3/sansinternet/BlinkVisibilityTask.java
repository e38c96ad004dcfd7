package com.garvalix.mp3.sansinternet;

import android.view.View;

final class BlinkVisibilityTask implements Runnable {
  final Audio68894 audio;
  
  BlinkVisibilityTask(Audio68894 activity) {
    this.audio = activity;
  }

  /**
   * Each run shows or hides timeCurrent and flips blinkVisible, so repeated runs alternate.
   * Without a view the flag stays put.
   */
  public final void run() {
    if (this.audio.timeCurrent != null) {
      if (this.audio.blinkVisible) {
        this.audio.timeCurrent.setVisibility(View.VISIBLE);
      } else {
        this.audio.timeCurrent.setVisibility(View.INVISIBLE);
      }
      this.audio.blinkVisible = !this.audio.blinkVisible;
    }
  }
}
