package com.garvalix.mp3.sansinternet;

import java.util.Locale;

/** Kind of a track, as named in the R.array.AudioN_track_types arrays. */
public enum TrackType {
    /** A file bundled in the app's assets. */
    ASSET,
    /** An MP3 at a URL: playable, downloadable into the cache. */
    REMOTE,
    /** A live SHOUTcast stream: never downloaded. */
    STREAM;

    /** Parses "asset", "remote" or "stream". */
    public static TrackType parse(String name) {
        return valueOf(name.trim().toUpperCase(Locale.ROOT));
    }

    public boolean isLiveStream() {
        return this == STREAM;
    }
}
