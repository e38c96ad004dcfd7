/*
 * Forwards download callbacks for one playlist item to an Audio71203 activity. Loaded Shoutcast
 * metadata goes to the static deliverTrackInfo together with the activity and the item, and some
 * error codes record the failing location.
 */
package com.garvalix.mp3.sansinternet;

final class AudioItemTrackListener2 implements DownloadListener
{
    final Audio71203 audio;
    final AudioItem item;

    AudioItemTrackListener2(Audio71203 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(ShoutcastMetadata meta)
    {
        Audio71203.deliverTrackInfo(audio, item, meta);
    }

    @Override
    public final void onError(String location, int errorCode)
    {
        final String errorMessage = "onError: " + errorCode + " for: " +
                location;
        // Only codes -1 and -3 store the location in lastBadHtml; every other code has no effect.
        switch( errorCode ) {
            case -1:
            case -3:
                audio.lastBadHtml = location;
                break;
        }
    }
}
