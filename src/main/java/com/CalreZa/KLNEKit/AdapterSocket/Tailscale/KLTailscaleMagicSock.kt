package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.noise.WireGuardConstants
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate
import java.net.Socket
import java.util.Collections
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class KLTailscaleMagicSock(
    private val localAddressProvider: () -> List<String>,
    private val derpFactory: () -> KLTailscaleDERPTransport?,
) : KLNotificationDelegate {

    companion object {
        private const val MAX_DISCOVERED_ENDPOINTS = 16

        private const val TICK_INTERVAL_MILLIS = 100L

        private const val STUN_REFRESH_SECONDS = 120L

        private const val STUN_MAX_FAST_RETRIES = 5

        private const val STUN_TIMEOUT_SECONDS = 5L

        private const val MAX_STUN_ENDPOINTS = 8
        /**
         * 310,000 ms is 310 s, which is longer than two 120 s STUN refresh intervals. An endpoint
         * therefore survives two missed refreshes.
         */
        private const val STUN_ENDPOINT_MAX_AGE_MILLIS = 310_000L
        private const val STUN_FRESH_FOR_CMM_MILLIS = 27_000L

        private const val HANDSHAKE_STALL_TIMEOUT_MS = 30_000L

        private fun peerIndexOf(index: Int): Int = WireGuardConstants.peerIndexMask.toInt() and index

        private const val DERP_FAKE_HOST = "127.3.3.40"

        private const val MAX_LOCAL_ENDPOINTS = 8

        /**
         * 5 × 60 × 1000 = 300,000 ms, which is five minutes.
         */
        private const val LATENCY_REPROBE_INTERVAL_MS = 5L * 60L * 1000L

        private const val OBSERVED_RELAY_ROUTE_MAX_AGE_MS = 5L * 60L * 1000L

        private const val OBSERVED_RELAY_REFRESH_MS = 30L * 1000L

        private const val REGION_CLIENT_SWEEP_INTERVAL_MS = 30_000L
        private const val REGION_CLIENT_IDLE_TIMEOUT_MS = 60_000L

        private const val DERP_LIVENESS_INTERVAL_MILLIS = 30_000L

        private const val DERP_RECONNECT_DELAY_MILLIS = 2_000L
        private const val HOME_DERP_FAILURE_STRIKES = 3

        private const val DERP_FIRST_RECONNECT_DELAY_MILLIS = 250L
        /**
         * Reconnect delays range from a first attempt after 250 ms up to a cap of 60,000 ms.
         */
        private const val DERP_MAX_RECONNECT_DELAY_MILLIS = 60_000L

        private const val DIRECT_QUALITY_WINDOW_MS = 10_000L

        private const val DIRECT_QUALITY_ROUNDS_THRESHOLD = 8L

        private const val DIRECT_QUALITY_COOLDOWN_BASE_MS = 2L * 60L * 1000L
        /**
         * The direct-quality cooldown ranges from 2 minutes (120,000 ms) up to 15 minutes (900,000
         * ms).
         */
        private const val DIRECT_QUALITY_COOLDOWN_MAX_MS = 15L * 60L * 1000L

        private const val RELAY_ALLOCATION_RETRY_MS = 30_000L
        private const val EXIT_RELAY_KEEPALIVE_SECONDS = 30.0
        private const val EXIT_RELAY_IDLE_TIMEOUT_MS = 10L * 60L * 1000L

        /**
         * Three samples spaced 250 ms apart are all sent within the first 500 ms of the 2,500 ms
         * collection window.
         */
        private const val LATENCY_PROBE_SAMPLES = 3
        private const val LATENCY_PROBE_SAMPLE_GAP_MS = 250L
        private const val LATENCY_PROBE_WINDOW_MS = 2_500L
    }

    private val lock = ReentrantLock()
    private var scheduler: ScheduledExecutorService? = null
    @Volatile private var exitNodePrewarmExecutor: ExecutorService? = null
    private val peersByNodeKeyHex = ConcurrentHashMap<String, PeerEntry>()
    private val peersByNodeKeyRaw = ConcurrentHashMap<String, PeerEntry>()

    @Volatile private var rawUDP: KLTailscaleRawUDPTransport? = null
    @Volatile private var rawUDPFactory: (() -> KLTailscaleRawUDPTransport?)? = null
    @Volatile private var derp: KLTailscaleDERPTransport? = null
    @Volatile private var regionDerpFactory: ((Int) -> KLTailscaleDERPTransport?)? = null
    @Volatile private var homeDERPFactory: (() -> KLTailscaleDERPTransport?)? = null
    @Volatile private var homeDERPUseTLS = false
    @Volatile private var embeddedDERPDialHost: String? = null
    @Volatile private var embeddedDERPDialPort = 0
    private val failedHomeRegions = LinkedHashSet<Int>()
    @Volatile private var configuredHomeDERPRegion = 0
    private var homeReconnectAttempt = 0
    private var homeReconnectStreak = 0
    @Volatile private var homeReconnectFuture: ScheduledFuture<*>? = null
    @Volatile private var homeRegionChangedHandler: ((Int) -> Unit)? = null
    @Volatile private var endpointsChangedHandler: ((List<String>) -> Unit)? = null
    @Volatile private var egressNotificationRegistered = false
    private var ourNodeKey: KLTailscaleKeyPair? = null
    private var ourDiscoKey: KLTailscaleKeyPair? = null

    @Volatile private var lastHomeDERPPongNanos = 0L
    @Volatile private var lastDERPHealth: String? = null
    @Volatile private var lastDERPPeerGoneNodeKeyHex: String? = null
    @Volatile private var lastDERPPeerGoneReason: Int? = null
    @Volatile private var homeDERPRTTMillis = -1.0
    @Volatile private var natClassV4: String? = null
    @Volatile private var natClassV6: String? = null
    @Volatile private var derpPingPayload: ByteArray? = null
    @Volatile private var derpPingSentNanos = 0L
    @Volatile private var netInfoMeasurements: Map<String, Any>? = null

    @Volatile private var relayCandidates = emptyList<KLTailscaleRelayCandidate>()
    private val relayBinders = HashMap<String, KLTailscaleRelayBinder>()
    private val relayPeerByVNI = HashMap<Int, String>()
    private val qualityDemotedUntil = HashMap<String, Long>()
    private val handshakeStalledSince = HashMap<String, Long>()
    private val observedRelayRegion = ConcurrentHashMap<String, Int>()
    private val observedRelaySeenUptime = ConcurrentHashMap<String, Long>()
    private val rejectedRelayRegion = ConcurrentHashMap<String, Int>()
    @Volatile private var peerRelayEnabled = false

    private val mutableEndpoints = CopyOnWriteArrayList<String>()
    private val stunEndpointOrder: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val stunEndpointSeenNanos = HashMap<String, Long>()

    @Volatile private var workingUDPFact: Boolean? = null
    @Volatile private var workingIPv6Fact: Boolean? = null
    @Volatile private var lastSTUNConfirmNanos = 0L

    @Volatile private var latencyProbeInFlight = false
    @Volatile private var latencyProbeToken = 0
    @Volatile private var latencySamplesSent = 0
    @Volatile private var latencyV6SamplesSent = 0
    @Volatile private var latencyV6RepliesReceived = 0
    @Volatile private var latencyWaveIndex = 0
    @Volatile private var latencyWavesPending = 0
    @Volatile private var latencyTimerFuture: ScheduledFuture<*>? = null
    @Volatile private var latencyReprobeFuture: ScheduledFuture<*>? = null
    @Volatile private var latencyResultHandler: ((Map<Int, Long>) -> Unit)? = null
    private val latencyTxRegion = ConcurrentHashMap<String, Int>()
    private val latencyTxSent = ConcurrentHashMap<String, Long>()
    private val latencyTxFamily = ConcurrentHashMap<String, Int>()
    private val regionRTT = ConcurrentHashMap<Int, Long>()
    @Volatile private var lastCycleRegionRTT: Map<Int, Long> = emptyMap()
    private val latencyMapped4 = ConcurrentHashMap<Int, String>()
    private val latencyMapped6 = ConcurrentHashMap<Int, String>()
    private val regionRTTByFamily = ConcurrentHashMap<String, Long>()
    @Volatile private var lastCycleRegionRTTByFamily: Map<String, Long> = emptyMap()
    private val tcpLatencyFallbackSockets = ConcurrentHashMap<Int, Socket>()
    @Volatile private var tcpLatencyFallbackExecutor: ExecutorService? = null
    @Volatile private var tcpLatencyFallbackFuture: ScheduledFuture<*>? = null

    private val regionClients = ConcurrentHashMap<Int, KLTailscaleDERPTransport>()
    private val regionClientLastUsed = ConcurrentHashMap<Int, Long>()
    @Volatile private var regionSweepFuture: ScheduledFuture<*>? = null

    @Volatile private var exitNodeKeyHexs: Set<String> = emptySet()
    @Volatile private var exitRegions: Set<Int> = emptySet()
    private val exitNodePrewarmInFlight: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    /** @suppress Test-only override of the latency sample count. */
    internal var latencyProbeSamplesForTesting: Int? = null

    /** @suppress Test-only override of the latency sample spacing. */
    internal var latencyProbeSampleGapMillisForTesting: Long? = null

    /** @suppress Test-only override of the latency collection window. */
    internal var latencyProbeWindowMillisForTesting: Long? = null

    /** @suppress Test-only override of the latency reprobe interval. */
    internal var latencyReprobeIntervalMillisForTesting: Long? = null

    /** @suppress Test-only TCP fallback probe replacement. */
    internal var tcpLatencyProbeForTesting: ((Int, () -> Boolean) -> Int)? = null

    /** @suppress Test-only monotonic clock. */
    internal var uptimeMillisForTesting: (() -> Long)? = null

    @Volatile private var stunTxID: ByteArray? = null

    @Volatile private var stunTxID6: ByteArray? = null

    @Volatile private var stunHost: String? = null

    @Volatile private var stunHost6: String? = null

    @Volatile private var stunPort = 0

    @Volatile private var derpMapRef: KLTailscaleDERPMap? = null

    @Volatile private var stunGeneration = 0
    @Volatile private var currentDERPRegion = 0
    @Volatile private var forceDERP = false

    @Volatile private var directQualityGuard = false
    @Volatile private var controlConnectedProvider: (() -> Boolean)? = null

    @Volatile private var stunRetryAttempt = 0
    @Volatile private var stunTimeoutFuture: ScheduledFuture<*>? = null
    @Volatile private var stunScheduleToken = 0
    internal var stunEndpointMaxAgeMillisForTesting: Long? = null
    internal var stunFreshForCMMMillisForTesting: Long? = null

    private var relayAllocator: KLTailscaleRelayAllocator? = null
    private val relayAllocationAttempt = HashMap<String, Long>()

    @Volatile private var derpPinnedPeersStorage: Set<String> = emptySet()

    /**
     * The handler receives a snapshot copy and is called only when the STUN endpoint list actually
     * changed.
     */
    fun addSTUNEndpoint(host: String, port: Int) {
        if (addSTUNEndpoint(formatEndpoint(host, port))) {
            endpointsChangedHandler?.invoke(mutableEndpoints.toList())
        }
    }

    fun receiveDERPPacket(cipher: ByteArray, sourceNodeKeyHex: String) {
        // Keys are lowercased with Locale.ROOT so the lookup does not depend on the device locale.
        // Packets from unknown peers are dropped silently.
        peersByNodeKeyHex[sourceNodeKeyHex.lowercase(Locale.ROOT)]?.peer?.receiveCipher(cipher)
    }

    fun sendCipher(cipher: ByteArray, peer: KLTailscalePeerLike, dstNodeKeyHex: String): Boolean {
        val memoryLimits = KLTailscaleMemoryLimits.current
        // The reservation is sized by the memory-limit accounting rather than by cipher.size, and
        // this same value is released in the finally block. Every return, including the early
        // false returns, therefore gives it back.
        val reservedBytes = memoryLimits.accountedQueuedBytesForLength(cipher.size)
        // When the queued-cipher budget is exhausted, the packet is dropped and false is returned
        // before any transport is tried.
        if (!memoryLimits.reserveMagicSockQueuedCipherBytes(reservedBytes)) {
            return false
        }

        try {
            val peerEntry = peersByNodeKeyHex[dstNodeKeyHex.lowercase(Locale.ROOT)]
            val path = peerEntry?.path
            val isPinnedToDERP = isPinnedToDERP(dstNodeKeyHex)
            // Peers pinned to DERP skip both the direct path and the peer-relay path and go
            // straight to the DERP send below.
            if (peerEntry != null && path != null && !isPinnedToDERP) {
                if (path.state == KLTailscalePeerPath.State.Direct) {
                    val directHost = path.directHost
                    val directPort = path.directPort
                    // A Direct state without a usable host and port does not return here; it falls
                    // through to relay and DERP like a non-direct path.
                    if (directHost != null && directPort > 0) {
                        rawUDP?.send(cipher, directHost, directPort)
                        // Handshakes are also sent over DERP.
                        if (isWireGuardHandshake(cipher)) {
                            val client = derpClientForPeerEntry(peerEntry)
                            val dstKey = KLTailscaleKey.decodeHex(dstNodeKeyHex)
                            if (client != null && dstKey != null) {
                                client.sendPacket(dstKey, cipher)
                            }
                        }
                        return true
                    }
                }
                // Only peers with known or discovered endpoints count DERP traffic on their path.
                // A peer with no endpoints could never go direct anyway.
                if (peerEntry.endpoints.isNotEmpty() || peerEntry.discoveredEndpoints.isNotEmpty()) path.noteDerpTraffic()
            }
            val dstKeyHex = dstNodeKeyHex.lowercase(Locale.ROOT)
            // Not direct: try a peer relay, then fall back to DERP.
            if (!isPinnedToDERP && sendCipherOverRelay(cipher, dstKeyHex)) {
                if (isWireGuardHandshake(cipher)) {
                    val client = derpClientForPeerEntry(peerEntry)
                    val dstKey = KLTailscaleKey.decodeHex(dstNodeKeyHex)
                    if (client != null && dstKey != null) {
                        client.sendPacket(dstKey, cipher)
                    }
                }
                return true
            }
            // A missing DERP client or an undecodable key returns false, but only after the direct
            // and relay attempts have been ruled out.
            val client = derpClientForPeerEntry(peerEntry) ?: return false
            val dstKey = KLTailscaleKey.decodeHex(dstNodeKeyHex) ?: return false
            client.sendPacket(dstKey, cipher)
            // Relay allocation is requested only after a packet went out over DERP. Pinned peers
            // and unknown peers never request one.
            if (!isPinnedToDERP && peerEntry != null) {
                requestRelayAllocationForPeer(peerEntry, dstKeyHex)
            }
        } finally {
            memoryLimits.releaseMagicSockQueuedCipherBytes(reservedBytes)
        }
        return true
    }

    /**
     * This overload records currentDERPRegion, not the previously configured region, as the home
     * region.
     */
    fun setHomeDERPFactory(homeDERPFactory: (() -> KLTailscaleDERPTransport?)?) {
        setHomeDERPFactory(currentDERPRegion, homeDERPFactory)
    }

    fun start(ourNodeKey: KLTailscaleKeyPair, ourDiscoKey: KLTailscaleKeyPair) {
        lock.withLock {
            this.ourNodeKey = ourNodeKey
            this.ourDiscoKey = ourDiscoKey
            // DERP health, ping and NAT state are cleared on every start, so values from an
            // earlier run are never reported.
            lastHomeDERPPongNanos = 0L
            lastDERPHealth = null
            lastDERPPeerGoneNodeKeyHex = null
            lastDERPPeerGoneReason = null
            homeDERPRTTMillis = -1.0
            natClassV4 = null
            natClassV6 = null
            derpPingPayload = null
            derpPingSentNanos = 0L
            if (scheduler == null) {
                // The scheduler is created once and reused by later start calls. Its thread is a
                // daemon, so it does not keep the process alive.
                val service = Executors.newSingleThreadScheduledExecutor { runnable ->
                    Thread(runnable, "KLTailscaleMagicSock-scheduler").apply { isDaemon = true }
                }
                val unit = TimeUnit.MILLISECONDS
                // The first tick runs 100 ms after start, then every 100 ms; liveness checks run
                // every 30 s. With scheduleAtFixedRate, an exception thrown from tick() or
                // checkDERPLiveness() stops all later runs of that task.
                service.scheduleAtFixedRate({ tick() }, TICK_INTERVAL_MILLIS, TICK_INTERVAL_MILLIS, unit)
                service.scheduleAtFixedRate({ checkDERPLiveness() }, DERP_LIVENESS_INTERVAL_MILLIS, DERP_LIVENESS_INTERVAL_MILLIS, unit)
                scheduler = service
            }
            // Recreate the prewarm executor if it is missing or was shut down.
            if (exitNodePrewarmExecutor == null || exitNodePrewarmExecutor?.isShutdown == true) {
                exitNodePrewarmExecutor = Executors.newSingleThreadExecutor { runnable ->
                    Thread(runnable, "KLTailscaleMagicSock-exit-prewarm").apply { isDaemon = true }
                }
            }
            // The generation and schedule token change on each start, and the STUN retry count
            // restarts at zero.
            stunGeneration++
            stunScheduleToken++
            stunRetryAttempt = 0
        }
        // These calls run outside the lock, after the keys and executors are in place.
        publishLocalEndpoints()
        startSTUNProbe()
        probeDERPLatencies()
        // A home DERP reconnect is scheduled only when a home region and factory are configured
        // and ensureDERP() returns null.
        if (configuredHomeDERPRegion > 0 && homeDERPFactory != null && ensureDERP() == null) {
            scheduleHomeDERPReconnect()
        }
    }

    fun setHomeDERPFactory(configuredHomeDERPRegion: Int, homeDERPFactory: (() -> KLTailscaleDERPTransport?)?) {
        this.configuredHomeDERPRegion = configuredHomeDERPRegion
        this.homeDERPFactory = homeDERPFactory
    }

    fun receiveDERPPacket(cipher: ByteArray, sourceNodeKeyRaw: ByteArray) {
        // Raw keys are looked up through their hex form in a separate map from the hex-keyed one.
        peersByNodeKeyRaw[hexKey(sourceNodeKeyRaw)]?.peer?.receiveCipher(cipher)
    }

    /**
     * Records a STUN-learned endpoint. Returns true when the endpoint list changed; an endpoint
     * with the same host replaces the older one and at most [MAX_STUN_ENDPOINTS] are kept.
     */
    private fun addSTUNEndpoint(endpoint: String): Boolean {
        if (endpoint.isEmpty()) {
            return false
        }
        lock.withLock {
            val nowNanos = System.nanoTime()
            if (mutableEndpoints.contains(endpoint)) {
                stunEndpointSeenNanos[endpoint] = nowNanos
                val index = stunEndpointOrder.indexOf(endpoint)
                // A re-seen endpoint moves to the end of stunEndpointOrder, so index 0 stays the
                // least recently seen and is evicted first. It is not moved when it is already
                // last.
                if (index >= 0 && index < stunEndpointOrder.size - 1) {
                    stunEndpointOrder.removeAt(index)
                    stunEndpointOrder.add(endpoint)
                }
                return false
            }
            val host = parseEndpoint(endpoint)?.first
            if (host != null) {
                // The loop iterates a copy because matching entries are removed from
                // stunEndpointOrder inside it. When the endpoint cannot be parsed, host is null
                // and no same-host entry is replaced.
                for (existing in stunEndpointOrder.toList()) {
                    if (parseEndpoint(existing)?.first == host) {
                        stunEndpointOrder.remove(existing)
                        mutableEndpoints.remove(existing)
                        stunEndpointSeenNanos.remove(existing)
                    }
                }
            }
            // New endpoints go to the front of mutableEndpoints, so the published list leads with
            // the latest STUN result. stunEndpointOrder keeps the opposite order for eviction.
            mutableEndpoints.add(0, endpoint)
            stunEndpointOrder.add(endpoint)
            stunEndpointSeenNanos[endpoint] = nowNanos
            // With MAX_STUN_ENDPOINTS = 8, adding a ninth distinct host evicts the entry at index
            // 0 from all three collections.
            while (stunEndpointOrder.size > MAX_STUN_ENDPOINTS) {
                val oldest = stunEndpointOrder.removeAt(0)
                mutableEndpoints.remove(oldest)
                stunEndpointSeenNanos.remove(oldest)
            }
        }
        return true
    }
}
