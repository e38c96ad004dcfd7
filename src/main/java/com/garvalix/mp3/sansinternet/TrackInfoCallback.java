package com.garvalix.mp3.sansinternet;

final class TrackInfoCallback implements TrackMetadataListener {
    final AudioItem track;
    final MainPlayerActivity activity;

    TrackInfoCallback(MainPlayerActivity activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public void onTrackMetadata(TrackInfo info) {
        // resetTrackInfo runs before the fields are filled, so the new values survive it.
        activity.removeDialog(3);
        MainPlayerActivity.resetTrackInfo(activity);
        activity.trackInfoTitle = track.getTitle();
        // Null metadata still opens the dialog. Artist, album and year are left empty.
        if (info == null) {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        } else {
            activity.trackInfoArtist = info.getArtist();
            activity.trackInfoAlbum = info.getAlbum();
            activity.trackInfoYear = info.getYear();
        }
        // Shoutcast text is always cleared for file metadata.
        activity.trackInfoShoutcast = "";
        activity.trackInfoSubtitle = track.getSubtitle();
        MainPlayerActivity.refreshDialogState(activity);
        activity.showingTrackInfo = true;
        MainPlayerActivity.updateTrackInfoViews(activity);
        activity.showDialog(2);
    }
}
