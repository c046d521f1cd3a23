package com.CalreZa.KLNEKit.Network

/**
 * Record for one tunnel in the pool.
 */
internal class KLH2ConnectPoolSlot(val connection: KLH2ConnectConnection) {
    /**
     * A new slot starts not ready, not stale, and not going away.
     */
    var ready = false
    var stale = false
    var goingAway = false
    var assigned = 0
}
