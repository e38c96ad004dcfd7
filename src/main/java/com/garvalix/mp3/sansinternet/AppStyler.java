package com.garvalix.mp3.sansinternet;

import android.app.Activity;

/**
 * Called by every screen at the end of onCreate. The app's look comes whole from its theme and
 * layouts, so there is nothing left to apply.
 */
public final class AppStyler {

    private AppStyler() {
    }

    public static void apply(Activity activity) {
    }
}
