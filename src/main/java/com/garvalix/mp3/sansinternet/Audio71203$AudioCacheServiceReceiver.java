/*
 * Broadcast receiver that keeps a reference to an Audio71203 activity, set from outside this
 * class; receiving an intent only reads that reference.
 */
package com.garvalix.mp3.sansinternet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio71203$AudioCacheServiceReceiver extends BroadcastReceiver {
  Audio71203 activity;
  
  @Override
  public void onReceive(Context context, Intent intent) {
    Audio71203 audio71203 = this.activity;
  }
}
