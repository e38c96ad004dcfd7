package com.garvalix.mp3.sansinternet;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * ServiceConnection for AudioCacheService.
 */
final class CacheServiceConnection5 implements ServiceConnection {
   final Audio71343 player;

   CacheServiceConnection5(Audio71343 player) {
      this.player = player;
   }

   public final void onServiceConnected(ComponentName name, IBinder binder) {
      // the binder wraps the bound AudioCacheService instance
      this.player.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
      this.player.cacheReady = true;
      // Each player class selects its own cache file name, so Audio71343 and Audio71350 keep
      // separate caches.
      this.player.audioCacheService.selectCache("Audio71343_cache.dat");
   }

   public final void onServiceDisconnected(ComponentName name) {
      // On disconnect the cache state is cleared.
      this.player.cacheReady = false;
      this.player.listTask = null;
   }
}
