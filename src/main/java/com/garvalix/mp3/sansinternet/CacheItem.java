package com.garvalix.mp3.sansinternet;

import java.io.Serializable;

/** One entry of the audio cache: the downloaded file, its state and progress, and whether it plays. */
public class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    String filePath = "";
    String fileName = "";
    CacheState state = CacheState.NONE;
    int progress;
    boolean playable;

    /** An item for a URI the cache does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    public CacheState getState() {
        return state;
    }

    /** True once the file has been downloaded and can be played from the cache. */
    public boolean isCached() {
        return playable;
    }
}
