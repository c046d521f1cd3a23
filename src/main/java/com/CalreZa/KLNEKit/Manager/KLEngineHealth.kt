/*
 * Counts rejected resource requests and builds a status map from the run manager, tunnel manager,
 * UDP budget, connection pools, GeoIP and ASN data, address-family health and offline guard.
 * Callers report each rejection through recordRejection. snapshot reads every manager at call time
 * and includes the current rejection counters, so nothing is cached between snapshots. Counters
 * accumulate until resetForTesting clears them.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Network.KLAddressFamilyHealth
import com.CalreZa.KLNEKit.Network.KLH2ConnectPool
import com.CalreZa.KLNEKit.RawSocket.Mux.KLConnectionPoolManager
import com.CalreZa.KLNEKit.Tunnel.KLTunnelManager
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPResourceBudget
import com.CalreZa.KLNEKit.Utils.KLASN
import com.CalreZa.KLNEKit.Utils.KLGEOIP
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/** Resource rejection counters and a health snapshot of the engine's managers. */
object KLEngineHealth {
    /**
     * Keyed by "kind/reason" display names. The concurrent map with AtomicLong values lets several
     * threads record rejections without a lock.
     */
    private val rejections = ConcurrentHashMap<String, AtomicLong>()

    fun recordRejection(kind: KLResourceKind, reason: KLResourceRejectReason) {
        // Example: a kind whose displayName is "A" and a reason whose displayName is "B" count
        // under "A/B", and every later rejection of that pair lands on the same counter.
        val key = "${kind.displayName}/${reason.displayName}"
        // computeIfAbsent creates the counter atomically, so two first rejections racing on a new
        // key share one AtomicLong and neither increment is lost.
        rejections.computeIfAbsent(key) { AtomicLong() }.incrementAndGet()
    }

    /**
     * Copies each counter's current value into a new map. Values are read one at a time, so the
     * result is not an atomic view across keys.
     */
    fun rejectionCounters(): Map<String, Long> =
        rejections.mapValues { (_, counter) -> counter.get() }

    /** Clears the cumulative rejection counters. */
    fun resetForTesting() {
        rejections.clear()
    }

    fun snapshot(): Map<String, Any?> {
        // The active generation is read once, so "engineGeneration" and the superseded tunnel
        // count agree within this snapshot.
        val generation = KLRunManager.getActiveGeneration()
        val tunnels = KLTunnelManager.liveTunnelCountsByGeneration()
        // Superseded counts tunnels of every generation other than the active one. Example: counts
        // {3: 5, 2: 1} with active generation 3 give live 6 and superseded 1. Generation keys
        // become strings under byGeneration.
        return mapOf(
            "running" to if (KLRunManager.running) 1 else 0,
            "engineGeneration" to generation,
            "configurationSHA1" to KLRunManager.getActiveConfigurationSHA1(),
            "networkGeneration" to KLRunManager.networkGeneration,
            "tunnels" to mapOf(
                "live" to tunnels.values.sum(),
                "superseded" to tunnels.filterKeys { it != generation }.values.sum(),
                "byGeneration" to tunnels.mapKeys { it.key.toString() },
            ),
            "udpBudget" to KLUDPResourceBudget.sharedBudget().snapshot(),
            "connectionPool" to mapOf(
                "networkGeneration" to KLConnectionPoolManager.networkGeneration,
                "staleAcquiresPrevented" to KLConnectionPoolManager.staleAcquiresPrevented,
                "idleConnections" to KLConnectionPoolManager.idleConnectionCount,
            ),
            "http2Connect" to KLH2ConnectPool.snapshot(),
            "rejections" to rejectionCounters(),
            "geoip" to KLGEOIP.snapshot(),
            "ipasn" to mapOf("loaded" to (KLASN.reader != null)),
            "addressFamily" to KLAddressFamilyHealth.snapshot(),
            "offline" to KLOfflineGuard.snapshot(),
        )
    }
}
