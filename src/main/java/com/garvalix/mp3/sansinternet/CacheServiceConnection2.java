package com.garvalix.mp3.sansinternet;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection2 implements ServiceConnection {
  final AudioActivityCopy audio;

  CacheServiceConnection2(AudioActivityCopy activity) {
    this.audio = activity;
  }

  @Override
  public final void onServiceConnected(ComponentName className, IBinder service) {
    this.audio.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
    audio.cacheServiceBound = true;
    // The cache file is chosen before access$4800 runs, so that call already sees the selected
    // cache.
    audio.cacheService.selectCache("Audio70958_cache.dat");
    AudioActivityCopy.access$4800();
  }

  @Override
  public final void onServiceDisconnected(ComponentName arg0) {
    // Only the bound flag is cleared here before the follow-up calls.
    this.audio.cacheServiceBound = false;
    AudioActivityCopy.access$7800(audio);
    AudioActivityCopy.access$4800();
  }
}
