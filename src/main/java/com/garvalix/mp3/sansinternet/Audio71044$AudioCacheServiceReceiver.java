/*
 * Broadcast receiver holding an Audio71044 reference whose onReceive does no work for any intent.
 */
package com.garvalix.mp3.sansinternet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio71044$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio71044 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
