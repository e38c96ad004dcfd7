package com.garvalix.mp3.sansinternet;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {
   final Audio68642 activity;

   CacheServiceConnection(Audio68642 activity) {
      this.activity = activity;
   }

   @Override
   public final void onServiceConnected(ComponentName name, IBinder binder) {
      this.activity.cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
      this.activity.cacheServiceBound = true;
      // Selects this activity's cache file right after binding.
      this.activity.cacheService.selectCache("Audio68642_cache.dat");
      Audio68642.access$4800();
   }

   @Override
   public final void onServiceDisconnected(ComponentName name) {
      // Only the flag and access$7800 run; cacheService keeps its last value.
      this.activity.cacheServiceBound = false;
      Audio68642.access$7800(this.activity);
      Audio68642.access$4800();
   }
}
