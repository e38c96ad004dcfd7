/*
 * Receives the result of a metadata download for one track of Audio71481. Success hands the
 * metadata and the track to showTrackInfo. On error, only the body of codes -3 and -1 is kept in
 * lastHtml.
 */
package com.garvalix.mp3.sansinternet;

final class TrackCallback implements DownloadListener {
    final AudioItem track;
    final Audio71481 activity;

    TrackCallback(Audio71481 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public void onTrackLoaded(ShoutcastMetadata result) {
        activity.showTrackInfo(track, result);
    }

    @Override
    public void onError(String htmlBody, int statusCode) {
        StringBuilder sb = new StringBuilder();
        sb.append("onError: ");
        sb.append(statusCode);
        sb.append(" for: ");
        sb.append(htmlBody);
        switch (statusCode) {
        // Only these two codes store the body. Every other code drops it, and lastHtml keeps its
        // earlier value.
        case -3:
        case -1:
            activity.lastHtml = htmlBody;
            return;
        default:
            return;
        }
    }
}
