package com.garvalix.mp3.sansinternet;

/**
 * Receives the result of a RemoteInfoTask, on the UI thread.
 */
public interface DownloadListener {

    /** The stream's status, or ShoutcastMetadata.empty() when there is none. */
    void onTrackLoaded(ShoutcastMetadata metadata);

    /**
     * The status of the stream at url could not be had; code is one of RemoteInfoTask's ERROR_
     * codes. Called before onTrackLoaded(ShoutcastMetadata.empty()).
     */
    void onError(String url, int code);
}
