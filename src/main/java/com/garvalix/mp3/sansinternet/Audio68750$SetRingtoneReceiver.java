/*
 * Receives the ringtone service's result broadcasts; onReceive compares the action with
 * RINGTONE_SET and ERROR but changes nothing for either outcome, and the activity field is only
 * set by the constructor.
 */
package com.garvalix.mp3.sansinternet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio68750$SetRingtoneReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if(!"com.garvalix.mp3.sansinternet.SetRingtoneService.RINGTONE_SET".equals(action))
            "com.garvalix.mp3.sansinternet.SetRingtoneService.ERROR".equals(action);
    }

    final Audio68750 activity;

    public Audio68750$SetRingtoneReceiver(Audio68750 audio68750)
    {
        super();
        activity = audio68750;
    }
}
