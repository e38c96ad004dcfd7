/*
 * Receiver registered for ringtone-set and ringtone-error broadcasts. Its onReceive is empty, so
 * neither result changes the activity.
 */
package com.garvalix.mp3.sansinternet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio69060$SetRingtoneReceiver extends BroadcastReceiver {

    final Audio69060 activity;

    public Audio69060$SetRingtoneReceiver(Audio69060 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Ringtone results need no handling here.
    }

}
