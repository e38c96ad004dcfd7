package com.garvalix.mp3.sansinternet;

/** State of the player in AudioService; receivers parse it back from its name. */
public enum PlayerState {
    Preparing, Stopped, Playing, Paused
}
