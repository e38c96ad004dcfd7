package com.garvalix.mp3.sansinternet;

import android.view.View;

final class AltBlinkRunnable implements Runnable {
    final Audio71044 activity;

    AltBlinkRunnable(Audio71044 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Each run flips visibility once: visible when blinkVisible is set, then it inverts. The
        // caller must repost it to keep blinking.
        if (activity.currentTimeView != null) {
            if (activity.blinkVisible) {
                activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            activity.blinkVisible = !activity.blinkVisible;
        }
    }
}
