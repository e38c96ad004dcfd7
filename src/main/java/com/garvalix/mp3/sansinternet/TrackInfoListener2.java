package com.garvalix.mp3.sansinternet;

/**
 * Receives the tags an AssetInfoTask or LocalInfoTask read, on the UI thread.
 */
public interface TrackInfoListener2 {

    /** info is null when the tags could not be read. */
    void onTrackInfo(TrackInfo info);
}
