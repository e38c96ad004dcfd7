package com.garvalix.mp3.sansinternet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for audio cache service broadcasts. It takes no action on them.
 */
public class Audio71350$AudioCacheServiceReceiver extends BroadcastReceiver
{
    /**
     * Never assigned in this class, so it stays null.
     */
    Audio71350 activity;

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
