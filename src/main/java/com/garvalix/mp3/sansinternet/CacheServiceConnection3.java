/*
 * Keeps Audio69060 tied to AudioCacheService: a connect stores the service, sets cacheBound and
 * selects this activity's own cache file, and a disconnect clears the flag and drops playlistTask.
 */
package com.garvalix.mp3.sansinternet;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection3 implements ServiceConnection {
    final Audio69060 activity;

    CacheServiceConnection3(Audio69060 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.cacheBound = false;
        // Clears the flag before the cache store field is cleared.
        activity.playlistTask = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder is cast to ServiceBinder, so a binder of any other type throws
        // ClassCastException here.
        activity.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        activity.cacheBound = true;
        // The cache file is chosen only after the service is stored and flagged.
        activity.cacheService.selectCache("Audio69060_cache.dat");
    }
}
