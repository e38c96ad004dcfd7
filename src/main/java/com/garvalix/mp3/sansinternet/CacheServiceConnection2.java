/*
 * Binds Audio68894 to the cache service. On connect it unwraps the service from the binder, marks
 * it bound and selects the cache file; on disconnect it clears the bound flag and trackLoader.
 */
package com.garvalix.mp3.sansinternet;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection2 implements ServiceConnection {
  final Audio68894 audio;

  CacheServiceConnection2(Audio68894 activity) {
    this.audio = activity;
  }

  @Override
  public final void onServiceConnected(ComponentName className, IBinder service) {
    // Both casts throw ClassCastException unless the binder is a ServiceBinder wrapping an
    // AudioCacheService.
    this.audio.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
    audio.cacheServiceBound = true;
    audio.cacheService.selectCache("Audio68894_cache.dat");
  }

  @Override
  public final void onServiceDisconnected(ComponentName arg0) {
    this.audio.cacheServiceBound = false;
    audio.trackLoader = null;
  }
}
