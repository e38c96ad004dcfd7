package com.garvalix.mp3.sansinternet;

/**
 * Cache switches read by the cache-sync tasks. The app offers no setting for them, so caching,
 * deleting, queueing and keeping every downloaded track are always on.
 */
final class CachePrefs {

    private CachePrefs() {
    }

    static boolean isCacheEnabled() {
        return true;
    }

    static boolean isDeleteEnabled() {
        return true;
    }

    static boolean isQueueEnabled() {
        return true;
    }

    static boolean isPrefetchAllEnabled() {
        return true;
    }
}
