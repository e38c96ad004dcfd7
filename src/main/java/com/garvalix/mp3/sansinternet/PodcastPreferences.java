package com.garvalix.mp3.sansinternet;

import android.content.Context;

/**
 * The player settings a screen reads when it starts.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The kind of player to ask AudioService for; STREAM is the only kind there is. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
