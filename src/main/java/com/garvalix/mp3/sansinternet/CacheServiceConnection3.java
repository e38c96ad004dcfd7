package com.garvalix.mp3.sansinternet;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection3 implements ServiceConnection {
    final MainPlayerActivity activity;

    CacheServiceConnection3(MainPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.cacheBound = false;
        // Clears the flag before clearCacheBinding runs.
        MainPlayerActivity.clearCacheBinding(activity);
        MainPlayerActivity.getSavedIndex();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        activity.cacheBound = true;
        // Each activity selects its own cache file by this fixed name. Changing it orphans
        // existing cache data.
        activity.audioCacheService.selectCache("Audio70977_cache.dat");
        MainPlayerActivity.getSavedIndex();
    }
}
