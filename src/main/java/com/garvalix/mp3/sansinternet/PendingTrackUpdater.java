package com.garvalix.mp3.sansinternet;

/**
 * Applies fetched metadata and replaces dialog 3 with dialog 2. It then starts tracking metadata
 * updates for the item's uuid.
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
        audio.applyTrackInfo2(item, track);
        audio.initScrollView();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        audio.trackMetadataUpdates(item.getUuid());
    }
}
