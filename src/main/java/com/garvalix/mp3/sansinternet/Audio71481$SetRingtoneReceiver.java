/*
 * A broadcast receiver the player activity registers in onStart for the ringtone service's
 * RINGTONE_SET and ERROR actions and unregisters in onStop; it keeps the activity passed to its
 * constructor.
 */
package com.garvalix.mp3.sansinternet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives broadcasts from the SetRingtoneService. */
public class Audio71481$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio71481 activity;

    public Audio71481$SetRingtoneReceiver(Audio71481 audio) {
        activity = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (!"com.garvalix.mp3.sansinternet.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.garvalix.mp3.sansinternet.SetRingtoneService.ERROR".equals(action);
        }
    }
}
