package com.garvalix.mp3.sansinternet;

final class TrackInfoRunnable implements Runnable {
    final MainPlayerActivity activity;
    final AudioItem track;

    TrackInfoRunnable(MainPlayerActivity activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public void run() {
        // Opens the info dialog with only the track's title and subtitle. Artist, album, year and
        // shoutcast are blanked.
        activity.removeDialog(3);
        MainPlayerActivity.resetTrackInfo(activity);
        MainPlayerActivity.updateTrackInfoViews(activity);
        activity.trackInfoTitle = track.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoSubtitle = track.getSubtitle();
        MainPlayerActivity.refreshDialogState(activity);
        // Set before showDialog. DismissCancelListener and DialogClickListener clear it.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
