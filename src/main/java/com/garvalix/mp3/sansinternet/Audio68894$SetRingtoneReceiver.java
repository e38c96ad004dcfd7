/*
 * Receives the ringtone service's two broadcasts, success and error, while Audio68894 is started;
 * the activity registers it in onStart and removes it in onStop. Both branches do nothing.
 */
package com.garvalix.mp3.sansinternet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Class to receive messages from the {@link SetRingtoneService}.
 */
public class Audio68894$SetRingtoneReceiver extends BroadcastReceiver {
    /**
     * Set once by the constructor from the registering activity.
     */
    final Audio68894 activity;

    public Audio68894$SetRingtoneReceiver(Audio68894 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.garvalix.mp3.sansinternet.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // Nothing to do
        } else if ("com.garvalix.mp3.sansinternet.SetRingtoneService.ERROR".equals(action)) {
            // Nothing to do
        }
    }
}
