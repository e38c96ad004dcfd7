/*
 * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts for an Audio68725 activity;
 * onReceive compares the action with both names but changes nothing for either.
 */
package com.garvalix.mp3.sansinternet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio68725$SetRingtoneReceiver extends BroadcastReceiver
{
    final Audio68725 activity;

    public Audio68725$SetRingtoneReceiver(Audio68725 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (!"com.garvalix.mp3.sansinternet.SetRingtoneService.RINGTONE_SET".equals(action))
        {
            "com.garvalix.mp3.sansinternet.SetRingtoneService.ERROR".equals(action);
        }
    }
}
