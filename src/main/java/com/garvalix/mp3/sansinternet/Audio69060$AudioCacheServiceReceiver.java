/*
 * Broadcast receiver for audio cache events. Its onReceive is empty, so any broadcast delivered to
 * it is dropped without effect.
 */
package com.garvalix.mp3.sansinternet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio69060$AudioCacheServiceReceiver extends BroadcastReceiver {

    Audio69060 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cache broadcasts need no handling here.
    }

}
