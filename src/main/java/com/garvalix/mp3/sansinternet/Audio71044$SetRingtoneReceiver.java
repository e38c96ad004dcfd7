/*
 * Listens for the ringtone service's results. RINGTONE_SET and ERROR both return at once and other
 * actions fall through, so no broadcast changes the screen.
 */
package com.garvalix.mp3.sansinternet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio71044$SetRingtoneReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.garvalix.mp3.sansinternet.SetRingtoneService.RINGTONE_SET".equals(action)) {
			return;
		}
		if ("com.garvalix.mp3.sansinternet.SetRingtoneService.ERROR".equals(action)) {
			return;
		}
	}

	/**
	 * Set by the constructor; onReceive does not read it.
	 */
	final Audio71044 activity;

	public Audio71044$SetRingtoneReceiver(Audio71044 activity) {
		this.activity = activity;
	}
}
