/*
 * Opens dialog 2 for an item using only its own title and description. It closes dialog 3, drops
 * the metadata task and pending item, blanks the artist, album, year and Shoutcast fields, and
 * resets the scroll offset.
 */
package com.garvalix.mp3.sansinternet;

final class TrackInfoUpdater implements Runnable
{
    final Audio71044 audio;
    final AudioItem item;

    TrackInfoUpdater(Audio71044 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.metadataTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
