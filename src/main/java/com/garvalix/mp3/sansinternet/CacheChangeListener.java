package com.garvalix.mp3.sansinternet;

/** Told by the cache map when the state of one of its entries changes. */
public interface CacheChangeListener {

    void onStatusChange(String url, CacheState state);
}
