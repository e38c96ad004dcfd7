package com.garvalix.mp3.sansinternet;

final class AltShowTrackRunnable implements Runnable {
    final LoadResult trackDetails;
    final AudioItem track;
    final AltPlayerActivity activity;

    AltShowTrackRunnable(AltPlayerActivity activity, AudioItem track, LoadResult trackDetails) {
        this.activity = activity;
        this.track = track;
        this.trackDetails = trackDetails;
    }

    @Override
    public void run() {
        // Dialog 3 closes before dialog 2 opens. The flag is set first so the dialog listeners can
        // clear it.
        activity.removeDialog(3);
        AltPlayerActivity.applyTrackInfo(activity, track, trackDetails);
        AltPlayerActivity.refreshDialogState(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        AltPlayerActivity.setTrackTitle(activity, track.getPath());
    }
}
