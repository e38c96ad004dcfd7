package com.garvalix.mp3.sansinternet;

/** Broadcasts the state changes of the service's own cache. */
final class ServiceCacheListener implements CacheChangeListener {
    final AudioCacheService service;

    ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChange(String url, CacheState state) {
        service.broadcastStatusChange(url, state);
    }
}
