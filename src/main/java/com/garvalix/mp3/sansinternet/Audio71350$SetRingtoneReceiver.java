package com.garvalix.mp3.sansinternet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The Intent filter for this broadcast receiver looks for SetRingtoneService
 * errors and successes. Neither one is acted on.
 */
public class Audio71350$SetRingtoneReceiver extends BroadcastReceiver
{
    final Audio71350 activity;

    public Audio71350$SetRingtoneReceiver(Audio71350 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Both actions are matched but nothing is done, so the outcome of a SetRingtoneService
        // request is not reported on this screen.
        final String action = intent.getAction();

        if ("com.garvalix.mp3.sansinternet.SetRingtoneService.RINGTONE_SET".equals(action))
        {
        }
        else if ("com.garvalix.mp3.sansinternet.SetRingtoneService.ERROR".equals(action))
        {
        }
    }
}
