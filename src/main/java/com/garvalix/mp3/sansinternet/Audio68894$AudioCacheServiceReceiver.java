package com.garvalix.mp3.sansinternet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Class to receive messages from the {@link AudioCacheService}.
 */
public class Audio68894$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio68894 activity;

    /**
     * Every broadcast is ignored; no intent causes any action here.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Nothing to do
    }
}
