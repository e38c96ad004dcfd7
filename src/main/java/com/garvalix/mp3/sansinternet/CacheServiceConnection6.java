package com.garvalix.mp3.sansinternet;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Connection to the cache service
final class CacheServiceConnection6 implements ServiceConnection {
    final Audio71653 activity;
    
    CacheServiceConnection6(Audio71653 audio71653) {
        activity = audio71653;
    }
	
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		ServiceBinder binder = (ServiceBinder) service;
        activity.audioCacheService = (AudioCacheService) binder.getService();
        activity.isBound = true;
        // The service is stored and isBound raised before this activity selects its own cache file
        // and the view redraws.
        activity.audioCacheService.selectCache("Audio71653_cache.dat");
        Audio71653.refreshPlayerView();
	}
	
	@Override
    public void onServiceDisconnected(ComponentName arg0) {
        // The flag is lowered first, then cache state is cleared and the view redrawn.
        activity.isBound = false;
        Audio71653.clearCacheState(activity);
        Audio71653.refreshPlayerView();
    }
}
