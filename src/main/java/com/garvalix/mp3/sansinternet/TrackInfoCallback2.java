/*
 * Receives track info for an item on Audio71044. It closes dialog 3, clears the task and pending
 * item, fills the track-info fields from the result and the item, and opens dialog 2 scrolled to
 * the top.
 */
package com.garvalix.mp3.sansinternet;

final class TrackInfoCallback2 implements TrackInfoListener2
{
    final Audio71044 audio;
    final AudioItem item;

    TrackInfoCallback2(Audio71044 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.metadataTask = null;
        audio.trackInfoTitle = item.getTitle();
        // A null result still opens dialog 2 with empty artist, album and year. The title and
        // description always come from the item, and the Shoutcast field is always blank.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.getArtist();
            audio.trackInfoAlbum = trackInfo.getAlbum();
            audio.trackInfoYear = trackInfo.getYear();
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = item.getDescription();
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(2);
    }
}
