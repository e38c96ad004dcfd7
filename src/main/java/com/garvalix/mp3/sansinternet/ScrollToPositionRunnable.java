package com.garvalix.mp3.sansinternet;

import android.widget.ScrollView;

final class ScrollToPositionRunnable implements Runnable {
   final Audio68725 activity;
   final ScrollView scrollView;

   ScrollToPositionRunnable(Audio68725 activity, ScrollView scrollView) {
      this.activity = activity;
      this.scrollView = scrollView;
   }

   @Override
   public final void run() {
      // Restores only the vertical offset from trackInfoScrollY; horizontal is always reset to 0.
      this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
   }
}
