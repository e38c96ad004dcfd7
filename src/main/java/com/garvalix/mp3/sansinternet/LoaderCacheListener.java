package com.garvalix.mp3.sansinternet;

/** Broadcasts the state changes of a cache that AudioCacheLoader has loaded into the service. */
final class LoaderCacheListener implements CacheChangeListener {
    final AudioCacheService$AudioCacheLoaderReceiver receiver;

    LoaderCacheListener(AudioCacheService$AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onStatusChange(String url, CacheState state) {
        receiver.service.broadcastStatusChange(url, state);
    }
}
