/*
 * Shows the info dialog (id 2) of Audio71481 for one track and its Shoutcast metadata, after
 * closing dialog 3.
 */
package com.garvalix.mp3.sansinternet;

final class ShowTrackRunnable implements Runnable {
    final ShoutcastMetadata trackDetails;
    final AudioItem track;
    final Audio71481 activity;

    ShowTrackRunnable(Audio71481 activity, AudioItem track, ShoutcastMetadata trackDetails) {
        this.activity = activity;
        this.track = track;
        this.trackDetails = trackDetails;
    }

    @Override
    public void run() {
        // Dialog 3 is removed first, so it does not stay open under dialog 2.
        activity.removeDialog(3);
        activity.setTrackInfo(track, trackDetails);
        // The offset is reset so that new info opens at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
