/*
 * Scrolls a ScrollView to the vertical offset saved in trackInfoScrollY of Audio71481, always at
 * horizontal position 0.
 */
package com.garvalix.mp3.sansinternet;

import android.widget.ScrollView;

final class ScrollRunnable implements Runnable {
    final ScrollView scrollView;
    final Audio71481 activity;

    ScrollRunnable(Audio71481 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        // The show runnables reset the offset to 0, so a new track's info opens at the top.
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
