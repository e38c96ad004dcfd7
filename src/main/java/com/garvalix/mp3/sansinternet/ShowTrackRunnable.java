package com.garvalix.mp3.sansinternet;

final class ShowTrackRunnable implements Runnable {
    final LoadResult trackDetails;
    final AudioItem track;
    final MainPlayerActivity activity;

    ShowTrackRunnable(MainPlayerActivity activity, AudioItem track, LoadResult trackDetails) {
        this.activity = activity;
        this.track = track;
        this.trackDetails = trackDetails;
    }

    @Override
    public void run() {
        // Dialog 3 is closed before dialog 2 opens. showingTrackInfo is set first, so the dialog
        // listeners can clear it.
        activity.removeDialog(3);
        MainPlayerActivity.applyTrackInfo(activity, track, trackDetails);
        MainPlayerActivity.refreshDialogState(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        MainPlayerActivity.setTrackTitle(activity, track.getPath());
    }
}
