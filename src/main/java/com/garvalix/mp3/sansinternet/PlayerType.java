package com.garvalix.mp3.sansinternet;

/** Kind of player a screen asks AudioService for (sent as its ordinal). */
public enum PlayerType {
    STREAM
}
