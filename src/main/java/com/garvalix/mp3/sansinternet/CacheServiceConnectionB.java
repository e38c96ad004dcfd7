/*
 * Receives the cache service binding for an Audio71350 player. On connect it stores the service,
 * sets cacheServiceBound and selects that player's cache file. On disconnect it clears the flag
 * and drops trackInfoLoader.
 */
package com.garvalix.mp3.sansinternet;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * ServiceConnection for AudioCacheService.
 */
final class CacheServiceConnectionB implements ServiceConnection {
   final Audio71350 player;

   CacheServiceConnectionB(Audio71350 player) {
      this.player = player;
   }

   public final void onServiceConnected(ComponentName name, IBinder binder) {
      // the binder wraps the bound AudioCacheService instance
      this.player.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
      this.player.cacheServiceBound = true;
      // This file name differs from the one the Audio71343 connection selects, so each player
      // works with its own cache file.
      this.player.audioCacheService.selectCache("Audio71350_cache.dat");
   }

   public final void onServiceDisconnected(ComponentName name) {
      // On disconnect the cache state is cleared.
      this.player.cacheServiceBound = false;
      this.player.trackInfoLoader = null;
   }
}
