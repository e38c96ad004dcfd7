package com.garvalix.mp3.sansinternet;

final class TrackInfoRunnable implements Runnable {
    final Audio71481 activity;
    final AudioItem track;

    TrackInfoRunnable(Audio71481 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public void run() {
        // Opens the info dialog with only the track's title and description. Artist, album, year and
        // shoutcast are blanked.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = track.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.getDescription();
        activity.trackInfoScrollY = 0;
        // Set before showDialog. DismissCancelListener and DialogClickListener clear it.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
