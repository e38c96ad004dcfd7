package com.garvalix.mp3.sansinternet;

import android.widget.ScrollView;

final class ScrollToPositionTask implements Runnable {
  final AudioActivity audio;
  final ScrollView scrollView;
  
  ScrollToPositionTask(AudioActivity activity, ScrollView scroller) {
    this.audio = activity;
    this.scrollView = scroller;
  }

  /**
   * Restores the saved vertical offset. Horizontal scroll is always reset to 0.
   */
  public void run() {
    this.scrollView.scrollTo(0, audio.infoScrollY);
  }
}
