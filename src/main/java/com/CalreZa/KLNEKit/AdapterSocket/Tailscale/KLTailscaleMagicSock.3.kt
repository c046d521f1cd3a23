package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate
import java.net.InetAddress
import java.net.Socket
import java.util.HashMap
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class KLTailscaleMagicSock(
    private val derpFactory: () -> KLTailscaleDERPTransport
) : KLNotificationDelegate {

    @Volatile
    private var derp: KLTailscaleDERPTransport? = null
    private val relayBinders: HashMap<String, KLTailscaleRelayBinder> = HashMap()

    private val relayPeerByVNI: HashMap<Int, String> = HashMap()

    private val qualityDemotedUntil: HashMap<String, Long> = HashMap()
    /** Per-peer DERP region that is not used as that peer's relay region. */
    private val rejectedRelayRegion: ConcurrentHashMap<String, Int> = ConcurrentHashMap()
    private val relayAllocationAttempt: HashMap<String, Long> = HashMap()
    private var relayAllocator: KLTailscaleRelayAllocator? = null

    @Volatile
    private var homeDERPUseTLS: Boolean = false
    private val lock: ReentrantLock = ReentrantLock()

    @Volatile
    private var homeDERPFactory: (() -> KLTailscaleDERPTransport)? = null
    @Volatile
    private var currentDERPRegion: Int = 0
    @Volatile
    private var configuredHomeDERPRegion: Int = 0
    private var homeReconnectAttempt: Int = 0
    private var homeReconnectStreak: Int = 0
    private val failedHomeRegions: LinkedHashSet<Int> = LinkedHashSet()
    @Volatile
    private var homeRegionChangedHandler: ((Int) -> Unit)? = null
    @Volatile
    private var regionDerpFactory: ((Int) -> KLTailscaleDERPTransport?)? = null
    private var scheduler: ScheduledExecutorService? = null
    @Volatile
    private var workingUDPFact: Boolean? = null
    @Volatile
    private var workingIPv6Fact: Boolean? = null
    @Volatile
    private var directQualityGuard: Boolean = false

    /** Active-probe transaction state. */
    @Volatile
    private var latencyProbeInFlight = false
    @Volatile
    private var latencySamplesSent = 0
    @Volatile
    private var latencyV6SamplesSent = 0
    @Volatile
    private var latencyV6RepliesReceived = 0
    @Volatile
    private var latencyProbeToken = 0

    @Volatile
    private var latencyTimerFuture: ScheduledFuture<*>? = null
    private val latencyTxRegion: ConcurrentHashMap<String, Int> = ConcurrentHashMap()
    private val latencyTxSent: ConcurrentHashMap<String, Long> = ConcurrentHashMap()
    /** IP family per in-flight probe TXID. */
    private val latencyTxFamily: ConcurrentHashMap<String, Int> = ConcurrentHashMap()
    private val regionRTT: ConcurrentHashMap<Int, Long> = ConcurrentHashMap()
    private val regionRTTByFamily: ConcurrentHashMap<String, Long> = ConcurrentHashMap()

    @Volatile
    private var lastCycleRegionRTT: Map<Int, Long>? = null

    @Volatile
    private var lastCycleRegionRTTByFamily: Map<String, Long>? = null
    @Volatile
    private var latencyResultHandler: ((Map<Int, Long>) -> Unit)? = null
    @Volatile
    private var tcpLatencyFallbackFuture: ScheduledFuture<*>? = null
    @Volatile
    private var tcpLatencyFallbackExecutor: ExecutorService? = null
    private val tcpLatencyFallbackSockets: ConcurrentHashMap<Int, Socket> = ConcurrentHashMap()
    private val regionClients: ConcurrentHashMap<Int, KLTailscaleDERPTransport> = ConcurrentHashMap()

    private val regionClientLastUsed: ConcurrentHashMap<Int, Long> = ConcurrentHashMap()

    @Volatile
    private var embeddedDERPDialHost: String? = null
    /** Outbound peer clients in these regions get the DERP keepalive. */
    @Volatile
    private var exitRegions: Set<Int> = setOf()

    private fun derpClientForPeerEntry(entry: PeerEntry?): KLTailscaleDERPTransport? {
        // A null entry or an entry without a home region resolves to region 0, which uses the home
        // client.
        var region = entry?.homeDERP ?: 0
        val source = entry?.nodeKeyHex ?: ""
        if (source.length > 0) {
            var rejected = false
            if (region > 0) {
                val rejectedRegion = rejectedRelayRegion.get(source)
                if (rejectedRegion != null && rejectedRegion == region) {
                    rejected = true
                }
            }
            // Without a usable home region, fall back to a region the peer was recently seen on.
            if (region <= 0 || rejected) {
                // An observed region replaces the home region only when it is positive and differs
                // from it.
                val observed = freshObservedRelayRegionForPeer(source)
                if (observed > 0 && observed != region) {
                    region = observed
                }
            }
        }
        return derpClientForPeer(region)
    }

    private fun derpClientForPeer(region: Int): KLTailscaleDERPTransport? {
        // Region 0 or below, or the current home region, always uses the home client instead of
        // the per-region pool.
        if (region <= 0 || region == currentDERPRegion)
            return ensureDERP()
        // Without TLS, a per-region client needs the embedded dial host. If that host is missing,
        // the home client is used instead.
        if (!homeDERPUseTLS) {
            val host = embeddedDERPDialHost
            if (host.isNullOrEmpty()) return ensureDERP()
        }
        val factory = regionDerpFactory ?: return ensureDERP()
        lock.withLock {
            regionClients.get(region)?.let {
                if (it.isUsable) {
                    regionClientLastUsed.put(region, System.currentTimeMillis())
                    return it
                }
            }
        }
        // The lock is released after the lookup, so the stale entry is fetched again before
        // removal.
        lock.withLock {
            val stale = regionClients.get(region)
            if (stale != null && !stale.isUsable) {
                regionClients.remove(region)
                regionClientLastUsed.remove(region)
                detachDERPHandlers(stale)
                runCatching { stale.close() }
            }
        }
        val maxPool = if (KLTailscaleMemoryLimits.current.isConstrained) 4 else 8
        // Evict least recently used region clients while the pool is full.
        while (true) {
            // Picks the region with the oldest use timestamp until the pool drops below maxPool (4
            // when memory is constrained, else 8). A null key, meaning no timestamps, also ends
            // the loop.
            val evictRegion: Int? = lock.withLock {
                if (regionClients.size >= maxPool) regionClientLastUsed.entries
                    .minByOrNull { it.value }?.key else null
            } ?: break
            closeRegionClient(evictRegion, "pool full")
        }
        val client = try {
            factory(region)
        } catch (e: Exception) {
            null
        } ?: return ensureDERP()
        attachDERPHandlers(client, region)
        try {
            client.connect()
        } catch (e: Exception) {
            closeRegionClient(region, "connect failed")
            return ensureDERP()
        }
        return lock.withLock {
            if (!client.isUsable) {
                detachDERPHandlers(client)
                runCatching { client.close() }
                return@withLock ensureDERP()
            }
            // Another thread may have stored a client for this region while ours was connecting.
            // Ours is then closed and theirs is reused if usable; otherwise ours replaces it.
            regionClients.get(region)?.let {
                if (it !== client) {
                    detachDERPHandlers(client)
                    runCatching { client.close() }
                    if (it.isUsable) {
                        regionClientLastUsed.put(region, System.currentTimeMillis())
                        return@withLock it
                    }
                }
            }
            // Only clients in exit regions get a keepalive, 30 seconds; all others get 0.
            client.persistentKeepAliveInterval = if (exitRegions.contains(region)) 30.0 else 0.0
            regionClients.put(region, client)
            regionClientLastUsed.put(region, System.currentTimeMillis())
            startRegionSweepIfNeeded()
            return@withLock client
        }
    }

    private fun detachDERPHandlers(client: KLTailscaleDERPTransport) {
        client.packetHandler = null
        client.disconnectHandler = null
        client.peerGoneHandler = null
        client.pongHandler = null
        client.healthHandler = null
    }

    private fun dropRelayBinderForPeerNodeKeyHex(nodeKeyHex: String) {
        if (nodeKeyHex.length == 0) return
        relayAllocationAttempt.remove(nodeKeyHex)
        relayAllocator?.forgetPeerNodeKeyHex(nodeKeyHex)
        val binder = relayBinders.remove(nodeKeyHex) ?: return
        // The VNI index is cleared along with the binder so relayPeerByVNI never points at a
        // removed peer. An empty key is ignored.
        relayPeerByVNI.remove(binder.endpoint.vni)
    }

    private fun ensureDERP(): KLTailscaleDERPTransport? {
        // Fast path without the lock. The slot is checked again under the lock, because another
        // thread may have replaced it.
        derp?.let { if (it.isUsable) return it }
        var notifyRegion = 0
        val result = lock.withLock {
            derp?.let {
                if (it.isUsable) return@withLock it
                derp = null
                detachDERPHandlers(it)
                runCatching { it.close() }
            }
            val current = currentDERPRegion
            // When the current home region has failed, switch to a fallback region first. The
            // handler is told of the change only after a usable client exists, outside the lock.
            if (current > 0 && failedHomeRegions.contains(current)) {
                selectFallbackHomeRegionLocked()?.let {
                    currentDERPRegion = it
                    if (it != current) notifyRegion = it
                }
            }
            val region = currentDERPRegion
            val factory: (() -> KLTailscaleDERPTransport)? =
                if (region > 0 && region != configuredHomeDERPRegion) {
                    regionDerpFactory?.let { fn ->
                        { fn(region) ?: throw IllegalStateException("DERP region $region unavailable") }
                    }
                } else {
                    homeDERPFactory ?: derpFactory
                }
            if (factory == null) {
                noteHomeFailureLocked()
                return@withLock null
            }
            val created = try {
                factory()
            } catch (e: Exception) {
                noteHomeFailureLocked()
                null
            } ?: return@withLock null
            derp = created
            attachDERPHandlers(created, null)
            try {
                created.connect()
            } catch (e: Exception) {
                if (derp === created) {
                    derp = null
                    noteHomeFailureLocked()
                }
                detachDERPHandlers(created)
                runCatching { created.close() }
                return@withLock null
            }
            // derp is published before connect, so the identity checks record a failure only if
            // this attempt still owns the slot. If another path has replaced or cleared derp
            // meanwhile, the created client is just closed.
            if (!created.isUsable || derp !== created) {
                if (derp === created) {
                    derp = null
                    noteHomeFailureLocked()
                }
                detachDERPHandlers(created)
                runCatching { created.close() }
                return@withLock null
            }
            // A successful connect resets the reconnect counters and the failed-region set, so
            // later failures start the fallback sequence afresh.
            created.notePreferred()
            cancelHomeDERPReconnectLocked()
            homeReconnectAttempt = 0
            homeReconnectStreak = 0
            failedHomeRegions.clear()
            created
        }
        if (result != null && notifyRegion > 0) {
            homeRegionChangedHandler?.invoke(notifyRegion)
        }
        return result
    }

    private fun evaluateDirectPathQualityForPeer(entry: PeerEntry, now: Long) {
        val nodeKeyHex = entry.nodeKeyHex
        if (nodeKeyHex.length == 0) return
        val path = entry.path
        val retransmitRounds = entry.peer.retransmitRounds
        if (path.state != KLTailscalePeerPath.State.Direct) {
            path.qualityWindowStartNanos = 0L
            path.qualityStrikes = 0
            return
        }
        if (path.qualityWindowStartNanos <= 0L) {
            path.qualityWindowStartNanos = now
            path.qualityBaselineRounds = retransmitRounds
            return
        }
        if (now - path.qualityWindowStartNanos >= 10000L) {
            // A retransmit counter lower than the baseline, for example after a reset, counts as
            // zero rounds for this window.
            val windowRounds = if (retransmitRounds >= path.qualityBaselineRounds)
                retransmitRounds - path.qualityBaselineRounds else 0L
            path.qualityWindowStartNanos = now
            path.qualityBaselineRounds = retransmitRounds
            // Fewer than 8 retransmit rounds in a window clears all strikes, so only consecutive
            // bad windows escalate. Without directQualityGuard, strikes still accumulate but
            // nothing is demoted.
            if (windowRounds < 8L) {
                path.qualityStrikes = 0
                return
            }
            path.qualityStrikes = path.qualityStrikes + 1
            if (directQualityGuard) {
                // Demotion time doubles with each strike, capped.
                val demoteFor = minOf((1L shl minOf(path.qualityStrikes - 1, 4)) * 120000L, 900000L)
                qualityDemotedUntil.put(nodeKeyHex, demoteFor + now)
                path.forceDerpToRelay(now)
                // Clearing the window start makes the next call take a fresh baseline instead of
                // counting rounds from before the demotion.
                path.qualityWindowStartNanos = 0L
                return
            }
        }
    }

    private fun finishLatencyProbe() {
        var samplesSent = 0
        val measured: Map<Int, Long> = lock.withLock {
            // Only the first caller finishes a cycle, so a timer firing after the last reply, or
            // the reverse, does not run this twice.
            if (!latencyProbeInFlight) return
            latencyProbeInFlight = false
            latencyTimerFuture?.cancel(false)
            latencyTimerFuture = null
            latencyTxRegion.clear()
            latencyTxSent.clear()
            latencyTxFamily.clear()
            if (!regionRTTByFamily.isEmpty()) {
                lastCycleRegionRTTByFamily = regionRTTByFamily.toMap()
            }
            classifyNATFromLatencyProbe()
            val snapshot = regionRTT.toMap()
            // The last-cycle snapshots are replaced only by non-empty results, so a cycle with no
            // replies keeps the previous figures.
            if (!snapshot.isEmpty()) {
                lastCycleRegionRTT = snapshot
            }
            samplesSent = latencySamplesSent
            // UDP is marked not working only when samples went out and none came back. With zero
            // samples, the fact is left unchanged.
            if (samplesSent > 0 && snapshot.isEmpty()) {
                workingUDPFact = false
            }
            if (latencyV6SamplesSent > 0 && latencyV6RepliesReceived == 0) {
                workingIPv6Fact = false
            }
            refreshNetInfoMeasurements()
            scheduleNextLatencyProbeLocked()
            snapshot
        }
        if (measured.isEmpty()) {
            if (samplesSent > 0) {
                val manager = KLLogManager
                val level = KLLogLevel.Info
                if (level.priority <= manager.fileLogLevel.priority
                    && manager.logSection != KLLogSection.None.mask
                ) {
                    manager.logFromCaller(
                        { "DERP latency probe got no replies to $samplesSent samples, trying TCP" },
                        level
                    )
                }
                startTCPLatencyFallbackProbe()
                return
            }
        } else {
            latencyResultHandler?.invoke(measured)
        }
    }

    private fun discardTCPLatencyFallback(executor: ExecutorService) {
        lock.withLock {
            // A stale executor is shut down alone, so it cannot cancel the fallback that replaced
            // it.
            if (tcpLatencyFallbackExecutor !== executor) {
                executor.shutdownNow()
                return@withLock
            }
            cancelTCPLatencyFallbackLocked()
        }
    }

    private fun finishTCPLatencyFallback(
        measured: Map<Int, Long>,
        token: Int,
        executor: ExecutorService
    ) {
        val stable = lock.withLock {
            // Results from a superseded fallback run are dropped here. Its executor has already
            // been replaced or cleared.
            if (tcpLatencyFallbackExecutor !== executor) return

            tcpLatencyFallbackFuture?.cancel(false)
            tcpLatencyFallbackFuture = null
            tcpLatencyFallbackExecutor = null
            executor.shutdownNow()
            for (socket in tcpLatencyFallbackSockets.values.toList()) {
                runCatching { socket.close() }
            }
            tcpLatencyFallbackSockets.clear()
            // Sockets are closed before this check, so a fallback that finishes after a newer
            // probe cycle began still releases its resources.
            if (token != latencyProbeToken) return
            if (scheduler == null || measured.isEmpty()) return

            val stable = measured.toMap()
            lastCycleRegionRTT = stable
            stable
        }
        latencyResultHandler?.invoke(stable)
    }

    private fun formatEndpoint(host: String, port: Int): String {
        // IPv6 literals need brackets before the port.
        if (host.contains(":")) {
            // Example: "fd7a::1" with port 41641 gives "[fd7a::1]:41641".
            return "[$host]:$port"
        }
        return "$host:$port"
    }

    private fun formatIPv6OrV4(bytes: ByteArray): String? {
        // IPv4-mapped IPv6 addresses are shown as plain IPv4.
        if (bytes.size == 16 && (0 until 10).all { bytes[it] == 0.toByte() }) {
            if (bytes[10] == (-1).toByte() && bytes[11] == (-1).toByte()) {
                val first = bytes[12].toInt() and 0xff
                val second = bytes[13].toInt() and 0xff
                val third = bytes[14].toInt() and 0xff
                val fourth = bytes[15].toInt() and 0xff
                return "$first.$second.$third.$fourth"
            }
        }
        return try {
            // Byte arrays other than 4 or 16 bytes throw here and yield null.
            InetAddress.getByAddress(bytes).hostAddress
        } catch (e: Exception) {
            null
        }
    }

}
