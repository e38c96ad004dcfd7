package com.garvalix.mp3.sansinternet;

import android.view.View;

final class BlinkRunnable implements Runnable {
    final MainPlayerActivity activity;

    BlinkRunnable(MainPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Each run flips visibility once: visible when loadingFlag is set, then it inverts. The
        // caller must repost it to keep blinking.
        if (activity.currentTimeView != null) {
            if (activity.loadingFlag) {
                activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            activity.loadingFlag = !activity.loadingFlag;
        }
    }
}
