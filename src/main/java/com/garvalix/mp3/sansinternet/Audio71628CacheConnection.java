package com.garvalix.mp3.sansinternet;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Connection to the cache service
final class Audio71628CacheConnection implements ServiceConnection {
    final Audio71628 activity;
    
    Audio71628CacheConnection(Audio71628 audio71628) {
        activity = audio71628;
    }
	
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		ServiceBinder binder = (ServiceBinder) service;
        // The service is stored and isBound raised before selectCache, which gives this activity
        // its own cache file before the player view redraws.
        activity.audioCacheService = (AudioCacheService) binder.getService();
        activity.isBound = true;
        activity.audioCacheService.selectCache("Audio71628_cache.dat");
        Audio71628.refreshPlayerView();
	}
	
	@Override
    public void onServiceDisconnected(ComponentName arg0) {
        // The flag is lowered first, then cache state is cleared and the view redrawn.
        activity.isBound = false;
        Audio71628.clearCacheState(activity);
        Audio71628.refreshPlayerView();
    }
}
