package com.garvalix.mp3.sansinternet;

/**
 * The audio cache as AudioCacheService and its cache map see it: for each URI, the path and name
 * of the downloaded file, its CacheState, a progress value and whether the file can be played.
 */
public interface AudioCacheStore {

    boolean containsItem(String url);

    boolean isDownloaded(String url);

    CacheState getStatus(String url);

    String getFilePath(String url);

    String getFileName(String url);

    /** A new path inside the cache directory for a download of this URI. */
    String generateFilePath(String uri);

    CacheItem getItem(String uri);

    /** The directory that holds the downloaded files. */
    String getCacheDirPath();

    void setListener(CacheChangeListener listener);

    void setProgress(String url, int progress);

    void setProgressState(String url, int progress, CacheState state);

    void setStatus(String url, CacheState state);

    void setFilePath(String url, String path);

    void setPlayable(String url, boolean playable);
}
