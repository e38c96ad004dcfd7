/*
 * Broadcast receiver that answers every broadcast by calling Audio68750.debugPlaylist and
 * discarding the boolean it returns; its activity field is not read.
 */
package com.garvalix.mp3.sansinternet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio68750$AudioCacheServiceReceiver extends BroadcastReceiver
{

    Audio68750 activity;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Audio68750.debugPlaylist();
    }

}
