/*
 * Pairs a ResolveInfo with a mutable float weight so that lists of them sort heaviest first;
 * equality and hashing look only at the weight.
 */
package com.garvalix.mp3.sansinternet;

import android.content.pm.ResolveInfo;

import java.math.BigDecimal;

/**
 * A {@link ResolveInfo} with a weight used for ranking.
 */
public final class WeightedResolveInfo implements Comparable {

  public final ResolveInfo resolveInfo;
  public float weight;
  final RankerHost owner;

  public WeightedResolveInfo(RankerHost owner, ResolveInfo resolveInfo) {
    this.owner = owner;
    this.resolveInfo = resolveInfo;
  }

  /**
   * For non-negative weights the float bit patterns grow with the value, so subtracting this
   * entry's bits from the other's sorts in descending order. With this at 2.0f (1073741824) and
   * other at 1.0f (1065353216), the result is -8388608, which places 2.0f first.
   */
  public final int compareTo(Object other) {
    WeightedResolveInfo result = (WeightedResolveInfo) other;

    // sort in reverse order
    return Float.floatToIntBits(result.weight) - Float.floatToIntBits(weight);
  }

  /**
   * Two entries with the same weight are equal even when their ResolveInfo objects differ. 0.0f
   * and -0.0f count as different because their bits differ.
   */
  @Override
  public final boolean equals(Object other) {
    boolean result = true;
    if (this == other) {
      result = true;
    } else if (other == null) {
      result = false;
    } else if (getClass() != other.getClass()) {
      result = false;
    } else {
      WeightedResolveInfo otherInfo = (WeightedResolveInfo) other;
      if (Float.floatToIntBits(weight) != Float.floatToIntBits(otherInfo.weight)) {
        result = false;
      }
    }

    return result;
  }

  @Override
  public final int hashCode() {
    int prime = 31;
    int result = 1;
    result = prime * result + Float.floatToIntBits(weight);
    return result;
  }

  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder("[");
    sb.append("resolveInfo").append(':').append(resolveInfo.toString());
    // BigDecimal prints the exact stored value, so a weight of 0.1f shows as
    // 0.100000001490116119384765625.
    sb.append("; weight").append(':').append(new BigDecimal(weight));
    sb.append(']');

    return sb.toString();
  }
}
