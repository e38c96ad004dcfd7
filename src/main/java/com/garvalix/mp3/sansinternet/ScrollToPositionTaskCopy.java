/*
 * A runnable that restores a vertical scroll: run() moves scrollView to trackInfoScrollY as it is
 * at that moment and keeps x at 0.
 */
package com.garvalix.mp3.sansinternet;

import android.widget.ScrollView;

final class ScrollToPositionTaskCopy implements Runnable {
  final Audio68894 audio;
  final ScrollView scrollView;
  
  ScrollToPositionTaskCopy(Audio68894 activity, ScrollView scroller) {
    this.audio = activity;
    this.scrollView = scroller;
  }

  public void run() {
    this.scrollView.scrollTo(0, audio.trackInfoScrollY);
  }
}
