/*
 * Runnable that shows fetched Shoutcast metadata for one item on Audio71203. The item and metadata
 * are captured at construction and applied through the static setTrackInfo when the task runs.
 */
package com.garvalix.mp3.sansinternet;

/**
 * Applies fetched metadata and replaces dialog 3 with dialog 2.
 */
final class PendingTrackUpdater implements Runnable
{
    final Audio71203 audio;
    final AudioItem item;
    final ShoutcastMetadata track;

    PendingTrackUpdater(Audio71203 audio, AudioItem item,
            ShoutcastMetadata track)
    {
        this.audio = audio;
        this.item = item;
        this.track = track;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio71203.setTrackInfo(audio, item, track);
        // Reset so that ScrollToPositionTask22 scrolls the new info to its top rather than to a
        // position left from earlier info.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
