package com.garvalix.mp3.sansinternet;

/** Order of the tracks a PlaylistExpander builds. */
public enum PlaylistOrder {
    AUTOMATIC
}
