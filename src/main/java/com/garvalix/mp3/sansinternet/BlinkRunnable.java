package com.garvalix.mp3.sansinternet;

import android.view.View;

final class BlinkRunnable implements Runnable {
    final Audio71481 activity;

    BlinkRunnable(Audio71481 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Each run flips visibility once: visible when blinkVisible is set, then it inverts. The
        // caller must repost it to keep blinking.
        if (activity.timeCurrentView != null) {
            if (activity.blinkVisible) {
                activity.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                activity.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            activity.blinkVisible = !activity.blinkVisible;
        }
    }
}
