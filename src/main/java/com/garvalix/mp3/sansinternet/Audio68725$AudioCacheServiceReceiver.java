/*
 * Broadcast receiver tied to an Audio68725 activity; onReceive only copies the activity field into
 * a local and changes no state.
 */
package com.garvalix.mp3.sansinternet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio68725$AudioCacheServiceReceiver extends BroadcastReceiver
{
    Audio68725 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        Audio68725 audio = this.activity;
    }
}
