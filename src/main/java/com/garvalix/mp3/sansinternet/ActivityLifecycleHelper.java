package com.garvalix.mp3.sansinternet;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Hooks every screen calls at each step of its life, onCreate with its content layout. Nothing
 * the screens do depends on them, so they do nothing.
 */
public final class ActivityLifecycleHelper {

    private ActivityLifecycleHelper() {
    }

    public static void onCreate(Activity activity, LinearLayout contentLayout) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onRestart() {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void onBackPressed(Activity activity) {
    }
}
