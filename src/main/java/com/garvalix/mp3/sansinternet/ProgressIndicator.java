package com.garvalix.mp3.sansinternet;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable over and over on the UI thread while started; the screens pass one that
 * toggles the current time's visibility, so the time blinks while playback is paused.
 */
public class ProgressIndicator {

    /** Time between two runs. */
    static final long BLINK_INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blinker;
    private boolean blinking;

    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            blinker.run();
            handler.postDelayed(this, BLINK_INTERVAL_MILLIS);
        }
    };

    public ProgressIndicator(Runnable blinker) {
        this.blinker = blinker;
    }

    /** Starts the runs, at once; does nothing while already started. */
    public void startBlinking() {
        if (!blinking) {
            blinking = true;
            handler.post(repeater);
        }
    }

    /** Stops the runs; the view keeps the state the last run left it in. */
    public void stopBlinking() {
        blinking = false;
        handler.removeCallbacks(repeater);
    }
}
