package com.garvalix.mp3.sansinternet;

/** State of an entry of the audio cache, and of the item shown for it. */
public enum CacheState {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, PAUSED, STREAMING, STOPPED
}
