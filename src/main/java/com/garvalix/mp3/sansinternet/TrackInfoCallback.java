/*
 * Takes the TrackInfo lookup for one track on Audio68894, copies it into the activity's trackInfo
 * fields and opens dialog 2 in place of the waiting dialog 3.
 */
package com.garvalix.mp3.sansinternet;

final class TrackInfoCallback implements TrackInfoListener2 {
    final AudioItem track;
    final Audio68894 activity;

    TrackInfoCallback(Audio68894 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        // The finished task is dropped before the fields are filled.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = track.getTitle();
        // A null result still opens the dialog, showing only the title and description with the
        // other three fields blank.
        if (info == null) {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        } else {
            activity.trackInfoArtist = info.getArtist();
            activity.trackInfoAlbum = info.getAlbum();
            activity.trackInfoYear = info.getYear();
        }
        // This path never fills the Shoutcast field, so an old value is cleared.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.getDescription();
        // Each new dialog starts at scroll offset 0.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // The pending item is cleared only after the flag is set, just before the dialog opens.
        activity.gettingTrackInfoItem = null;
        activity.showDialog(2);
    }
}
