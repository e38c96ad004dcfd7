package com.garvalix.mp3.sansinternet;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Connection to the cache service
final class CacheServiceConnection6 implements ServiceConnection {
    final Audio68750 activity;
    
    CacheServiceConnection6(Audio68750 audio68750) {
        activity = audio68750;
    }
	
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		ServiceBinder binder = (ServiceBinder) service;
        activity.cacheService = (AudioCacheService) binder.getService();
        activity.cacheServiceBound = true;
        // The service is stored and the bound flag raised before this activity selects its own
        // cache file.
        activity.cacheService.selectCache("Audio68750_cache.dat");
	}
	
	@Override
    public void onServiceDisconnected(ComponentName arg0) {
        // The flag is lowered first, then the pending operation is cleared.
        activity.cacheServiceBound = false;
        Audio68750.clearPendingOperation(activity);
    }
}
