/*
 * Connects the activity to the audio cache service: on connect it stores the service, marks it
 * bound and selects the activity's cache file; on disconnect it clears the bound flag and the
 * playlist job.
 */
package com.garvalix.mp3.sansinternet;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {
   final Audio71481 activity;

   CacheServiceConnection(Audio71481 activity) {
      this.activity = activity;
   }

   @Override
   public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder must be a ServiceBinder whose service is an AudioCacheService; otherwise the
      // casts throw.
      this.activity.cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
      this.activity.cacheServiceBound = true;
      // The cache file is selected right after binding, so later cache calls use it.
      this.activity.cacheService.selectCache("Audio71481_cache.dat");
   }

   @Override
   public final void onServiceDisconnected(ComponentName name) {
      // Only the flag and playlistJob are cleared; cacheService keeps its last value.
      this.activity.cacheServiceBound = false;
      this.activity.playlistJob = null;
   }
}
