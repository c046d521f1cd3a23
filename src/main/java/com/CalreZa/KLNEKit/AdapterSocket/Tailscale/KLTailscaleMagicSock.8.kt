package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Holds the raw UDP and DERP transports, the peer indexes and the DERP latency probe state, and
 * reports whether each peer's path is direct or over DERP.
 */
internal class KLTailscaleMagicSock : KLNotificationDelegate {
    private val lock = ReentrantLock()
    @Volatile private var rawUDP: KLTailscaleRawUDPTransport? = null
    @Volatile private var derp: KLTailscaleDERPTransport? = null
    @Volatile private var derpMapRef: KLTailscaleDERPMap? = null
    @Volatile var currentDERPRegion: Int = 0
    private val failedHomeRegions: LinkedHashSet<Int> = linkedSetOf()
    private var homeReconnectAttempt: Int = 0
    private var homeReconnectStreak: Int = 0

    /**
     * The same peers are indexed twice, by lowercased hex and by the hexKey of the decoded bytes,
     * so removals must clear both maps.
     */
    private val peersByNodeKeyHex: ConcurrentHashMap<String, PeerEntry> = ConcurrentHashMap()
    private val peersByNodeKeyRaw: ConcurrentHashMap<String, PeerEntry> = ConcurrentHashMap()
    private var scheduler: ScheduledExecutorService? = null
    @Volatile private var latencyTimerFuture: ScheduledFuture<*>? = null
    @Volatile private var latencyReprobeFuture: ScheduledFuture<*>? = null
    @Volatile private var latencyProbeInFlight: Boolean = false
    @Volatile private var latencyProbeToken: Int = 0
    @Volatile var embeddedDERPDialHost: String? = null
    @Volatile var embeddedDERPDialPort: Int = 0
    private val latencyTxRegion: ConcurrentHashMap<String, Int> = ConcurrentHashMap()
    private val latencyTxSent: ConcurrentHashMap<String, Long> = ConcurrentHashMap()
    private val latencyTxFamily: ConcurrentHashMap<String, Int> = ConcurrentHashMap()
    private val regionRTT: ConcurrentHashMap<Int, Long> = ConcurrentHashMap()
    internal val latencyMapped4: ConcurrentHashMap<Int, String> = ConcurrentHashMap()
    internal val latencyMapped6: ConcurrentHashMap<Int, String> = ConcurrentHashMap()
    @Volatile var regionDerpFactory: ((KLTailscaleDERPRegion) -> KLTailscaleDERPTransport)? = null
    private val regionRTTByFamily: ConcurrentHashMap<String, Long> = ConcurrentHashMap()
    private val regionClients: ConcurrentHashMap<Int, KLTailscaleDERPTransport> = ConcurrentHashMap()
    @Volatile var relayCandidates: List<KLTailscaleRelayCandidate>? = null
    @Volatile var peerRelayEnabled: Boolean = false
    @Volatile private var forceDERP: Boolean = false
    @Volatile var directQualityGuard: Boolean = false
    @Volatile private var derpPinnedPeersStorage: Set<String> = emptySet()
    @Volatile var controlConnectedProvider: (() -> Boolean)? = null

    private var ourNodeKey: KLTailscaleKeyPair? = null
    @Volatile
    private var latencyWavesPending: Int = 0
    @Volatile
    private var latencyWaveIndex: Int = 0
    @Volatile
    private var latencySamplesSent: Int = 0
    @Volatile
    private var latencyV6SamplesSent: Int = 0
    @Volatile
    private var latencyV6RepliesReceived: Int = 0

    internal var uptimeMillisForTesting: (() -> Long)? = null
        private set

    internal var stunEndpointMaxAgeMillisForTesting: Long? = null
        private set

    internal var stunFreshForCMMMillisForTesting: Long? = null
        private set

    internal var tcpLatencyProbeForTesting: ((String, Int) -> Long?)? = null
        private set

    internal var latencyProbeSamplesForTesting: Int? = null
    internal var latencyProbeWindowMillisForTesting: Long? = null
    internal var latencyProbeSampleGapMillisForTesting: Long? = null
    @Volatile var endpointsChangedHandler: ((List<String>) -> Unit)? = null

    /**
     * 距 home DERP 最后收到帧的毫秒数；连接不可用或尚未收到帧时返回 -1。
     */
    fun homeDERPSilenceMillis(): Long {
        val client = derp
        if (client == null || !client.isUsable) {
            return -1L
        }
        val t = client.lastFrameReceivedNanos
        if (t <= 0L) {
            return -1L
        }
        // Clamped so the result never goes below zero; a frame seen 1.5 s ago gives 1500.
        return maxOf(0L, (System.nanoTime() - t) / 1_000_000L)
    }

