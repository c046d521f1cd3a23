/*
 * Tracks the home DERP region by picking the lowest-RTT region not marked as failed. It keeps the
 * previous home when every region is excluded.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import java.util.concurrent.ConcurrentHashMap

class KLTailscaleDERPRegionSelector {
    @Volatile
    var currentRegion: Int = 0
        private set

    private val failedRegions: MutableSet<Int> = ConcurrentHashMap.newKeySet()

    fun selectHome(rtts: Map<Int, Long>): Int? {
        val sorted = rtts.entries
            .filter { it.key !in failedRegions }
            .sortedBy { it.value }
        // Region 0 means no home has been chosen yet, so null is returned.
        if (sorted.isEmpty()) return if (currentRegion == 0) null else currentRegion

        currentRegion = sorted.first().key
        return currentRegion
    }

    fun failRegion(regionID: Int, rtts: Map<Int, Long>): Int? {
        failedRegions.add(regionID)
        return selectHome(rtts)
    }

    fun reset() {
        failedRegions.clear()
    }
}
