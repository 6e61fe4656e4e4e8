/*
 * Ranks region stats by one weighted anomaly score, highest first.
 */
package com.example.skinscopeai.analysis

import kotlin.comparisons.compareValues

/** Orders region stats by a combined anomaly score, highest first. */
@Suppress("unused")
private class RegionStatsDescendingComparator : Comparator<OnDeviceSkinAnalyzer.RegionStats> {
    override fun compare(a: OnDeviceSkinAnalyzer.RegionStats, b: OnDeviceSkinAnalyzer.RegionStats): Int {
        // For example, darkSpotRatio 0.1, rednessIndex 40 and textureDelta 10 score 0.1 + 0.5 +
        // 0.5 = 1.1.
        val bScore = b.darkSpotRatio + b.rednessIndex / 80f + b.textureDelta / 20f
        val aScore = a.darkSpotRatio + a.rednessIndex / 80f + a.textureDelta / 20f
        // Passing b first reverses natural order, so larger scores sort earlier.
        return compareValues(bScore, aScore)
    }
}
