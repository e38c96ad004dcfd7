package com.garvalix.mp3.sansinternet;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Connection to the cache service
final class Audio71628CacheConnection implements ServiceConnection {
    final Audio68725 activity;
    
    Audio71628CacheConnection(Audio68725 audio68725) {
        activity = audio68725;
    }
	
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		ServiceBinder binder = (ServiceBinder) service;
        // The service is stored and cacheServiceBound raised before selectCache, which gives this
        // activity its own cache file.
        activity.audioCacheService = (AudioCacheService) binder.getService();
        activity.cacheServiceBound = true;
        activity.audioCacheService.selectCache("Audio68725_cache.dat");
	}
	
	@Override
    public void onServiceDisconnected(ComponentName arg0) {
        // The flag is lowered first, then cache state is cleared.
        activity.cacheServiceBound = false;
        activity.currentItemDisplay = null;
    }
}