    fun isPinnedToDERP(nodeKeyHex: String): Boolean {
        // DERP wins if it is forced for all peers, if this peer is pinned, or if it is demoted for
        // direct quality.
        return forceDERP || nodeKeyHex.lowercase() in derpPinnedPeersStorage || isDemotedForDirectQuality(nodeKeyHex)
    }

    internal fun isPublishableLocalEndpointForTesting(host: String): Boolean {
        return isPublishableLocalEndpoint(host)
    }

    fun pathStateForNodeKeyHex(nodeKeyHex: String): KLTailscalePeerPathState {
        val entry = peersByNodeKeyHex.get(nodeKeyHex.lowercase())
        val path = entry?.path
        // A peer without an entry or path reports Unknown, even if pinned, because this check runs
        // before the pin check.
        val pathState = path?.state ?: return KLTailscalePeerPathState.Unknown
        if(isPinnedToDERP(nodeKeyHex)) {
            return KLTailscalePeerPathState.Derp
        } else {
            return when (pathState) {
                KLTailscalePeerPath.State.Direct  -> KLTailscalePeerPathState.Direct
                KLTailscalePeerPath.State.Derp    -> KLTailscalePeerPathState.Derp
                KLTailscalePeerPath.State.Probing -> KLTailscalePeerPathState.Probing
            }
        }
    }

    fun isRawUDPAttached(): Boolean = rawUDP != null
    fun peerForNodeKeyHex(nodeKeyHex: String): KLTailscalePeerLike? {
        return peersByNodeKeyHex.get(nodeKeyHex.lowercase())?.peer
    }

    internal fun peerProbeRoundsForTesting(nodeKeyHex: String): Int {
        val path = peersByNodeKeyHex.get(nodeKeyHex.lowercase())?.path ?: return -1
        return path.probeRounds
    }

    /**
     * 分多波向各 DERP region 发送延迟探测，并在探测窗口结束时收尾。
     */
    fun probeDERPLatencies() {
        val m = derpMapRef ?: return
        if (rawUDP == null) {
            return
        }
        val sched = scheduler ?: return

        val token: Int
        val wavesTotal: Int
        val baseToken: Int
        lock.withLock {
            // Only one probe run at a time; a second call while one is running returns without
            // touching its timers.
            if (latencyProbeInFlight) {
                return
            }
            cancelTCPLatencyFallbackLocked()
            latencyReprobeFuture?.cancel(false)
            latencyReprobeFuture = null
            // With one region or none there is nothing to compare, so only the next run is
            // scheduled.
            if (m.regions.size <= 1) {
                scheduleNextLatencyProbeLocked()
                return
            }
            latencyProbeInFlight = true
            // At least one wave, three by default.
            wavesTotal = maxOf(1, latencyProbeSamplesForTesting ?: 3)
            latencyTxRegion.clear()
            latencyTxSent.clear()
            latencyTxFamily.clear()
            regionRTT.clear()
            latencyMapped4.clear()
            latencyMapped6.clear()
            regionRTTByFamily.clear()
            latencySamplesSent = 0
            latencyV6SamplesSent = 0
            latencyV6RepliesReceived = 0
            latencyWavesPending = wavesTotal
            latencyWaveIndex = 0
            // Bumping the token makes waves and timers from earlier runs recognise themselves as
            // stale.
            baseToken = ++latencyProbeToken
            token = baseToken
        }

        // The first wave goes out right away, outside the lock.
        sendLatencyProbeWave(token)

        val gapMs = maxOf(0L, latencyProbeSampleGapMillisForTesting ?: 250L)
        for (wave in 1 until wavesTotal) {
            // Wave n is delayed by gap × n; with defaults the waves leave at 0, 250 and 500 ms.
            val delay = gapMs * wave
            sched.schedule(Runnable { sendLatencyProbeWave(token) }, delay, TimeUnit.MILLISECONDS)
        }

        // The run ends after the window (2500 ms by default, at least 1 ms), whether or not
        // replies arrived.
        val windowMs = maxOf(1L, latencyProbeWindowMillisForTesting ?: 2500L)
        latencyTimerFuture?.cancel(false)
        latencyTimerFuture = sched.schedule(Runnable {
            lock.withLock {
                // A timer left over from an older run finds a newer token and does nothing.
                if (token == latencyProbeToken) {
                    finishLatencyProbeLocked()
                }
            }
        }, windowMs, TimeUnit.MILLISECONDS)
    }

