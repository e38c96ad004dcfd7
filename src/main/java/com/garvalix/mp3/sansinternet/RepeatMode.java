package com.garvalix.mp3.sansinternet;

/** What AudioService does at the end of a track. */
public enum RepeatMode {
    OFF, ONE_TRACK, ALL_TRACKS
}
