package com.garvalix.mp3.sansinternet;

import android.widget.ScrollView;

final class ScrollToPositionRunnable2 implements Runnable {
   final Audio68642 activity;
   final ScrollView scrollView;

   ScrollToPositionRunnable2(Audio68642 activity, ScrollView scrollView) {
      this.activity = activity;
      this.scrollView = scrollView;
   }

   @Override
   public final void run() {
      // Restores only the vertical offset from scrollPosition; horizontal is always reset to 0.
      this.scrollView.scrollTo(0, this.activity.scrollPosition);
   }
}