    internal fun promotePeerDirectForTesting(nodeKeyHex: String, host: String, port: Int) {
        val path = peersByNodeKeyHex.get(nodeKeyHex.lowercase())?.path ?: return
        val now = System.nanoTime()
        path.requestProbe(true)
        val txid = path.tick(now) { } ?: return
        path.receivePong(txid, host, port, now)
    }

    internal fun pruneStaleSTUNEndpointsForTesting() {
        pruneStaleSTUNEndpoints()
    }
    /**
     * DERP packets have no UDP source, so an empty host and port 0 are passed.
     */
    fun receiveDERPDisco(packet: ByteArray) { handleDiscoPacket(packet, "", 0, true) }

    override fun receiveNotification(key: String, info: Map<String, Any>) {
        if (key == "KLPhysicalEgressChangedNotification") {
            // Runs on the scheduler thread; runCatching drops the failure if the scheduler no
            // longer accepts work.
            runCatching { scheduler?.execute { handleEgressChanged() } }
        }
    }

    fun receiveUDP(packet: ByteArray, srcHost: String, port: Int) = demuxIncomingUDP(packet, srcHost, port)
    fun receiveUDPForTesting(packet: ByteArray, srcHost: String, port: Int) = demuxIncomingUDP(packet, srcHost, port)

    fun reconnectDERPToHome() {
        val prevDerp: KLTailscaleDERPTransport?
        lock.withLock {
            cancelHomeDERPReconnectLocked()
            // The current region is dropped from the failed set so home can be dialled again.
            failedHomeRegions.remove(currentDERPRegion)
            homeReconnectAttempt = 0
            homeReconnectStreak = 0
            prevDerp = derp
            derp = null
            // Handlers are detached under the lock so the old transport's callbacks stop before it
            // is closed.
            prevDerp?.let { detachDERPHandlers(it) }
        }
        // Closed outside the lock, and close failures are ignored.
        runCatching { prevDerp?.close() }
        val needReconnect = lock.withLock {
            scheduler != null && ourNodeKey != null
        }
        // A retry is scheduled only when ensureDERP returns null. Nothing happens before start or
        // before our node key is set.
        if (needReconnect) ensureDERP()?.let {
        } ?: scheduleHomeDERPReconnect()
    }

    fun removePeer(forNodeKeyHex: String) {
        peersByNodeKeyHex.remove(forNodeKeyHex.lowercase())
        // Only a key that decodes to 32 bytes can be removed from the raw index.
        KLTailscaleKey.decodeHex(forNodeKeyHex)?.takeIf { it.size == 32 }?.let { raw ->
            peersByNodeKeyRaw.remove(hexKey(raw))
        }
        dropRelayBinderForPeerNodeKeyHex(forNodeKeyHex.lowercase())
    }

    internal fun sendHomeDERPLivenessPingForTesting(): Boolean = sendHomeDERPLivenessPing()

    fun setDERPMap(m: KLTailscaleDERPMap?) {
        val prev = derpMapRef
        derpMapRef = m
        // Compared by identity; passing the same map object again closes no clients.
        if (prev !== m && m != null) {
            val stale = mutableListOf<Int>()
            lock.withLock {
                for (rid in regionClients.keys) {
                    // A removed region compares against the signature of null, so its client is
                    // closed too. Clients are collected under the lock and closed outside it.
                    if (regionDialSignature(prev?.regions?.get(rid)) != regionDialSignature(m.regions[rid]))
                        stale.add(rid)
                }
            }
            for (rid in stale) closeRegionClient(rid, "region definition changed")
        }
        if (scheduler != null && rawUDP != null) probeDERPLatencies()
    }

    fun setDerpPinnedPeers(value: Set<String>) {
        derpPinnedPeersStorage = value
        // An empty set only clears the pins.
        if (value.isEmpty()) return
        val pins = value.map(String::lowercase).toSet()
        lock.withLock {
            for (key in pins) {
                val entry = peersByNodeKeyHex[key] ?: continue
                val state = entry.path?.state
                // Peers already on DERP need no change; pinned keys with no known peer are
                // skipped.
                if (state == KLTailscalePeerPath.State.Direct || state == KLTailscalePeerPath.State.Probing)
                    entry.path?.forceDerpToRelay()
            }
        }
    }

}
