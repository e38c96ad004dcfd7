package com.garvalix.mp3.sansinternet;

/** Order in which a playlist plays its tracks. */
public enum PlaylistMode {
    SEQUENTIAL, SHUFFLE
}
