/*
 * Forwards download callbacks for one playlist item to an Audio71044 activity. Loaded Shoutcast
 * metadata goes to postTrackInfo together with the item, and some error codes record where the
 * failure happened.
 */
package com.garvalix.mp3.sansinternet;

final class AudioItemTrackListener implements DownloadListener
{
    final Audio71044 audio;
    final AudioItem item;

    AudioItemTrackListener(Audio71044 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(ShoutcastMetadata meta)
    {
        audio.postTrackInfo(item, meta);
    }

    @Override
    public final void onError(String location, int errorCode)
    {
        final String errorMessage = "onError: " + errorCode + " for: " +
                location;
        // Only codes -1 and -3 store the location in lastHtml; any other code leaves the activity
        // untouched.
        switch( errorCode ) {
            case -1:
            case -3:
                audio.lastHtml = location;
                break;
        }
    }
}
