package com.garvalix.mp3.sansinternet;

/** Why a playlist moves to its next track. */
public enum AdvanceReason {
    MANUAL, COMPLETED
}
