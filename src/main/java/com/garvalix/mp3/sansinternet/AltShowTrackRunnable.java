/*
 * Shows the info dialog (id 2) of Audio71044 for one track and its Shoutcast metadata, after
 * closing dialog 3.
 */
package com.garvalix.mp3.sansinternet;

final class AltShowTrackRunnable implements Runnable {
    final ShoutcastMetadata trackDetails;
    final AudioItem track;
    final Audio71044 activity;

    AltShowTrackRunnable(Audio71044 activity, AudioItem track, ShoutcastMetadata trackDetails) {
        this.activity = activity;
        this.track = track;
        this.trackDetails = trackDetails;
    }

    @Override
    public void run() {
        // Dialog 3 goes first, so it does not stay open under dialog 2.
        activity.removeDialog(3);
        activity.applyTrackInfo(track, trackDetails);
        // A new track's info starts scrolled to the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
