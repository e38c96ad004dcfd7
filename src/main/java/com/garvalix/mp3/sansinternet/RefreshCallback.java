package com.garvalix.mp3.sansinternet;

/**
 * Names the RankerHost a RefreshRunnable updates.
 */
final class RefreshCallback {

    final RankerHost target;

    RefreshCallback(RankerHost target) {
        this.target = target;
    }
}
