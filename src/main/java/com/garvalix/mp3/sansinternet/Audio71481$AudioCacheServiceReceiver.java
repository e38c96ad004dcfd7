/*
 * A broadcast receiver class whose package-visible field can hold the player activity it belongs
 * to.
 */
package com.garvalix.mp3.sansinternet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives broadcasts from AudioCacheService. */
public class Audio71481$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio71481 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
