package com.garvalix.mp3.sansinternet;

import android.content.ComponentName;

/**
 * One recorded use of an activity, with the weight it adds in PackageUsageRanker.
 */
final class UsageEntry {

    final ComponentName activity;
    final float weight;

    UsageEntry(ComponentName activity, float weight) {
        this.activity = activity;
        this.weight = weight;
    }
}
