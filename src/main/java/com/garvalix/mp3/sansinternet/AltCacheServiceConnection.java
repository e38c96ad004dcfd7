/*
 * Keeps Audio71044 tied to AudioCacheService: a connect stores the service, sets cacheBound and
 * selects this activity's own cache file, and a disconnect clears the flag and drops the copy
 * task.
 */
package com.garvalix.mp3.sansinternet;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AltCacheServiceConnection implements ServiceConnection {
    final Audio71044 activity;

    AltCacheServiceConnection(Audio71044 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.cacheBound = false;
        // Clears the flag before asyncCopyTask is dropped.
        activity.asyncCopyTask = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder is cast to ServiceBinder, so a binder of any other type throws
        // ClassCastException here.
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        activity.cacheBound = true;
        // The cache file is chosen only after the service is stored and flagged.
        activity.audioCacheService.selectCache("Audio71044_cache.dat");
    }
}
