/*
 * Takes the cache service binding for Audio71203. On connect it unwraps the service from the
 * binder, marks it bound and selects the activity's cache file. On disconnect it clears the bound
 * flag and drops the playlist expander.
 */
package com.garvalix.mp3.sansinternet;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection4 implements ServiceConnection
{
    final Audio71203 audio;

    CacheServiceConnection4(Audio71203 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName comp,
                                         IBinder service)
    {
        final ServiceBinder binder = (ServiceBinder) service;
        audio.cacheService = (AudioCacheService) binder.getService();
        audio.cacheServiceBound = true;
        // The call goes through the field assigned two lines above, so it must stay after that
        // assignment.
        audio.cacheService.selectCache("Audio71203_cache.dat");
    }

    @Override
    public final void onServiceDisconnected( ComponentName comp )
    {
        audio.cacheServiceBound = false;
        // Remove caching status from all items
        audio.playlistExpander = null;
    }
}
