package com.garvalix.mp3.sansinternet;

final class TrackCallback implements LoadCallback {
    final AudioItem track;
    final MainPlayerActivity activity;

    TrackCallback(MainPlayerActivity activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public void onTrackInfo(LoadResult result) {
        MainPlayerActivity.onTrackLoaded(activity, track, result);
    }

    @Override
    public void onError(String htmlBody, int statusCode) {
        StringBuilder sb = new StringBuilder();
        sb.append("onError: ");
        sb.append(statusCode);
        sb.append(" for: ");
        sb.append(htmlBody);
        switch (statusCode) {
        // Only codes -3 and -1 keep the response body in lastHtml. Every other code is ignored.
        case -3:
        case -1:
            activity.lastHtml = htmlBody;
            return;
        default:
            return;
        }
    }
}
