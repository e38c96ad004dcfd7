package com.garvalix.mp3.sansinternet;

/**
 * Owner of a list of share targets: PackageUsageRanker ranks it by usage, and RefreshRunnable
 * brings it up to date.
 */
public interface RankerHost {

    void update();

    void refresh();
}
