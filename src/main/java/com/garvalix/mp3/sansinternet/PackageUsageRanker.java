/*
 * Ranks the available activities by how they appear in a usage history. First each candidate's
 * weight is reset to zero and the candidate is indexed by package name. Then usage entries are
 * walked from the end of mostUsed, and each one adds its weight, scaled by a shrinking factor, to
 * the matching candidate. Finally the list is sorted in place.
 */
package com.garvalix.mp3.sansinternet;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class PackageUsageRanker
        implements PlaylistsListener
{
    final RankerHost owner;
    private final Map weights;

    private PackageUsageRanker(RankerHost rankerHost) {
        owner = rankerHost;
        weights = new HashMap();
    }

    /**
     * The byte argument is ignored; this only delegates to the private constructor.
     */
    PackageUsageRanker(RankerHost rankerHost, byte unused) {
        this(rankerHost);
    }

    @Override
    public final void onListsUpdated(List availableResolveInfo, List mostUsed) {
        Map map = weights;
        map.clear();
        int count = availableResolveInfo.size();
        for(int index = 0; index < count; index++) {
            WeightedResolveInfo resolveInfo = (WeightedResolveInfo)availableResolveInfo.get(index);
            resolveInfo.weight = 0.0F;
            // If two candidates share a package name, the later one replaces the earlier in the
            // map and alone receives usage weight.
            map.put(resolveInfo.resolveInfo.activityInfo.packageName, resolveInfo);
        }

        // Older usage entries count less
        float decayWeight = 1.0F;
        for(int index = mostUsed.size() - 1; index >= 0; index--) {
            UsageEntry entry = (UsageEntry)mostUsed.get(index);
            WeightedResolveInfo entry2 = (WeightedResolveInfo)map.get(entry.activity.getPackageName());
            if(entry2 != null) {
                entry2.weight += (entry.weight * decayWeight);
                // Example: three matches walking back from the end add w×1.0, w×0.95 and w×0.9025.
                // Entries without a matching package leave the factor unchanged.
                decayWeight *= 0.95F;
            }
        }

        // Sorts the caller's list in place by WeightedResolveInfo's natural ordering, so that type
        // decides the direction.
        Collections.sort(availableResolveInfo);
    }
}
