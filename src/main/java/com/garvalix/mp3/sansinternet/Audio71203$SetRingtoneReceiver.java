/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for the Audio71203 activity.
 */
package com.garvalix.mp3.sansinternet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio71203$SetRingtoneReceiver
  extends BroadcastReceiver
{
  final Audio71203 activity;
  
  public Audio71203$SetRingtoneReceiver(Audio71203 audio)
  {
    activity = audio;
  }
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    // Evaluating the action changes no state for either broadcast.
    if (!"com.garvalix.mp3.sansinternet.SetRingtoneService.RINGTONE_SET".equals(action)) {
      "com.garvalix.mp3.sansinternet.SetRingtoneService.ERROR".equals(action);
    }
  }
}
