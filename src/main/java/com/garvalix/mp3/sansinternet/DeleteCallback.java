package com.garvalix.mp3.sansinternet;

/**
 * Told by FileDeleteTask whether the cached file of a URI was deleted. A deleted file leaves the
 * entry unplayable and READY, as AudioCacheService does for a file that is already gone.
 */
final class DeleteCallback {
    final AudioCacheService service;
    final String url;
    final String path;

    DeleteCallback(AudioCacheService service, String url, String path) {
        this.service = service;
        this.url = url;
        this.path = path;
    }

    void onDeleted(boolean deleted) {
        if (deleted) {
            service.setPlayable(url, false);
            service.setStatus(url, CacheState.READY);
            service.broadcastDeleted(url, path);
        } else {
            service.broadcastFileError(path);
        }
    }
}
