package com.garvalix.mp3.sansinternet;

/** State of a background task (playlist storage, expansion). */
public enum TaskState {
    PENDING, RUNNING, FINISHED, CANCELLED
}
