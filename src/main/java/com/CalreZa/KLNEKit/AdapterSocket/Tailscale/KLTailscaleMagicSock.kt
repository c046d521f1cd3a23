package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleNetmapKt.ipv4ToBytes
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.noise.WireGuardConstants
import com.CalreZa.KLNEKit.Manager.KLLogInfo
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLOfflineRefusedException
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationCenter
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.Collections
import java.util.HashMap
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.max

class KLTailscaleMagicSock(
    private val localAddressProvider: () -> List<String>,
    private val derpFactory: () -> KLTailscaleDERPTransport?,
) : KLNotificationDelegate {
    /**
     * Guards the plain HashMaps and multi-field updates; it is reentrant because locked paths call
     * methods that lock again, e.g. the latency timer holds it while finishLatencyProbe takes it,
     * and stop holds it while closeRegionClient takes it.
     */
    private val lock = ReentrantLock()

    /**
     * Single daemon thread created by start and shut down and nulled by stop; many paths treat a
     * null scheduler as "not running" and do nothing.
     */
    private var scheduler: ScheduledExecutorService? = null

    /**
     * Single-thread executor for exit-node prewarm work; start recreates it when absent or shut
     * down, stop shuts it down.
     */
    @Volatile private var exitNodePrewarmExecutor: ExecutorService? = null

    /**
     * Primary peer index keyed by lowercase node key hex, as written by addPeer; sendCipher, disco
     * matching and ticking all read it.
     */
    private val peersByNodeKeyHex = ConcurrentHashMap<String, PeerEntry>()

    /**
     * Second index to the same PeerEntry objects, keyed by hexKey of the decoded 32-byte key, so
     * DERP frames that carry a raw source key can be matched without re-encoding input hex.
     */
    private val peersByNodeKeyRaw = ConcurrentHashMap<String, PeerEntry>()

    /**
     * Current raw UDP socket; replaceRawUDPTransport is the only place that installs a new one,
     * and sends are skipped while it is null.
     */
    @Volatile private var rawUDP: KLTailscaleRawUDPTransport? = null

    /**
     * Kept so an egress change can build a fresh socket; cleared by setRawUDPTransport and stop,
     * which turns egress rebinding off.
     */
    @Volatile private var rawUDPFactory: (() -> KLTailscaleRawUDPTransport)? = null

    /**
     * Home DERP client; only ensureDERP installs one, and the disconnect, reconnect and stop paths
     * clear it.
     */
    @Volatile private var derp: KLTailscaleDERPTransport? = null

    /**
     * Builds clients for regions other than the home one; ensureDERP also uses it when the current
     * region has moved away from the configured home region.
     */
    @Volatile
    var regionDerpFactory: ((Int) -> KLTailscaleDERPTransport?)? = null

    /**
     * Used for the configured home region; when null, ensureDERP falls back to the constructor's
     * derpFactory.
     */
    @Volatile private var homeDERPFactory: (() -> KLTailscaleDERPTransport?)? = null

    /**
     * When false, derpClientForPeer opens per-region clients only if embeddedDERPDialHost is set,
     * and otherwise sends through the home client.
     */
    @Volatile
    var homeDERPUseTLS: Boolean = false

    @Volatile var embeddedDERPDialHost: String? = null

    /**
     * Only the host is checked in this class.
     */
    @Volatile var embeddedDERPDialPort: Int = 0

    /**
     * Regions that reached HOME_DERP_FAILURE_STRIKES consecutive failures;
     * selectFallbackHomeRegionLocked skips them, and a successful connect or a second fallback
     * pass clears them.
     */
    private val failedHomeRegions = LinkedHashSet<Int>()

    /**
     * Region the home factory belongs to; ensureDERP uses the home factory only while
     * currentDERPRegion equals it or is unset.
     */
    @Volatile private var configuredHomeDERPRegion = 0

    /**
     * Backoff step for the next scheduled home reconnect; reset to 0 by a successful connect,
     * reconnectDERPToHome and stop.
     */
    private var homeReconnectAttempt = 0

    /**
     * Consecutive home connection failures; noteHomeFailureLocked increments it and a successful
     * connect resets it.
     */
    private var homeReconnectStreak = 0

    /**
     * At most one pending reconnect; scheduleHomeDERPReconnect returns early while it is not done.
     */
    @Volatile private var homeReconnectFuture: ScheduledFuture<*>? = null

    /**
     * Called outside the lock with the new region after ensureDERP has moved to a fallback region
     * and connected there.
     */
    @Volatile var homeRegionChangedHandler: ((Int) -> Unit)? = null

    /**
     * Receives a snapshot of the full endpoint list, STUN-learned endpoints first and local ones
     * after.
     */
    @Volatile var endpointsChangedHandler: ((List<String>) -> Unit)? = null

    /**
     * Set once by registerForEgressChanges and cleared by stop, so register and unregister are
     * paired.
     */
    @Volatile private var egressNotificationRegistered = false

    /**
     * Set by start; heartbeats and probe pings carry its public part and do nothing while it is
     * null.
     */
    private var ourNodeKey: KLTailscaleKeyPair? = null

    /**
     * Private part opens inbound disco messages and seals outbound ones; when null, disco handling
     * returns early.
     */
    private var ourDiscoKey: KLTailscaleKeyPair? = null

    /**
     * Updated by any pong of at least 8 bytes from the home client, including pongs to liveness
     * pings whose payload is not recorded.
     */
    @Volatile private var lastHomeDERPPongNanos = 0L

    @Volatile private var lastDERPHealth: String? = null

    /**
     * Diagnostics only: the last peer-gone report seen on an owned DERP client.
     */
    @Volatile private var lastDERPPeerGoneNodeKeyHex: String? = null

    @Volatile private var lastDERPPeerGoneReason: Int? = null

    /**
     * -1 until the first pong that matches the ping sent with a STUN probe; later values are in
     * milliseconds.
     */
    @Volatile
    var homeDERPRTTMillis = -1.0
        private set

    /**
     * "EIM" or "symmetric" from classifyMappings; stays null until the latency probe has mappings
     * from at least two regions.
     */
    @Volatile
    var natClassV4: String? = null
        private set

    /**
     * Same values as v4, possibly prefixed "NAT66-" when the mapped address matches none of our
     * local endpoints.
     */
    @Volatile
    var natClassV6: String? = null
        private set

    /**
     * Payload of the one timed home ping (sent alongside each STUN probe); cleared when its pong
     * arrives so a duplicate pong is not timed twice.
     */
    @Volatile private var derpPingPayload: ByteArray? = null

    @Volatile private var derpPingSentNanos = 0L

    /** netcheck 派生的 NetInfo 测量值。 */
    @Volatile
    var netInfoMeasurements: Map<String, Any?>? = null
        private set

    /**
     * Latest list from setRelayCandidates; requestRelayAllocationForPeer does nothing while it is
     * empty.
     */
    @Volatile private var relayCandidates = emptyList<KLTailscaleRelayCandidate>()

    /**
     * One relay binder per peer, keyed by lowercase node key hex; read and written under the lock.
     */
    private val relayBinders = HashMap<String, KLTailscaleRelayBinder>()

    /**
     * Reverse index from VNI to peer key so an inbound Geneve datagram can find its binder.
     */
    private val relayPeerByVNI = HashMap<Int, String>()

    /**
     * Per-peer deadline, in nowUptimeMillis units, before which isPinnedToDERP reports the peer as
     * pinned because of a bad direct path.
     */
    private val qualityDemotedUntil = HashMap<String, Long>()

    /**
     * When a peer's stalled handshake was first seen; the value 0 marks a stall that was already
     * logged.
     */
    private val handshakeStalledSince = HashMap<String, Long>()

    /**
     * Region on which the peer's DERP frames last arrived; used when its home region is unknown or
     * rejected it.
     */
    private val observedRelayRegion = ConcurrentHashMap<String, Int>()

    /**
     * Timestamp for observedRelayRegion; entries older than 300 s are dropped on read.
     */
    private val observedRelaySeenUptime = ConcurrentHashMap<String, Long>()

    /**
     * Region whose server reported the peer "not present" (peer-gone reason 1);
     * derpClientForPeerEntry avoids it for that peer.
     */
    private val rejectedRelayRegion = ConcurrentHashMap<String, Int>()

    /**
     * Gates both relay allocation and relay sends; when false, traffic only goes direct or through
     * DERP.
     */
    @Volatile var peerRelayEnabled: Boolean = false

    /**
     * Copy-on-write so readers can snapshot it without the lock; STUN endpoints are inserted at
     * index 0 and local ones appended.
     */
    private val mutableEndpoints = CopyOnWriteArrayList<String>()

    /**
     * STUN-learned endpoints only, oldest first; membership is how the code tells STUN endpoints
     * from local ones.
     */
    private val stunEndpointOrder: MutableList<String> = Collections.synchronizedList(ArrayList())

    /**
     * Last confirmation time per STUN endpoint, read by pruneStaleSTUNEndpoints.
     */
    private val stunEndpointSeenNanos = HashMap<String, Long>()

    /**
     * Null until known; set true by any latency reply and false when a whole probe got none.
     */
    @Volatile private var workingUDPFact: Boolean? = null

    @Volatile private var workingIPv6Fact: Boolean? = null

    /**
     * 0 means never confirmed, which makes refreshSTUNForCallMeMaybeIfNeeded probe at once.
     */
    @Volatile private var lastSTUNConfirmNanos = 0L

    /**
     * True from probeDERPLatencies until finishLatencyProbe, so only one latency probe runs at a
     * time.
     */
    @Volatile private var latencyProbeInFlight = false

    /**
     * Incremented by each probe and by stop; scheduled waves, timers, reprobes and TCP fallback
     * results are ignored unless they carry the current value.
     */
    @Volatile private var latencyProbeToken = 0

    @Volatile private var latencySamplesSent = 0

    @Volatile private var latencyV6SamplesSent = 0

    @Volatile private var latencyV6RepliesReceived = 0

    @Volatile private var latencyWaveIndex = 0

    /**
     * Waves not yet sent; a reply finishes the probe early only once this reaches 0 and every
     * sample is answered.
     */
    @Volatile private var latencyWavesPending = 0

    @Volatile private var latencyTimerFuture: ScheduledFuture<*>? = null

    @Volatile private var latencyReprobeFuture: ScheduledFuture<*>? = null

    /**
     * Receives region ID to best RTT in milliseconds, from either the STUN probe or the TCP
     * fallback.
     */
    @Volatile var latencyResultHandler: ((Map<Int, Long>) -> Unit)? = null

    /**
     * These three maps are keyed by txIDHex of each latency sample; an entry is removed when its
     * reply arrives and all are cleared when the probe finishes.
     */
    private val latencyTxRegion = ConcurrentHashMap<String, Int>()

    private val latencyTxSent = ConcurrentHashMap<String, Long>()

    private val latencyTxFamily = ConcurrentHashMap<String, Int>()

    /**
     * Best (lowest) RTT per region in the current probe.
     */
    private val regionRTT = ConcurrentHashMap<Int, Long>()

    /**
     * Last non-empty result; selectFallbackHomeRegionLocked orders fallback regions by it.
     */
    @Volatile private var lastCycleRegionRTT: Map<Int, Long> = emptyMap()

    /**
     * Mapped endpoint seen by each region's STUN server, compared across regions to classify the
     * NAT.
     */
    internal val latencyMapped4 = ConcurrentHashMap<Int, String>()

    internal val latencyMapped6 = ConcurrentHashMap<Int, String>()

    /**
     * Keys look like "5-v4" or "5-v6"; reported in seconds through netInfoMeasurements.
     */
    private val regionRTTByFamily = ConcurrentHashMap<String, Long>()

    @Volatile private var lastCycleRegionRTTByFamily: Map<String, Long> = emptyMap()

    /**
     * Sockets still connecting, tracked so a cancel can close them and end a blocking connect
     * early.
     */
    private val tcpLatencyFallbackSockets = ConcurrentHashMap<Int, Socket>()

    @Volatile private var tcpLatencyFallbackExecutor: ExecutorService? = null

    @Volatile private var tcpLatencyFallbackFuture: ScheduledFuture<*>? = null

    /**
     * Pool of per-region DERP clients, capped at 4 or 8 entries and swept when idle.
     */
    private val regionClients = ConcurrentHashMap<Int, KLTailscaleDERPTransport>()

    /**
     * Wall-clock milliseconds of the last send or receive per region; the basis for LRU eviction
     * and the idle sweep.
     */
    private val regionClientLastUsed = ConcurrentHashMap<Int, Long>()

    @Volatile private var regionSweepFuture: ScheduledFuture<*>? = null

    /**
     * Lowercase exit-node keys from setExitNodeKeyHexs.
     */
    @Volatile private var exitNodeKeyHexs: Set<String> = emptySet()

    /**
     * Home regions of exit nodes; their pooled clients get a 30 s keepalive and a 10 minute idle
     * limit.
     */
    @Volatile private var exitRegions: Set<Int> = emptySet()

    /**
     * Keys with prewarm work queued or running, so repeated calls do not queue the same key twice.
     */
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
    internal var tcpLatencyProbeForTesting: ((String, Int, Int) -> Long?)? = null

    /** @suppress Test-only monotonic clock. */
    internal var uptimeMillisForTesting: (() -> Long)? = null

    /**
     * Transaction ID (request bytes 8 to 20) of the pending IPv4 home STUN probe; null when none
     * is pending.
     */
    @Volatile private var stunTxID: ByteArray? = null

    /**
     * Transaction ID of the pending IPv6 home STUN probe, if one was sent.
     */
    @Volatile private var stunTxID6: ByteArray? = null

    @Volatile private var stunHost: String? = null

    @Volatile internal var stunHost6: String? = null

    @Volatile internal var stunPort = 0

    @Volatile private var derpMapRef: KLTailscaleDERPMap? = null

    /**
     * Bumped by start, stop and egress rebind; scheduled probes and timeouts run only if the
     * generation they captured still matches.
     */
    @Volatile private var stunGeneration = 0

    /**
     * Home DERP region; ensureDERP may move it to a fallback region after repeated failures.
     */
    @Volatile var currentDERPRegion = 0

    /**
     * Pins every peer to DERP, which skips direct and relay paths.
     */
    @Volatile var forceDERP: Boolean = false

    /**
     * When true, a direct path whose retransmit rounds keep rising is demoted to DERP for a while.
     */
    @Volatile var directQualityGuard: Boolean = false

    @Volatile var controlConnectedProvider: (() -> Boolean)? = null

    /**
     * Fast-retry step after STUN timeouts, from 0 to 5.
     */
    @Volatile private var stunRetryAttempt = 0

    @Volatile private var stunTimeoutFuture: ScheduledFuture<*>? = null

    /**
     * Incremented whenever a STUN probe is scheduled or sent, so only the newest scheduled probe
     * or timeout acts.
     */
    @Volatile private var stunScheduleToken = 0

    internal var stunEndpointMaxAgeMillisForTesting: Long? = null

    internal var stunFreshForCMMMillisForTesting: Long? = null

    /**
     * Created lazily by applyRelayCandidates once disco keys exist.
     */
    private var relayAllocator: KLTailscaleRelayAllocator? = null

    /**
     * Last relay allocation request time per peer, used to space requests at least 30 s apart.
     */
    private val relayAllocationAttempt = HashMap<String, Long>()

    /**
     * Lowercase node keys that must always use DERP; replaced as a whole by setDerpPinnedPeers.
     */
    @Volatile private var derpPinnedPeersStorage: Set<String> = emptySet()

    /**
     * A copy, so callers can iterate it while the list changes.
     */
    val endpoints: List<String> get() = mutableEndpoints.toList()

    /** 入站包计数（诊断用）。 */
    @Volatile
    var receivedPacketFrameCount: Long = 0
        private set

    /** 转发的原始包计数（诊断用）。 */
    @Volatile
    var sentPacketFrameCount: Long = 0
        private set

    /**
     * The public form notifies endpointsChangedHandler only when the private form reports a
     * change.
     */
    fun addSTUNEndpoint(host: String, port: Int) {
        if (addSTUNEndpoint(formatEndpoint(host, port))) {
            endpointsChangedHandler?.invoke(mutableEndpoints.toList())
        }
    }

    /**
     * Frames from an unknown node key are dropped; the key is lowercased to match the index.
     */
    fun receiveDERPPacket(cipher: ByteArray, sourceNodeKeyHex: String) {
        peersByNodeKeyHex[sourceNodeKeyHex.lowercase(Locale.ROOT)]?.peer?.receiveCipher(cipher)
    }

    /**
     * Chooses direct UDP, then a bound peer relay, then DERP. Handshake packets sent directly or
     * by relay are also copied to DERP so a handshake still completes if that path is silently
     * broken. Memory is reserved only for the length of this call. The result is false when the
     * reservation fails, no DERP client can be had, or the key hex does not decode; the direct
     * branch returns true even when no raw socket exists.
     */
    fun sendCipher(cipher: ByteArray, peer: KLTailscalePeerLike, dstNodeKeyHex: String): Boolean {
        val memoryLimits = KLTailscaleMemoryLimits.current
        val reservedBytes = memoryLimits.accountedQueuedBytesForLength(cipher.size)
        // Fails without sending anything, so the caller sees false under memory pressure.
        if (!memoryLimits.reserveMagicSockQueuedCipherBytes(reservedBytes)) {
            return false
        }

        try {
            val peerEntry = peersByNodeKeyHex[dstNodeKeyHex.lowercase(Locale.ROOT)]
            val path = peerEntry?.path
            val isPinnedToDERP = isPinnedToDERP(dstNodeKeyHex)
            // A pinned peer skips both direct and relay and goes straight to DERP below.
            if (peerEntry != null && path != null && !isPinnedToDERP) {
                if (path.state == KLTailscalePeerPath.State.Direct) {
                    val directHost = path.directHost
                    val directPort = path.directPort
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
                // DERP traffic is noted on the path only for peers that have endpoint candidates,
                // which are the ones a direct path could ever reach.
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
            // Final fallback; peerEntry may be null, in which case derpClientForPeerEntry uses the
            // home client.
            val client = derpClientForPeerEntry(peerEntry) ?: return false
            val dstKey = KLTailscaleKey.decodeHex(dstNodeKeyHex) ?: return false
            client.sendPacket(dstKey, cipher)
            // Each DERP-carried send asks for a peer relay, throttled inside
            // requestRelayAllocationForPeer to once per 30 s per peer.
            if (!isPinnedToDERP && peerEntry != null) {
                requestRelayAllocationForPeer(peerEntry, dstKeyHex)
            }
        } finally {
            // Released on every exit path, including early returns and exceptions.
            memoryLimits.releaseMagicSockQueuedCipherBytes(reservedBytes)
        }
        return true
    }

    /**
     * Treats the current region as the configured home region for this factory.
     */
    fun setHomeDERPFactory(homeDERPFactory: (() -> KLTailscaleDERPTransport?)?) {
        setHomeDERPFactory(currentDERPRegion, homeDERPFactory)
    }

    /**
     * Resets diagnostics, then creates the scheduler only once, so calling start again does not
     * add duplicate periodic tasks. Outside the lock it publishes local endpoints, starts STUN and
     * latency probing, and tries the home DERP connection; if that connect fails a backoff
     * reconnect is scheduled.
     */
    fun start(ourNodeKey: KLTailscaleKeyPair, ourDiscoKey: KLTailscaleKeyPair) {
        lock.withLock {
            this.ourNodeKey = ourNodeKey
            this.ourDiscoKey = ourDiscoKey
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
                val service = Executors.newSingleThreadScheduledExecutor { runnable ->
                    Thread(runnable, "KLTailscaleMagicSock-scheduler").apply { isDaemon = true }
                }
                val unit = TimeUnit.MILLISECONDS
                // Peer ticking runs every 100 ms and the home DERP liveness ping every 30 s, both
                // on the single scheduler thread.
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
            // Invalidates STUN probes and timeouts scheduled before this start.
            stunGeneration++
            stunScheduleToken++
            stunRetryAttempt = 0
        }
        publishLocalEndpoints()
        startSTUNProbe()
        probeDERPLatencies()
        // A missing home factory or unset home region skips the connection here; ensureDERP still
        // tries later when a send needs DERP.
        if (configuredHomeDERPRegion > 0 && homeDERPFactory != null && ensureDERP() == null) {
            scheduleHomeDERPReconnect()
        }
    }

    fun setHomeDERPFactory(configuredHomeDERPRegion: Int, homeDERPFactory: (() -> KLTailscaleDERPTransport?)?) {
        this.configuredHomeDERPRegion = configuredHomeDERPRegion
        this.homeDERPFactory = homeDERPFactory
    }

    /**
     * The raw key is hex-encoded to look up the raw index.
     */
    fun receiveDERPPacket(cipher: ByteArray, sourceNodeKeyRaw: ByteArray) {
        peersByNodeKeyRaw[hexKey(sourceNodeKeyRaw)]?.peer?.receiveCipher(cipher)
    }

    /**
     * Records a STUN-learned endpoint. Returns true when the endpoint list changed; an endpoint
     * with the same host replaces the older one and at most [MAX_STUN_ENDPOINTS] are kept.
     */
    private fun addSTUNEndpoint(endpoint: String): Boolean {
        // An empty endpoint is never recorded.
        if (endpoint.isEmpty()) {
            return false
        }
        lock.withLock {
            val nowNanos = System.nanoTime()
            // A known endpoint is re-stamped and moved to the newest end of the order so it is
            // evicted last, and the list is reported as unchanged.
            if (mutableEndpoints.contains(endpoint)) {
                stunEndpointSeenNanos[endpoint] = nowNanos
                val index = stunEndpointOrder.indexOf(endpoint)
                if (index >= 0 && index < stunEndpointOrder.size - 1) {
                    stunEndpointOrder.removeAt(index)
                    stunEndpointOrder.add(endpoint)
                }
                return false
            }
            // A new port on a known host replaces the old mapping: if host:1000 is stored and
            // host:2000 arrives, host:1000 is removed from all three structures first.
            val host = parseEndpoint(endpoint)?.first
            if (host != null) {
                for (existing in stunEndpointOrder.toList()) {
                    if (parseEndpoint(existing)?.first == host) {
                        stunEndpointOrder.remove(existing)
                        mutableEndpoints.remove(existing)
                        stunEndpointSeenNanos.remove(existing)
                    }
                }
            }
            // New STUN endpoints go to the front of the published list, ahead of local ones.
            mutableEndpoints.add(0, endpoint)
            stunEndpointOrder.add(endpoint)
            stunEndpointSeenNanos[endpoint] = nowNanos
            // With the cap of 8, a ninth distinct host removes the entry at index 0 of the order,
            // which is the least recently confirmed.
            while (stunEndpointOrder.size > MAX_STUN_ENDPOINTS) {
                val oldest = stunEndpointOrder.removeAt(0)
                mutableEndpoints.remove(oldest)
                stunEndpointSeenNanos.remove(oldest)
            }
        }
        return true
    }

    /**
     * Finds the node key by identity with a linear scan under the lock; returns false when the
     * peer is not registered.
     */
    fun sendCipher(cipher: ByteArray, peer: KLTailscalePeerLike): Boolean {
        val hex = lock.withLock {
            peersByNodeKeyHex.entries.firstOrNull { it.value.peer === peer }?.key
        } ?: return false
        return sendCipher(cipher, peer, hex)
    }

    // Keeps at most 16 discovered endpoints, dropping the oldest in iteration order.
    private fun addDiscoveredEndpoint(list: MutableSet<String>, ip: String): Boolean {
        // Synchronizing on the set itself shares the monitor that Collections.synchronizedSet
        // uses, so this add-and-trim is atomic against the set's own methods.
        synchronized(list) {
            val added = list.add(ip)
            // With PeerEntry's insertion-ordered set, the 17th distinct endpoint removes the first
            // one inserted.
            while (list.size > 16) {
                val iterator = list.iterator()
                if (!iterator.hasNext()) {
                    break
                }
                iterator.next()
                iterator.remove()
            }
            return added
        }
    }

    /**
     * An empty list only clears the allocator's candidates. Otherwise the allocator is built once
     * from our disco keys, and its delegate sends allocation requests over DERP to the relay
     * node's home region. On allocation the delegate starts binding and tells the peer through a
     * sealed CallMeMaybeVia. Without disco keys (before start) the call does nothing.
     */
    private fun applyRelayCandidates(candidates: List<KLTailscaleRelayCandidate>) {
        if (candidates.isEmpty()) {
            relayAllocator?.candidates = emptyList()
            return
        }
        val discoHex = ourDiscoKey?.publicHex ?: return
        val discoPrivate = ourDiscoKey?.privateRaw ?: return
        val allocator = relayAllocator ?: KLTailscaleRelayAllocator(discoHex, discoPrivate).also {
            it.delegate = object : KLTailscaleRelayAllocatorDelegate {
                override fun sendDiscoPayload(
                    allocator: KLTailscaleRelayAllocator,
                    payload: ByteArray,
                    candidate: KLTailscaleRelayCandidate
                ): Boolean {
                    // The relay candidate must itself be a known peer, since the request travels
                    // over DERP to that node.
                    val peer = peersByNodeKeyHex[candidate.nodeKeyHex] ?: return false
                    val derpClient = derpClientForPeer(peer.homeDERP) ?: return false
                    val nodeKey = KLTailscaleKey.decodeHex(candidate.nodeKeyHex) ?: return false
                    derpClient.sendPacket(nodeKey, payload)
                    return true
                }

                override fun didAllocateEndpoint(
                    allocator: KLTailscaleRelayAllocator,
                    endpoint: KLTailscaleDiscoUDPRelayEndpoint,
                    peerNodeKeyHex: String
                ) {
                    // Our side starts binding first; the CallMeMaybeVia then invites the peer to
                    // bind to the same endpoint.
                    startRelayBindForPeerNodeKeyHex(peerNodeKeyHex, endpoint)
                    val peer = peersByNodeKeyHex[peerNodeKeyHex] ?: return
                    val peerDisco = KLTailscaleKey.decodeHex(peer.discoKeyHex) ?: return
                    val ourDiscoPrivate = ourDiscoKey?.privateRaw ?: return
                    val sealed = KLTailscaleDisco.encode(
                        KLTailscaleDiscoCallMeMaybeVia(endpoint),
                        ourDiscoPrivate,
                        peerDisco
                    )
                    val derpClient = derpClientForPeer(peer.homeDERP) ?: return
                    val nodeKey = KLTailscaleKey.decodeHex(peerNodeKeyHex) ?: return
                    derpClient.sendPacket(nodeKey, sealed)
                }
            }
            relayAllocator = it
        }
        allocator.candidates = candidates
    }

    /**
     * A null regionID marks the home client. Every handler checks ownership again, so callbacks
     * from a client that was replaced or closed have no effect.
     */
    private fun attachDERPHandlers(derpClient: KLTailscaleDERPTransport, regionID: Int?) {
        derpClient.setPacketHandler(handler = { source, packet ->
            receiveDERPFrom(
                derpClient,
                regionID,
                source,
                packet
            )
        })
        derpClient.setDisconnectHandler(handler = { handleDERPDisconnect(derpClient, regionID) })
        derpClient.setPeerGoneHandler(
            handler = { nodeKey, reason ->
                handleDERPPeerGone(
                    derpClient,
                    regionID,
                    nodeKey,
                    reason
                )
            }
        )
        derpClient.setPongHandler(handler = { handleDERPPong(derpClient, regionID, it) })
        derpClient.setHealthHandler(handler = { handleDERPHealth(derpClient, regionID, it) })
    }

    /**
     * Uses the node key pair as the disco key pair as well.
     */
    fun start(ourNodeKey: KLTailscaleKeyPair) {
        start(ourNodeKey, ourNodeKey)
    }

    /**
     * Caller holds the lock; cancel(false) leaves a reconnect that is already running to finish.
     */
    private fun cancelHomeDERPReconnectLocked() {
        homeReconnectFuture?.apply { runCatching { cancel(false) } }
        homeReconnectFuture = null
    }

    private fun cancelRegionSweep() {
        lock.withLock {
            regionSweepFuture?.apply { runCatching { cancel(false) } }
            regionSweepFuture = null
        }
    }

    /**
     * Not locked; callers reach it from the scheduler thread, the receive path and stop.
     */
    private fun cancelSTUNTimeout() {
        stunTimeoutFuture?.apply { runCatching { cancel(false) } }
        stunTimeoutFuture = null
    }

    /**
     * Also shuts the executor down and closes in-flight sockets, so connects blocked in
     * measureTCPConnectRTT end early.
     */
    private fun cancelTCPLatencyFallbackLocked() {
        tcpLatencyFallbackFuture?.apply { runCatching { cancel(false) } }
        tcpLatencyFallbackFuture = null
        tcpLatencyFallbackExecutor?.shutdownNow()
        tcpLatencyFallbackExecutor = null
        for (socket in tcpLatencyFallbackSockets.values.toList()) {
            runCatching { socket.close() }
        }
        tcpLatencyFallbackSockets.clear()
    }

    /**
     * Needs replies from at least two regions: the same mapped endpoint everywhere gives "EIM",
     * any difference gives "symmetric".
     */
    private fun classifyMappings(mapped: Map<Int, String>): String? {
        if (mapped.size < 2) {
            return null
        }
        return if (mapped.values.toSet().size == 1) "EIM" else "symmetric"
    }

    /**
     * Classifies v4 and v6 from the latency probe's mapped endpoints. The v6 class gets a "NAT66-"
     * prefix when the first mapped v6 host equals none of our local (non-STUN) endpoint hosts.
     * Only non-null classes overwrite the stored ones, so a probe with too few replies keeps the
     * previous class.
     */
    private fun classifyNATFromLatencyProbe() {
        val class4 = classifyMappings(latencyMapped4)
        val class6 = classifyMappings(latencyMapped6)
        var nat6 = class6
        if (nat6 != null) {
            val firstMappedV6 = latencyMapped6.values.firstOrNull()?.let {
                parseEndpoint(it)?.first
            }
            if (firstMappedV6 != null) {
                val replicatedIPs = mutableEndpoints
                    .filter { !stunEndpointOrder.contains(it) }
                    .mapNotNull { parseEndpoint(it)?.first }
                // A mapped v6 address that matches no local address means it is translated.
                if (!replicatedIPs.any {
                        normalizeIPAddress(it) == normalizeIPAddress(firstMappedV6)
                    }) {
                    nat6 = "NAT66-$nat6"
                }
            }
        }
        // Computed before the overwrite so a log line is written only when the class actually
        // changed.
        val changed = class4 != natClassV4 || nat6 != natClassV6
        if (class4 != null) {
            natClassV4 = class4
        }
        if (nat6 != null) {
            natClassV6 = nat6
        }
        refreshNetInfoMeasurements()
        if (changed && (class4 != null || nat6 != null)) {
            val manager = KLLogManager
            val level = KLLogLevel.Info
            if (level.priority <= manager.fileLogLevel.priority &&
                manager.logSection != KLLogSection.None.mask
            ) {
                manager.logFromCaller({ "NAT classified from latency probe: v4=$class4 v6=$nat6" }, level)
            }
        }
    }

    /**
     * The client is removed and detached under the lock but closed outside it; the reason text is
     * not used here.
     */
    private fun closeRegionClient(regionID: Int, reason: String) {
        val client = lock.withLock {
            val value = regionClients.remove(regionID)
            regionClientLastUsed.remove(regionID)
            value?.apply { detachDERPHandlers(this) }
            if (regionClients.isEmpty()) {
                cancelRegionSweep()
            }
            value
        }
        client?.runCatching { close() }
    }

    /**
     * Returns an empty array when the packet is shorter than limit, e.g. a 16-byte packet with
     * limit 20, so a transaction-ID comparison then fails.
     */
    private fun copyOfRangeSafe(array: ByteArray, i: Int, limit: Int): ByteArray {
        return if (array.size >= limit) array.copyOfRange(i, limit) else ByteArray(0)
    }

    /**
     * Creator failures are logged and become null, which replaceRawUDPTransport treats as no
     * transport.
     */
    private fun createRawUDPTransport(creator: () -> KLTailscaleRawUDPTransport): KLTailscaleRawUDPTransport? {
        return creator.runCatching { invoke() }.onFailure { error ->
            val manager = KLLogManager
            val level = KLLogLevel.Warning
            if (level.priority <= manager.fileLogLevel.priority &&
                manager.logSection != KLLogSection.None.mask
            ) {
                manager.logFromCaller({ "raw UDP transport unavailable: $error" }, level)
            }
        }.getOrNull()
    }

    /**
     * Routes raw UDP by its leading bytes: a STUN Binding Success Response (type 0x0101, at least
     * the 20-byte STUN header), WireGuard messages (first byte 1 to 4), disco (first byte 0x54),
     * or Geneve (first byte 0 and more than 8 bytes). Anything else is dropped.
     */
    private fun demuxIncomingUDP(data: ByteArray, fromIP: String, fromPort: Int) {
        if (data.isEmpty() || fromIP.isEmpty()) {
            return
        }
        if (data.size >= 20 && (((data[0].toInt() and 0xFF) shl 8) or (data[1].toInt() and 0xFF)) == 0x0101) {
            handleSTUNResponse(data)
            return
        }
        val b0 = data[0].toInt() and 0xFF
        if (b0 in 0x01..0x04) {
            handleDirectWireGuard(data, fromIP, fromPort)
        } else if (b0 == 0x54) {
            handleDiscoPacket(data, fromIP, fromPort, false)
        } else if (b0 == 0x00 && data.size > 8) {
            handleGeneveDatagram(data, fromIP, fromPort)
        }
    }

    /**
     * Picks the DERP region for a peer. Example: home region 3, but region 3 reported the peer
     * "not present" and its frames arrived on region 7 within five minutes, so region 7 is used. A
     * null entry gives region 0, which means the home client.
     */
    private fun derpClientForPeerEntry(entry: PeerEntry?): KLTailscaleDERPTransport? {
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
                val observed = freshObservedRelayRegionForPeer(source)
                if (observed > 0 && observed != region) {
                    region = observed
                }
            }
        }
        return derpClientForPeer(region)
    }

    /**
     * Reuses a usable pooled client; otherwise drops a stale one, evicts least-recently-used
     * clients while the pool is full, and dials a new one outside the lock. Any failure to get a
     * working regional client falls back to the home client through ensureDERP.
     */
    private fun derpClientForPeer(region: Int): KLTailscaleDERPTransport? {
        if (region <= 0 || region == currentDERPRegion)
            return ensureDERP()
        if (!homeDERPUseTLS) {
            val host = embeddedDERPDialHost
            if (host.isNullOrEmpty()) return ensureDERP()
        }
        val factory = regionDerpFactory ?: return ensureDERP()
        lock.withLock {
            regionClients.get(region)?.let {
                if (it.isUsable()) {
                    regionClientLastUsed.put(region, System.currentTimeMillis())
                    return it
                }
            }
        }
        lock.withLock {
            val stale = regionClients.get(region)
            if (stale != null && !stale.isUsable()) {
                regionClients.remove(region)
                regionClientLastUsed.remove(region)
                detachDERPHandlers(stale)
                runCatching { stale.close() }
            }
        }
        // The pool holds 4 clients under constrained memory and 8 otherwise.
        val maxPool = if (KLTailscaleMemoryLimits.current.isConstrained) 4 else 8
        // Evict least recently used region clients while the pool is full.
        while (true) {
            // Re-reads the pool on each pass because closeRegionClient takes the lock separately
            // and another thread may change the pool in between.
            val evictRegion: Int = lock.withLock {
                if (regionClients.size >= maxPool) regionClientLastUsed.entries
                    .minByOrNull { it.value }?.key else null
            } ?: break
            closeRegionClient(evictRegion, "pool full")
        }
        // A factory that throws or returns null sends the traffic through the home client instead.
        val client = try {
            factory(region)
        } catch (e: Exception) {
            null
        } ?: return ensureDERP()
        attachDERPHandlers(client, region)
        try {
            client.connect()
        } catch (e: Exception) {
            detachDERPHandlers(client)
            runCatching { client.close() }
            return ensureDERP()
        }
        // Another thread may have connected a client for this region meanwhile; a usable existing
        // one wins and the new one is closed.
        return lock.withLock {
            if (!client.isUsable()) {
                detachDERPHandlers(client)
                runCatching { client.close() }
                return@withLock ensureDERP()
            }
            regionClients.get(region)?.let {
                if (it !== client) {
                    detachDERPHandlers(client)
                    runCatching { client.close() }
                    if (it.isUsable()) {
                        regionClientLastUsed.put(region, System.currentTimeMillis())
                        return@withLock it
                    }
                }
            }
            // Exit-node regions get a 30 s keepalive so their connection stays open; other regions
            // get none.
            client.setPersistentKeepAliveInterval(if (exitRegions.contains(region)) 30.0 else 0.0)
            regionClients.put(region, client)
            regionClientLastUsed.put(region, System.currentTimeMillis())
            startRegionSweepIfNeeded()
            return@withLock client
        }
    }

    /**
     * Clears every callback so a client being closed or replaced cannot feed frames or disconnects
     * back into this object.
     */
    private fun detachDERPHandlers(client: KLTailscaleDERPTransport) {
        client.setPacketHandler(null)
        client.setDisconnectHandler(null)
        client.setPeerGoneHandler(null)
        client.setPongHandler(null)
        client.setHealthHandler(null)
    }

    /**
     * Forgets the allocation throttle and the allocator's state for the peer, then removes its
     * binder and VNI mapping.
     */
    private fun dropRelayBinderForPeerNodeKeyHex(nodeKeyHex: String) {
        if (nodeKeyHex.length == 0) return
        relayAllocationAttempt.remove(nodeKeyHex)
        relayAllocator?.forgetPeerNodeKeyHex(nodeKeyHex)
        lock.withLock {
            val binder = relayBinders.remove(nodeKeyHex) ?: return
            relayPeerByVNI.remove(binder.endpoint.vni)
        }
    }

    /**
     * Returns the home DERP client, connecting one if needed. After repeated failures the current
     * region is swapped for a fallback region first. The connect runs while the lock is held, so
     * concurrent callers wait and then get the same client. Success cancels any pending reconnect
     * and resets the failure counters and the failed-region set.
     */
    private fun ensureDERP(): KLTailscaleDERPTransport? {
        // Fast path without the lock when the current client is usable.
        derp?.let { if (it.isUsable()) return it }
        var notifyRegion = 0
        val result = lock.withLock {
            derp?.let {
                if (it.isUsable()) return@withLock it
                derp = null
                detachDERPHandlers(it)
                runCatching { it.close() }
            }
            // The region moves only when it has been marked failed; the handler is notified later,
            // outside the lock, and only if the connect succeeds.
            val current = currentDERPRegion
            if (current > 0 && failedHomeRegions.contains(current)) {
                selectFallbackHomeRegionLocked()?.let {
                    currentDERPRegion = it
                    if (it != current) notifyRegion = it
                }
            }
            val region = currentDERPRegion
            val factory: (() -> KLTailscaleDERPTransport?)? =
                if (region > 0 && region != configuredHomeDERPRegion) {
                    regionDerpFactory?.let { fn ->
                        { fn(region) ?: throw IllegalStateException("DERP region $region unavailable") }
                    }
                } else {
                    homeDERPFactory ?: derpFactory
                }
            // No factory at all still counts as a failure, which can mark the region failed and
            // trigger a fallback later.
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
                // A disconnect callback during connect may already have cleared derp; the failure
                // is counted only while this client is still installed.
                if (derp === created) {
                    derp = null
                    noteHomeFailureLocked()
                }
                detachDERPHandlers(created)
                runCatching { created.close() }
                return@withLock null
            }
            if (!created.isUsable() || derp !== created) {
                if (derp === created) {
                    derp = null
                    noteHomeFailureLocked()
                }
                detachDERPHandlers(created)
                runCatching { created.close() }
                return@withLock null
            }
            created.notePreferred()
            cancelHomeDERPReconnectLocked()
            homeReconnectAttempt = 0
            homeReconnectStreak = 0
            failedHomeRegions.clear()
            created
        }
        // The handler runs outside the lock and only when a client was actually obtained on the
        // new region.
        if (result != null && notifyRegion > 0) {
            homeRegionChangedHandler?.invoke(notifyRegion)
        }
        return result
    }

    /**
     * Runs a quality window on a direct path: each window compares the peer's retransmit rounds
     * against the baseline from the previous window. A window with 8 or more new rounds adds a
     * strike, and a quieter one clears the strikes. With directQualityGuard on, a strike demotes
     * the peer to DERP. Any state other than Direct resets the window.
     */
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
        // now is in nowUptimeMillis units as passed by tickAll, so 10000 is a ten-second window.
        if (now - path.qualityWindowStartNanos >= 10000L) {
            // A counter that went backwards counts as zero new rounds rather than a negative
            // number.
            val windowRounds = if (retransmitRounds >= path.qualityBaselineRounds)
                retransmitRounds - path.qualityBaselineRounds else 0L
            path.qualityWindowStartNanos = now
            path.qualityBaselineRounds = retransmitRounds
            if (windowRounds < 8L) {
                path.qualityStrikes = 0
                return
            }
            path.qualityStrikes = path.qualityStrikes + 1
            if (directQualityGuard) {
                // Demotion time doubles with each strike, capped.
                val demoteFor = minOf((1L shl minOf(path.qualityStrikes - 1, 4)) * 120000L, 900000L)
                // Worked values: strike 1 gives 120000 ms, strike 2 gives 240000, strike 3 gives
                // 480000, and strike 4 or more gives 960000 capped to 900000.
                lock.withLock { qualityDemotedUntil.put(nodeKeyHex, demoteFor + now) }
                path.forceDerpToRelay(now)
                // Restarting the window means the next tick sets a fresh baseline instead of
                // counting rounds from the demoted period.
                path.qualityWindowStartNanos = 0L
                return
            }
        }
    }

    /**
     * Runs once per probe, guarded by latencyProbeInFlight. It clears the sample maps so late
     * replies are no longer matched as latency samples, keeps the last non-empty results,
     * classifies the NAT, records the UDP and IPv6 facts, and schedules the next reprobe. Outside
     * the lock it reports results, or starts the TCP fallback when samples went out but none came
     * back.
     */
    private fun finishLatencyProbe() {
        var samplesSent = 0
        val measured: Map<Int, Long> = lock.withLock {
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
            if (!snapshot.isEmpty()) {
                lastCycleRegionRTT = snapshot
            }
            samplesSent = latencySamplesSent
            // Samples sent but no region answered means UDP is marked as not working; a probe that
            // sent nothing changes neither fact.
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

    /**
     * Shuts down an executor that is no longer current directly; for the current one it runs the
     * full cancel, which also closes its sockets.
     */
    private fun discardTCPLatencyFallback(executor: ExecutorService) {
        lock.withLock {
            if (tcpLatencyFallbackExecutor !== executor) {
                executor.shutdownNow()
                return@withLock
            }
            cancelTCPLatencyFallbackLocked()
        }
    }

    /**
     * Acts only for the executor that is still current: it tears it down and closes its sockets,
     * then publishes results only if no newer probe or stop came in and something connected. The
     * results replace lastCycleRegionRTT but not regionRTT.
     */
    private fun finishTCPLatencyFallback(
        measured: Map<Int, Long>,
        token: Int,
        executor: ExecutorService
    ) {
        val stable = lock.withLock {
            if (tcpLatencyFallbackExecutor !== executor) return

            tcpLatencyFallbackFuture?.cancel(false)
            tcpLatencyFallbackFuture = null
            tcpLatencyFallbackExecutor = null
            executor.shutdownNow()
            for (socket in tcpLatencyFallbackSockets.values.toList()) {
                runCatching { socket.close() }
            }
            tcpLatencyFallbackSockets.clear()
            if (token != latencyProbeToken) return
            if (scheduler == null || measured.isEmpty()) return

            val stable = measured.toMap()
            lastCycleRegionRTT = stable
            stable
        }
        latencyResultHandler?.invoke(stable)
    }

    /**
     * A host "::1" with port 41641 becomes "[::1]:41641"; an IPv4 host is joined with a plain
     * colon.
     */
    private fun formatEndpoint(host: String, port: Int): String {
        // IPv6 literals need brackets before the port.
        if (host.contains(":")) {
            return "[$host]:$port"
        }
        return "$host:$port"
    }

    /**
     * Ten zero bytes followed by two 0xFF bytes mark an IPv4-mapped address, whose last four bytes
     * are printed dotted; other 4- or 16-byte inputs use InetAddress, and any other length gives
     * null.
     */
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
            InetAddress.getByAddress(bytes).hostAddress
        } catch (e: Exception) {
            null
        }
    }

    // Relay region observations older than five minutes are dropped.
    private fun freshObservedRelayRegionForPeer(peerNodeKeyHex: String): Int {
        // A stale entry is deleted on read, so a later lookup returns 0 without checking the
        // timestamp again.
        val staleRegion = observedRelayRegion[peerNodeKeyHex] ?: return 0
        val observedUptime = observedRelaySeenUptime[peerNodeKeyHex] ?: 0L
        if (nowUptimeMillis() - observedUptime > 300000L) {
            observedRelayRegion.remove(peerNodeKeyHex)
            observedRelaySeenUptime.remove(peerNodeKeyHex)
            return 0
        }
        return staleRegion
    }

    // A null region means the home DERP client; otherwise a per-region client.
    private fun handleDERPDisconnect(transport: KLTailscaleDERPTransport, region: Int?) {
        // For the home client the failure flag and smear window are read before locking. Only the
        // client still installed as derp is cleared, and a reconnect is scheduled only while the
        // scheduler exists. A disconnect that does not count as a failure reconnects after a short
        // random delay of at least 250 ms instead of stepping the backoff.
        if (region == null) {
            val countsAsFailure = transport.disconnectCountsAsFailure
            val reconnectSmearMillis = transport.reconnectSmearMillis
            val shouldReconnect = lock.withLock {
                if (derp !== transport) {
                    return
                }
                derp = null
                detachDERPHandlers(transport)
                if (countsAsFailure) {
                    noteHomeFailureLocked()
                }
                scheduler != null
            }
            runCatching { transport.close() }
            if (shouldReconnect) {
                scheduleHomeDERPReconnect(reconnectSmearMillis, !countsAsFailure)
            }
            return
        }
        // The two-argument remove succeeds only if the pool still maps this region to this exact
        // client, so a late disconnect from a replaced client leaves the new one alone.
        lock.withLock {
            if (!regionClients.remove(region, transport)) {
                return
            }
            regionClientLastUsed.remove(region)
            detachDERPHandlers(transport)
            if (regionClients.isEmpty()) {
                cancelRegionSweep()
            }
        }
        runCatching { transport.close() }
    }

    private fun handleDERPHealth(transport: KLTailscaleDERPTransport, region: Int?, health: String) {
        // Reports from a client that is no longer owned are ignored; an empty health string clears
        // the stored value without logging.
        if (ownsDERPClient(transport, region)) {
            lastDERPHealth = health
            if (health.isNotEmpty()) {
                val logRegion = region ?: currentDERPRegion
                val manager = KLLogManager
                val level = KLLogLevel.Warning
                if (level.priority <= manager.fileLogLevel.priority
                    && manager.logSection != KLLogSection.None.mask
                ) {
                    manager.logFromCaller({ "[TailscaleMagicSock] DERP region $logRegion health: $health" }, level)
                }
            }
        }
    }

    private fun handleDERPPeerGone(transport: KLTailscaleDERPTransport, region: Int?, peerKey: ByteArray, reason: Int) {
        // Keys that are not 32 bytes are ignored.
        if (peerKey.size == 32 && ownsDERPClient(transport, region)) {
            val nodeKeyHex = hexKey(peerKey)
            lastDERPPeerGoneNodeKeyHex = nodeKeyHex
            lastDERPPeerGoneReason = reason
            val logRegion = region ?: currentDERPRegion
            // Reason 1 records this region as rejected for the peer, which derpClientForPeerEntry
            // then avoids.
            if (reason == 1) {
                rejectedRelayRegion[nodeKeyHex] = logRegion
            }
            val reasonText = if (reason == 1) "not present (wrong region or stale netmap)" else "gone"
            val manager = KLLogManager
            val level = KLLogLevel.Warning
            if (level.priority <= manager.fileLogLevel.priority
                && manager.logSection != KLLogSection.None.mask
            ) {
                manager.logFromCaller(
                    { "[TailscaleMagicSock] DERP region $logRegion reports peer=${nodeKeyHex.take(12)} $reasonText" },
                    level
                )
            }
        }
    }

    private fun handleDERPPong(transport: KLTailscaleDERPTransport, region: Int?, payload: ByteArray) {
        // Only the home client's pongs count, and payloads shorter than 8 bytes are ignored.
        if (region != null || derp !== transport || payload.size < 8) {
            return
        }
        lastHomeDERPPongNanos = System.nanoTime()
        val expectedPayload = derpPingPayload
        // A pong to a liveness ping updates the last-pong time above but not the RTT, since only
        // the STUN-time ping payload is stored.
        if (expectedPayload == null || !expectedPayload.contentEquals(payload)) {
            return
        }
        val elapsedNanos = System.nanoTime() - derpPingSentNanos
        // Elapsed nanoseconds become fractional milliseconds, e.g. 120_500_000 ns gives 120.5; a
        // negative elapsed time counts as 0.
        val rttMillis = (if (elapsedNanos < 0L) 0L else elapsedNanos) / 1e6
        val previousRTTMillis = homeDERPRTTMillis
        derpPingPayload = null
        homeDERPRTTMillis = rttMillis
        val manager = KLLogManager
        // Logged at Info only for a sharp rise: previous 200 ms and new 600 ms qualifies, previous
        // 400 ms and new 600 ms does not.
        if (previousRTTMillis > 0.0 && rttMillis > 500.0 && rttMillis > 2.0 * previousRTTMillis) {
            val level = KLLogLevel.Info
            if (level.priority <= manager.fileLogLevel.priority
                && manager.logSection != KLLogSection.None.mask
            ) {
                manager.logFromCaller(
                    { "[TailscaleMagicSock] Home DERP RTT rose to $rttMillis ms (was $previousRTTMillis ms)" },
                    level
                )
            }
        } else {
            val level = KLLogLevel.Verbose
            if (level.priority <= manager.fileLogLevel.priority
                && manager.logSection != KLLogSection.None.mask
            ) {
                manager.logFromCaller({ "[TailscaleMagicSock] Home DERP RTT $rttMillis ms" }, level)
            }
        }
    }

    // Matches an inbound WireGuard packet to a peer: first by its direct path,
    // then by known endpoints, last by the receiver index in the packet.
    private fun handleDirectWireGuard(packet: ByteArray, host: String, port: Int) {
        // The first pass matches on the exact direct host and port.
        val now = System.nanoTime()
        val endpoint = formatEndpoint(host, port)
        for (entry in peersByNodeKeyHex.values) {
            val path = entry.path
            if (path.state == KLTailscalePeerPath.State.Direct && path.directHost == host
                && path.directPort == port
            ) {
                path.noteDirectInbound(now)
                entry.peer.receiveCipher(packet)
                return
            }
        }
        // The second pass matches on the formatted "host:port" among advertised or discovered
        // endpoints, so endpoint text must be formatted the same way as formatEndpoint does it.
        for (entry in peersByNodeKeyHex.values) {
            if (!entry.endpoints.contains(endpoint) && !entry.discoveredEndpoints.contains(endpoint)) {
                continue
            }
            entry.path.noteDirectInbound(now)
            entry.peer.receiveCipher(packet)
            return
        }
        // The last pass works only for message types 2 to 4 and compares the peer part of the
        // receiver index; an index whose peer part is 0 is dropped.
        val receiverIndex = wireGuardReceiverIndex(packet) ?: return
        val peerIndex = peerIndexOf(receiverIndex)
        if (peerIndex == 0) {
            return
        }
        for (entry in peersByNodeKeyHex.values) {
            if (peerIndexOf(entry.peer.peerIndex) == peerIndex) {
                entry.peer.receiveCipher(packet)
                return
            }
        }
    }

    /**
     * Opens the disco box with our private disco key and finds the sending peer by its disco
     * public key; unknown senders are dropped. isRelay marks messages that came through DERP or a
     * peer relay, which have no usable source address. Pings are answered, pongs can promote the
     * path, CallMeMaybe feeds endpoint candidates to probing, and relay messages go to the
     * allocator or start a bind.
     */
    private fun handleDiscoPacket(packet: ByteArray, sourceAddress: String, sourcePort: Int, isRelay: Boolean) {
        val key = ourDiscoKey?.privateRaw ?: return
        val decoded = KLTailscaleDisco.decode(packet, key, null, null) ?: return
        val senderDiscoKeyHex = hexKey(decoded.senderDiscoPub)
        val peer = peersByNodeKeyHex.values.firstOrNull {
            it.discoKeyHex.isNotEmpty() && it.discoKeyHex == senderDiscoKeyHex
        } ?: return

        val path = peer.path
        val normalizedSource = if (isRelay) "" else normalizeIPAddress(sourceAddress)
        if (!isRelay && path.isDirectEndpoint(normalizedSource, sourcePort)) {
            // Disco traffic from the direct endpoint also counts as inbound
            // activity on the path.
            path.noteDirectInbound()
        }
        // Any disco packet over raw UDP from this peer resets the path's probe rounds.
        if (!isRelay) path.resetProbeRounds()

        when (val msg = decoded.message) {
            is KLTailscaleDiscoPing -> handlePing(peer, path, msg, sourceAddress, sourcePort, isRelay)
            is KLTailscaleDiscoPong -> {
                // A pong matching an outstanding probe from this address makes the path direct,
                // and the forced handshake then brings the session up on that path.
                if (!isRelay && path.receivePong(msg.txID, normalizedSource, sourcePort)) {
                    peer.peer.forceHandshake()
                }
            }
            is KLTailscaleDiscoCallMeMaybe -> {
                val manager = KLLogManager
                val level = KLLogLevel.Verbose
                if (level.priority <= manager.fileLogLevel.priority
                    && manager.logSection != KLLogSection.None.mask
                ) {
                    manager.logFromCaller(
                        { "[TailscaleMagicSock] CallMeMaybe from peer=${peer.nodeKeyHex.take(12)} with ${msg.endpoints.size} endpoints" },
                        level
                    )
                }
                var learnedNewEndpoint = false
                for (addr in msg.endpoints) {
                    val host = formatIPv6OrV4(addr.ip) ?: continue
                    if (!isUsableEndpoint(host)) continue
                    val formattedHostPort = formatEndpoint(host, addr.port)
                    val inserted = addDiscoveredEndpoint(peer.discoveredEndpoints, formattedHostPort)
                    // Stays true once any endpoint in the message was new; the flag lets the path
                    // choose a faster probe.
                    if (inserted || learnedNewEndpoint) {
                        learnedNewEndpoint = true
                    }
                }
                // A path already direct only stores the candidates; otherwise
                // the candidates get probed.
                if (path.state != KLTailscalePeerPath.State.Direct) {
                    path.requestProbe(path.shouldFastRespondToCallMeMaybe(learnedNewEndpoint))
                    startProbing(peer, path)
                }
            }
            is KLTailscaleDiscoAllocateUDPRelayEndpointResponse -> {
                // Allocation responses are accepted only when they arrive relayed, never over raw
                // UDP.
                if (isRelay) relayAllocator?.handleAllocateResponse(msg)
            }
            is KLTailscaleDiscoCallMeMaybeVia -> {
                if (isRelay) {
                    // The peer offers a relay server endpoint; bind to it.
                    startRelayBindForPeerNodeKeyHex(peer.nodeKeyHex, msg.endpoint)
                }
            }
            else -> Unit
        }
    }

    /**
     * Finds the peer by the Geneve VNI, then its binder. The binder consumes its own
     * bind-handshake datagrams first. Anything else is the payload after the fixed 8-byte header,
     * dispatched by the header's protocol field.
     */
    private fun handleGeneveDatagram(packet: ByteArray, host: String, port: Int) {
        val header = KLTailscaleGeneveHeader.parseHeader(packet) ?: return
        val peerNodeKeyHex = lock.withLock { relayPeerByVNI[header.vni] } ?: return
        val binder = lock.withLock { relayBinders[peerNodeKeyHex] } ?: return
        if (binder.handleInboundDatagram(packet, host, port)) {
            return
        }
        val payload = packet.copyOfRange(8, packet.size)
        if (payload.isEmpty()) {
            return
        }
        // The Geneve protocol field tells a disco payload from a WireGuard one.
        when (header.protocol) {
            // A disco payload is handled as relayed, so no source address is recorded for it.
            31249 -> handleDiscoPacket(payload, "", 0, true)
            31250 -> {
                val entry = peersByNodeKeyHex[peerNodeKeyHex] ?: return
                entry.path.noteRelayInbound()
                entry.peer.receiveCipher(payload)
            }
        }
    }

    /**
     * Answers a disco ping with a pong that echoes the transaction ID and the source we saw. A
     * direct ping also adds its source to the peer's discovered endpoints, and the first such
     * endpoint starts probing from our side.
     */
    private fun handlePing(peer: PeerEntry, path: KLTailscalePeerPath, ping: KLTailscaleDiscoPing, sourceAddress: String, sourcePort: Int, isRelay: Boolean) {
        val now = System.nanoTime()

        val srcHost: String
        val validSrcAddr: Int

        if (isRelay) {
            // Relayed pings are answered with the DERP magic address and the
            // current DERP region in place of a port.
            srcHost = "127.3.3.40"
            // Reused as the pong's port field, so the peer receives the region number there.
            validSrcAddr = currentDERPRegion
        } else {
            srcHost = normalizeIPAddress(sourceAddress)
            validSrcAddr = sourcePort
            val endpoint = formatEndpoint(srcHost, validSrcAddr)
            val wasEmpty = peer.discoveredEndpoints.isEmpty()
            if (isUsableEndpoint(srcHost)) {
                val inserted = addDiscoveredEndpoint(peer.discoveredEndpoints, endpoint)
                // A ping from a new endpoint, while none was known yet, starts
                // probing from our side too.
                if (inserted && wasEmpty && path.state != KLTailscalePeerPath.State.Direct) {
                    path.requestProbe(true)
                    startProbing(peer, path)
                }
            }
        }

        // The pong always carries a 16-byte address; IPv4 sources are sent in IPv4-mapped form.
        val fallbackIp = toV6Mapped(srcHost)

        val pong = KLTailscaleDiscoPong(ping.txID, fallbackIp, validSrcAddr)

        val peerKeyBytes = KLTailscaleKey.decodeHex(peer.discoKeyHex) ?: return
        val ourPrivate = ourDiscoKey?.privateRaw ?: return

        val packet = KLTailscaleDisco.encode(pong, ourPrivate, peerKeyBytes)

        // The reply takes the same kind of path the ping came in on: DERP to the peer's home
        // region, or raw UDP back to the exact source address and port.
        if (isRelay) {
            val nodeBytes = KLTailscaleKey.decodeHex(peer.nodeKeyHex) ?: return
            val client = derpClientForPeer(peer.homeDERP) ?: return
            client.sendPacket(nodeBytes, packet)
        } else {
            rawUDP?.send(packet, sourceAddress, sourcePort)
        }
    }

    /**
     * Handles three kinds of reply in order: a latency sample (its ID is in latencyTxRegion), the
     * IPv6 home probe, and the IPv4 home probe. Replies that match none of these are dropped.
     */
    private fun handleSTUNResponse(packet: ByteArray) {
        val respTxId = txIDHex(packet)
        val probeRegion = latencyTxRegion[respTxId]
        if (probeRegion != null) {
            val txIDSlice = copyOfRangeSafe(packet, 8, 20)
            val response = KLTailscaleSTUNClient.parseResponse(packet, txIDSlice)

            if (response == null) {
                return
            }

            val sendTimestamp = latencyTxSent.remove(respTxId)
            val txFamily = latencyTxFamily.remove(respTxId)
            latencyTxRegion.remove(respTxId)
            if (sendTimestamp != null) {
                // Integer milliseconds, e.g. 35_800_000 ns gives 35; the lowest value per region
                // and per family is kept across waves.
                val rtt = (System.nanoTime() - sendTimestamp) / 1_000_000
                val existing = regionRTT[probeRegion]
                if (existing == null || rtt < existing) {
                    regionRTT[probeRegion] = rtt
                }
                // A reply with no recorded family is counted as IPv4.
                val familyKey = "$probeRegion-v${txFamily ?: 4}"
                val famExisting = regionRTTByFamily[familyKey]
                if (famExisting == null || rtt < famExisting) {
                    regionRTTByFamily[familyKey] = rtt
                }
            }
            workingUDPFact = true
            if (txFamily == 6) {
                workingIPv6Fact = true
                latencyV6RepliesReceived++
            }
            val endpoint = formatEndpoint(response.address, response.port)

            if (txFamily == null || txFamily != 6) {
                latencyMapped4[probeRegion] = endpoint
            } else {
                latencyMapped6[probeRegion] = endpoint
            }

            // Finishes early once every sample has been answered and no waves are left; otherwise
            // the window timer finishes the probe.
            if (latencyTxRegion.isEmpty() && latencyWavesPending == 0) {
                finishLatencyProbe()
            }
            return
        }

        val txId6 = stunTxID6
        if (txId6 != null && txId6.contentEquals(copyOfRangeSafe(packet, 8, 20))) {
            handleSTUNResponseV6(packet); return
        }

        val txId = stunTxID ?: return
        val response = KLTailscaleSTUNClient.parseResponse(packet, txId)
        // Checks that stunTxID is still the same transaction, so a reply is not applied to a newer
        // probe started in the meantime.
        if (response != null && txId.contentEquals(stunTxID ?: ByteArray(0))) {
            cancelSTUNTimeout()
            stunTxID = null
            stunRetryAttempt = 0
            lastSTUNConfirmNanos = System.nanoTime()

            val endpoint = formatEndpoint(response.address, response.port)

            val inserted = addSTUNEndpoint(endpoint)

            if (inserted) {
                endpointsChangedHandler?.invoke(mutableEndpoints.toList())
            }

            // The next refresh is in 120 s within the same generation, so a later start, stop or
            // rebind cancels it.
            scheduleSTUNProbeAfter(120, stunGeneration)
        }
    }

    /**
     * Does nothing without a factory, before start, or after stop. It builds a new socket, which
     * drops the old endpoints and republishes local ones, then cancels pending STUN work, resets
     * direct paths and probes STUN again on the new socket.
     */
    private fun rebindRawUDPForEgressChange() {
        val factory =
            rawUDPFactory ?: return
        if (scheduler == null || ourNodeKey == null) return
        val level = KLLogLevel.Warning
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({ "Physical egress changed; rebinding raw UDP transport" }, level)
        }
        val replacement = createRawUDPTransport(factory)
        replaceRawUDPTransport(replacement)
        lock.withLock {
            stunGeneration += 1
            stunScheduleToken += 1
            stunRetryAttempt = 0
            stunTxID = null
            stunTxID6 = null
            cancelSTUNTimeout()
            // Peers on DERP keep their path; only direct paths are reset.
            peersByNodeKeyHex.values.forEach { peer ->
                if (peer.path.state != KLTailscalePeerPath.State.Derp) {
                    peer.path.resetForEgressChange()
                }
            }
        }
        // Probe STUN again on the new socket.
        startSTUNProbe()
    }

    /** Handles a frame from a DERP client; frames from a client that is no longer current are dropped. */
    private fun receiveDERPFrom(
        transport: KLTailscaleDERPTransport,
        regionID: Int?,
        sourceNodeKeyRaw: ByteArray,
        packet: ByteArray,
    ) {
        // Drops frames from a client that is no longer the owner of its slot, then notes the
        // region the peer was seen on. Path evidence is given to the client that would carry
        // traffic to the peer, not to the one that received the frame. Disco packets go to the
        // disco handler and everything else to the peer's cipher input.
        if (packet.isEmpty()) return
        val peer = peersByNodeKeyRaw[hexKey(sourceNodeKeyRaw)]
        val peerTransport = lock.withLock {
            if (regionID == null) {
                if (derp !== transport) return
            } else {
                if (regionClients[regionID] !== transport) return
                regionClientLastUsed[regionID] = System.currentTimeMillis()
            }
            if (peer != null) {
                if (peer.homeDERP > 0 && peer.homeDERP != currentDERPRegion) {
                    regionClients[peer.homeDERP]
                } else {
                    derp
                }
            } else {
                null
            }
        }
        if (peer != null) {
            noteObservedRelayRegion(regionID ?: currentDERPRegion, peer.nodeKeyHex)
        }
        peerTransport?.noteSendPathEvidence()
        if (KLTailscaleDisco.isDiscoPacket(packet)) {
            receiveDERPDisco(packet)
            return
        }
        receiveDERPPacket(packet, sourceNodeKeyRaw)
    }

    /**
     * Builds the NetInfo map from the latest facts; it stays null while nothing is known.
     * DERPLatency is in seconds, e.g. 42 ms becomes 0.042.
     */
    private fun refreshNetInfoMeasurements() {
        val measurements = mutableMapOf<String, Any>()
        val mapping = natClassV4
        if (!mapping.isNullOrEmpty()) measurements["MappingVariesByDestIP"] = mapping != "EIM"
        lastCycleRegionRTTByFamily
            .takeUnless { it.isEmpty() }
            ?.let { rtts -> measurements["DERPLatency"] = rtts.mapValues { (_, rtt) -> rtt / 1000.0 } }
        workingUDPFact?.let { measurements["WorkingUDP"] = it }
        workingIPv6Fact?.let { measurements["WorkingIPv6"] = it }
        netInfoMeasurements = measurements.takeUnless { it.isEmpty() }
    }

    /** Starts a STUN probe when the last confirmation is older than the CallMeMaybe freshness window; never waits for it. */
    private fun refreshSTUNForCallMeMaybeIfNeeded(nowNanos: Long) {
        // Does nothing when no STUN host is set or a probe is already pending. With the 27 s
        // default, a confirmation 30 s old triggers a probe and one 20 s old does not.
        if (stunHost.isNullOrEmpty() || stunTxID != null) return
        val freshMs = stunFreshForCMMMillisForTesting ?: 27_000L
        if (lastSTUNConfirmNanos == 0L ||
            nowNanos - lastSTUNConfirmNanos > max(freshMs, 1L) * 1_000_000L) {
            startSTUNProbe()
        }
    }

    /** Identifies the preferred node a region would be dialed at; empty when there is none. */
    private fun regionDialSignature(region: KLTailscaleDERPRegion?): String {
        // Two definitions with the same preferred node produce the same signature, so setDERPMap
        // keeps pooled clients whose dial target did not change.
        val node = region?.preferredDERPNode() ?: return ""
        return "${node.hostName}|${node.derpPort}|${node.ipv4.orEmpty()}|${node.ipv6.orEmpty()}|${if (node.insecureForTests) 1 else 0}"
    }

    /**
     * The flag is flipped under the lock so concurrent callers register only once.
     */
    private fun registerForEgressChanges() {
        val shouldRegister = lock.withLock {
            if (egressNotificationRegistered) false else {
                egressNotificationRegistered = true
                true
            }
        }
        if (shouldRegister) KLNotificationCenter.register("KLPhysicalEgressChangedNotification", this)
    }

    /** Closes the current raw UDP transport and starts the replacement; returns whether it started. */
    private fun replaceRawUDPTransport(replacement: KLTailscaleRawUDPTransport?): Boolean {
        // Installs a new raw socket: closes the old one and drops all STUN endpoints, since those
        // mappings belong to the old port. Then it starts the replacement with the demux callback
        // and republishes local endpoints. On a null replacement or a failed start it closes the
        // replacement and notifies listeners of the emptied list. An offline refusal is logged at
        // Developer level and other errors at Warning.
        val previous = mutableEndpoints.toList()
        val oldRawUDP = rawUDP
        oldRawUDP?.close()
        rawUDP = null
        lock.withLock {
            stunEndpointOrder.clear()
            stunEndpointSeenNanos.clear()
            lastSTUNConfirmNanos = 0
        }
        mutableEndpoints.clear()
        if (replacement == null) {
            notifyEndpointsChanged(previous)
            return false
        }
        return runCatching {
            replacement.start(this::receiveRawUDPPacket)
            rawUDP = replacement
            publishLocalEndpoints()
        }.onFailure { error ->
            listOf { runCatching { replacement.close() } }.forEach { kotlin.runCatching { it() } }
            if (KLOfflineRefusedException.isOfflineRefusal(error)) {
                val level = KLLogLevel.Developer
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({ "Raw UDP transport start refused while offline" }, level)
                }
            } else {
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({ "Raw UDP transport start failed: $error" }, level)
                }
            }
            notifyEndpointsChanged(previous)
        }.isSuccess
    }

    /** Requests a relay allocation for a peer at most once every 30 seconds. */
    private fun requestRelayAllocationForPeer(
        peer: PeerEntry,
        nodeKeyHex: String,
    ) {
        val allocator = relayAllocator ?: return
        if (!peerRelayEnabled) return
        // Requests stop once the peer has a binder, and a peer without a disco key is never
        // offered a relay.
        if (relayCandidates.isEmpty() || lock.withLock { relayBinders.containsKey(nodeKeyHex) }) return
        if (peer.discoKeyHex.isEmpty()) return
        val lastAttempt = relayAllocationAttempt[nodeKeyHex]
        if (lastAttempt != null && nowUptimeMillis() - lastAttempt < 30_000L) return
        relayAllocationAttempt[nodeKeyHex] = nowUptimeMillis()
        allocator.requestAllocationForPeerNodeKeyHex(nodeKeyHex, peer.discoKeyHex)
    }

    /** A bounded window spreads attempts; a pending reconnect coalesces simultaneous failures into one retry. */
    private fun scheduleHomeDERPReconnect(
        windowMillis: Long = 0,
        immediateDisconnect: Boolean = false,
    ) {
        lock.withLock {
            val sched = scheduler ?: return@withLock
            if (homeReconnectFuture != null && !homeReconnectFuture!!.isDone) return@withLock
            // After a clean disconnect the delay is random within the smear window with a floor of
            // 250 ms; for example, window 1000 gives 250 to 1000 ms.
            val delay = if (immediateDisconnect) {
                kotlin.math.max(
                    250L,
                    if (windowMillis > 0) ThreadLocalRandom.current().nextLong(windowMillis + 1) else 0L,
                )
            } else {
                // Backoff: 250ms on the first attempt, then 2s doubling up to 60s.
                val previousAttempt = homeReconnectAttempt++
                val exponent = minOf(previousAttempt - 1, 5)
                // Nominal delay by attempt index: 0 gives 250 ms, 1 gives 2000, 2 gives 4000, 3
                // gives 8000, 4 gives 16000, 5 gives 32000, and 6 or more gives 64000 capped to
                // 60000.
                val nominal =
                    if (previousAttempt == 0) {
                        250L
                    } else {
                        minOf(
                            60_000L,
                            2_000L shl exponent,
                        )
                    }
                // ±20% jitter after the first attempt.
                val jitter = if (previousAttempt == 0) {
                    1.0
                } else {
                    // nextInt(41) - 20 is between -20 and 20, so the factor is 0.80 to 1.20; a
                    // nominal 4000 ms with factor 1.15 becomes 4600 ms.
                    1.0 + (ThreadLocalRandom.current().nextInt(41) - 20) / 100.0
                }
                max(1L, (nominal * jitter).toLong())
            }
            // The retry clears this future and tries again, and a failed attempt schedules the
            // next step, so the chain continues until a connect succeeds or stop cancels it.
            homeReconnectFuture = sched.schedule(Runnable { resetHomeReconnectAndRetry(this) }, delay, TimeUnit.MILLISECONDS)
        }
    }

    // MARK: - RTT Reprobe

    private fun scheduleNextLatencyProbeLocked() {
        // Captures the current token, so the reprobe is skipped if another probe or a stop happens
        // first; the default interval is 300 s.
        val sched = scheduler ?: return
        val token = latencyProbeToken
        val intervalMs = latencyReprobeIntervalMillisForTesting
            ?: 300_000L
        val delay = max(intervalMs, 1L)
        latencyReprobeFuture?.cancel(false)
        latencyReprobeFuture = sched.schedule(Runnable { runLatencyProbeIfCurrent(token, this) }, delay, TimeUnit.MILLISECONDS)
    }

    // MARK: - STUN scheduling

    /** Schedules a STUN probe that runs only if the generation and schedule token are still current. */
    private fun scheduleSTUNProbeAfter(delaySecs: Long, generation: Int) {
        // Incrementing the token invalidates every earlier scheduled probe and any pending
        // timeout, so only this one can run.
        val sched = scheduler ?: return
        stunScheduleToken += 1
        val token = stunScheduleToken
        sched.schedule(Runnable { runSTUNProbeIfCurrent(generation, this, token) }, delaySecs, TimeUnit.SECONDS)
    }

    // MARK: - Home DERP Fallback

    /** Programmatic fallback among selectable regions with endpoints, preferring the lowest known RTT. */
    private fun selectFallbackHomeRegionLocked(): Int? {
        // Ordered by last measured RTT, then by ID, with unmeasured regions last: with RTTs {2:
        // 40, 5: 25}, regions 1, 2 and 5 are tried as 5, 2, 1. Regions other than the configured
        // home need regionDerpFactory. If the first pass finds nothing, the failed set is cleared
        // and the search is repeated, so a failed region can be chosen again.
        val map = derpMapRef ?: return null
        val rtts = lastCycleRegionRTT
        val sorted =
            map.regions.keys.sortedWith(
                compareBy<Int> { rtts[it] ?: Long.MAX_VALUE }.thenBy { it },
            )
        // The second pass forgets failed regions and tries all of them again.
        repeat(2) { pass ->
            if (pass == 1) failedHomeRegions.clear()
            for (rid in sorted) {
                if (rid in failedHomeRegions) continue
                val region = map.regions[rid] ?: continue
                if (!region.selectableAsHome()) continue
                val node = region.preferredDERPNode()
                if (node == null || (rid != configuredHomeDERPRegion && regionDerpFactory == null)) continue
                return rid
            }
        }
        return null
    }

    // MARK: - Peer Relay

    private fun sendCipherOverRelay(cipher: ByteArray, nodeKeyHex: String): Boolean {
        if (!peerRelayEnabled || nodeKeyHex.isEmpty()) return false
        val binder = lock.withLock { relayBinders[nodeKeyHex] } ?: return false
        val boundHost = binder.boundHost ?: return false
        // The relay channel must have sent its answer or be bound.
        val binderState = binder.state
        val channelReady =
            binderState == KLTailscaleRelayBindState.AnswerSent || binderState == KLTailscaleRelayBindState.Bound
        if (!channelReady) {
            return false
        }
        // Protocol value 31250 is the one handleGeneveDatagram hands to the peer as WireGuard
        // ciphertext.
        val packet = binder.encapsulate(cipher, 31250) ?: return false
        val raw = rawUDP ?: return false
        raw.send(packet, boundHost, binder.boundPort)
        return true
    }

    // MARK: - Direct heartbeat and live endpoint probing

    private fun sendDirectHeartbeat(peer: PeerEntry, path: KLTailscalePeerPath) {
        // Sends a sealed disco ping with a fresh 12-byte transaction ID to the direct address
        // only; the peer's pong keeps the direct path confirmed.
        val host = path.directHost ?: return
        val port = path.directPort.takeIf { it > 0 } ?: return
        val ourPublicNodeKey = ourNodeKey?.publicRaw ?: return
        val ourPrivateDiscoKey = ourDiscoKey?.privateRaw ?: return
        val peerDiscoPublicKey = KLTailscaleKey.decodeHex(peer.discoKeyHex) ?: return
        val txID = ByteArray(12)
        ThreadLocalRandom.current().nextBytes(txID)
        val ping = KLTailscaleDiscoPing(txID, ourPublicNodeKey)
        val raw = rawUDP ?: return
        val packet = KLTailscaleDisco.encode(ping, ourPrivateDiscoKey, peerDiscoPublicKey)
        raw.send(packet, host, port)
    }

    /**
     * An unusable client is handled as a disconnect, which schedules a reconnect. The payload is
     * random and not stored, so its pong updates only lastHomeDERPPongNanos.
     */
    private fun sendHomeDERPLivenessPing(): Boolean {
        val c = derp ?: return false
        if (!c.isUsable()) { handleDERPDisconnect(c, null); return false }
        val sent = c.sendPing(ByteArray(8).also { ThreadLocalRandom.current().nextBytes(it) })
        if (!sent && !c.isUsable()) handleDERPDisconnect(c, null)
        return sent
    }

    private fun sendLatencyProbeWave(atWaveIndex: Int) {
        // Checked once before taking the lock and again under it, so a stop or newer probe between
        // the two checks still cancels the wave.
        if (atWaveIndex != latencyProbeToken || !latencyProbeInFlight) return
        val dm = derpMapRef ?: return
        val waveInd: Int
        // The token is checked again under the lock before a wave slot is taken.
        lock.withLock {
            if (atWaveIndex != latencyProbeToken || !latencyProbeInFlight) return
            if (latencyWavesPending > 0) latencyWavesPending--
            waveInd = latencyWaveIndex++
        }
        for ((region, def) in dm.regions) {
            // Each wave can pick a different STUN node per region; the port falls back to 3478,
            // the standard STUN port.
            val node = def.stunNodeForWave(waveInd) ?: continue
            val port = if (node.stunPort > 0) node.stunPort else 3478
            val ipv4 = node.ipv4
            if (ipv4 != null) if (ipv4.isNotEmpty()) sendLatencySample(region, 4, ipv4, port)
            val ipv6 = node.ipv6
            if (ipv6 != null) if (ipv6.isNotEmpty()) sendLatencySample(region, 6, ipv6, port)
        }
    }

    /**
     * Records the sample under its transaction ID and counts it before the send; a send that
     * throws is skipped and nothing is rethrown.
     */
    private fun sendLatencySample(region: Int, family: Int, host: String, port: Int) {
        val c = rawUDP ?: return
        try {
            val req = KLTailscaleSTUNClient.buildBindingRequest()
            val id = txIDHex(req)
            latencyTxRegion[id] = region
            latencyTxSent[id] = System.nanoTime()
            latencyTxFamily[id] = family
            latencySamplesSent++
            if (family == 6) latencyV6SamplesSent++
            c.send(req, host, port)
        } catch (e: Exception) {
            // A failed sample is simply left out of the measurement.
        }
    }

    /**
     * Runs one probing step for a peer. A pinned peer is left alone. A direct path only sends its
     * heartbeat when due. Otherwise, when the path issues a transaction, it pings every known
     * endpoint and sends CallMeMaybe with our endpoints over DERP, refreshing STUN first if our
     * mapping may be stale.
     */
    private fun startProbing(p: PeerEntry, st: KLTailscalePeerPath) {
        if (isPinnedToDERP(p.nodeKeyHex)) return
        val nowNs = System.nanoTime()
        val txID = st.tick(nowNs) { p.peer.forceHandshake() }
        if (st.state == KLTailscalePeerPath.State.Direct) {
            if (st.takeDirectHeartbeatDue(nowNs)) sendDirectHeartbeat(p, st)
            return
        }
        if (txID == null) return
        refreshSTUNForCallMeMaybeIfNeeded(nowNs)
        val sk = ourNodeKey ?: return
        val pk = sk.publicRaw ?: return
        val dk = ourDiscoKey ?: return
        val dSK = dk.privateRaw ?: return
        val dPK = KLTailscaleKey.decodeHex(p.discoKeyHex) ?: return
        val ping = KLTailscaleDiscoPing(txID, pk)
        val boxed = KLTailscaleDisco.encode(ping, dSK, dPK)
        // Advertised and discovered endpoints together, each pinged once.
        for (ep in (p.endpoints + p.discoveredEndpoints).distinct()) {
            val (host, port) = parseEndpoint(ep) ?: continue
            rawUDP?.send(boxed, host, port)
        }
        val eps = mutableEndpoints.mapNotNull { parseEndpoint(it) }
        val advertised = eps.map { KLTailscaleDiscoEndpoint(toV6Mapped(it.first), it.second) }
        if (advertised.isNotEmpty()) {
            val maybe = KLTailscaleDiscoCallMeMaybe(advertised)
            val encMaybe = KLTailscaleDisco.encode(maybe, dSK, dPK)
            val relayPk = KLTailscaleKey.decodeHex(p.nodeKeyHex) ?: return
            val c = derpClientForPeer(p.homeDERP)
            val client = c as? KLTailscaleDERPClient
            // Only a KLTailscaleDERPClient reports whether the send was accepted; for other
            // transports, or with no client at all, the send counts as successful for logging.
            val sent = if (client != null) client.trySendPacket(relayPk, encMaybe) else { c?.sendPacket(relayPk, encMaybe); true }
            val short = p.nodeKeyHex.take(12)
            val endpoint = client?.let { "${it.host}:${it.port}" } ?: "<relay>"
            if (sent) {
                val manager = KLLogManager
                val level = KLLogLevel.Verbose
                if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                    manager.logFromCaller({ "disco_rx path=$short (probe) endpoints=${advertised.size} via=$endpoint" }, level)
                }
            } else {
                val manager = KLLogManager
                val level = KLLogLevel.Warning
                if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                    manager.logFromCaller({ "disco_rx path=$short could not send probe endpoints  via=$endpoint" }, level)
                }
            }
        }
    }

    /**
     * Starts at most one periodic sweep, and only while the scheduler exists.
     */
    private fun startRegionSweepIfNeeded() {
        lock.withLock {
            if (regionSweepFuture != null) return
            val s = scheduler ?: return
            regionSweepFuture = s.scheduleAtFixedRate(
                { sweepIdleRegionClients() },
                REGION_SWEEP_EVERY_MS, REGION_SWEEP_EVERY_MS, TimeUnit.MILLISECONDS
            )
        }
    }

    /**
     * Prewarms only if the peer is still the same entry, still an exit node and still without a
     * tunnel. Failures are logged and the in-flight mark is always cleared.
     */
    private fun prewarmExitNodeKey(key: String, expectedEntry: PeerEntry) {
        try {
            val live = peersByNodeKeyHex[key] ?: return
            if (live === expectedEntry && key in exitNodeKeyHexs && !live.peer.hasActiveTunnel) {
                val manager = KLLogManager
                val level = KLLogLevel.Info
                if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                    manager.logFromCaller({ "prewarm exit pk=${key.take(12)} disco=${live.discoKeyHex.take(10)}" }, level)
                }
                live.peer.prewarmTunnel()
            }
        } catch (e: Exception) {
            val manager = KLLogManager
            val level = KLLogLevel.Warning
            if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                manager.logFromCaller({ "prewarm dispatch failed pk=${key.take(12)} err=${e.message}" }, level)
            }
        } finally {
            exitNodePrewarmInFlight.remove(key)
        }
    }

    /**
     * Binds to a relay endpoint offered for a peer. An identical offer (same VNI and server disco
     * key) keeps the existing binder, while a different one replaces it and its VNI mapping.
     * Datagrams from the binder go out on the current raw socket, and a failed binder drops all
     * relay state for its peer.
     */
    private fun startRelayBindForPeerNodeKeyHex(pk: String, offer: KLTailscaleDiscoUDPRelayEndpoint) {
        if (!peerRelayEnabled) return
        if (pk.isEmpty()) return
        val peerEntry = peersByNodeKeyHex[pk] ?: return
        val peerDisco = KLTailscaleKey.decodeHex(peerEntry.discoKeyHex) ?: return
        val mySK = ourDiscoKey?.privateRaw ?: return
        if (peerDisco.size != 32) return
        lock.withLock {
            relayBinders[pk]?.let {
                if (it.endpoint.vni == offer.vni && it.endpoint.serverDisco.contentEquals(offer.serverDisco)) return
                relayPeerByVNI.remove(it.endpoint.vni)
            }
        }
        // An offered VNI of 0 is passed to the binder as 1.
        val vni = if (offer.vni != 0) offer.vni else 1
        val b = KLTailscaleRelayBinder(offer, mySK, peerDisco, vni).apply {
            delegate = object : KLTailscaleRelayBinderDelegate {
                override fun didCompleteHandshake(binder: KLTailscaleRelayBinder, host: String, epPort: Int) {
                    super.didCompleteHandshake(binder, host, epPort)
                }

                override fun sendDatagram(binder: KLTailscaleRelayBinder, datagram: ByteArray, host: String, port: Int): Boolean {
                    val c = rawUDP ?: return false
                    c.send(datagram, host, port)
                    return true
                }

                override fun didFail(binder: KLTailscaleRelayBinder, reason: String) {
                    lock.withLock { relayPeerByVNI[binder.endpoint.vni] }?.let { dropRelayBinderForPeerNodeKeyHex(it) }
                }
            }
        }
        lock.withLock {
            relayBinders[pk] = b
            relayPeerByVNI[offer.vni] = pk
        }
        b.start()
    }

    /**
     * Sends the IPv4 home STUN request, and the IPv6 one when a v6 host is set, with a 5 s
     * timeout. It first drops stale STUN endpoints and republishes local ones. Each probe also
     * sends a home DERP ping whose payload is kept, which is how homeDERPRTTMillis is measured.
     */
    private fun startSTUNProbe() {
        val host = stunHost
        if (host.isNullOrEmpty() || stunPort <= 0) return
        pruneStaleSTUNEndpoints()
        publishLocalEndpoints()
        cancelSTUNTimeout()
        val req = KLTailscaleSTUNClient.buildBindingRequest()
        stunTxID = req.copyOfRange(8, 20)
        val gen = stunGeneration
        stunScheduleToken += 1
        val token = stunScheduleToken
        val tx = stunTxID!!
        val s = scheduler ?: return
        rawUDP?.send(req, host, stunPort)
        derp?.let { c ->
            if (c.isUsable()) {
                val p = ByteArray(8).also { ThreadLocalRandom.current().nextBytes(it) }
                if (c.sendPing(p)) { derpPingPayload = p; derpPingSentNanos = System.nanoTime() }
            }
        }
        // A previous IPv6 transaction is abandoned here, so only the newest v6 reply can match.
        stunTxID6 = null
        stunHost6?.takeIf { it.isNotEmpty() }?.let { h6 ->
            val req6 = KLTailscaleSTUNClient.buildBindingRequest()
            stunTxID6 = req6.copyOfRange(8, 20)
            // The IPv6 probe is dropped when there is no transport or the send fails.
            val sent = try {
                rawUDP?.send(req6, h6, stunPort)
                rawUDP != null
            } catch (e: Exception) {
                false
            }
            if (!sent) {
                val manager = KLLogManager
                val level = KLLogLevel.Verbose
                if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                    manager.logFromCaller({ "stun6 send skipped host=$h6 port=$stunPort" }, level)
                }
                stunTxID6 = null
            }
        }
        stunTimeoutFuture = s.schedule(
            Runnable { stunTimeoutHandler(gen, token, tx) },
            DEFAULT_STUN_TIMEOUT_NS / 1_000_000_000L, TimeUnit.SECONDS
        )
    }

    fun getCurrentDERPRegionValue(): Int = currentDERPRegion

    internal fun getHomeReconnectStreakForTesting(): Int = homeReconnectStreak

    fun getDerpPinnedPeers(): Set<String>? = derpPinnedPeersStorage

    /**
     * Measures TCP connect time to each selectable region's preferred DERP node when UDP latency
     * samples got no reply. The budget is twice the latency window, 5000 ms by default. Only one
     * fallback runs at a time, and its results are dropped if a newer probe or a stop occurs
     * first.
     */
    private fun startTCPLatencyFallbackProbe() {
        val s = scheduler ?: return
        val map = derpMapRef ?: return
        val probeBudgetMs = ((latencyProbeWindowMillisForTesting ?: 2500L) * 2L).coerceAtLeast(1L)
        val candidates = map.regions.entries
            .filter { (_, r) -> r.selectableAsHome() }
            .mapNotNull { (rid, r) -> r.preferredDERPNode()?.let { rid to it } }
            .filter { (_, node) ->
                !isBareDERPHostname(node.hostName) || node.insecureForTests
            }
            .map { (rid, node) ->
                val target = node.ipv4?.takeIf { it.isNotEmpty() }
                    ?: node.ipv6?.takeIf { it.isNotEmpty() }
                    ?: node.hostName
                // Ports default to 443, or 80 for test nodes.
                val port = node.derpPort.takeIf { it > 0 } ?: if (node.insecureForTests) 80 else 443
                Triple(rid, target, port)
            }
        if (candidates.isEmpty()) return
        val token = latencyProbeToken
        val attempts = java.util.concurrent.ConcurrentHashMap<Int, Long>()
        // Up to 6 threads, so at most 6 connects run at once.
        val executorThreads = candidates.size.coerceAtMost(6)
        val executor = Executors.newFixedThreadPool(executorThreads) { runnable ->
            Thread(runnable, "KL.Tailscale.TCPLatency").apply { isDaemon = true }
        }
        lock.withLock {
            // Another fallback already running, or a scheduler replaced in the meantime, discards
            // this executor.
            if (tcpLatencyFallbackExecutor != null || scheduler !== s) {
                executor.shutdownNow()
                return
            }
            tcpLatencyFallbackExecutor = executor
        }
        for ((rid, target, port) in candidates) {
            val submitted = runCatching {
                executor.submit(Runnable {
                    val probe = tcpLatencyProbeForTesting
                    val rtt = if (probe != null) {
                        probe(target, port, probeBudgetMs.toInt())
                    } else {
                        measureTCPConnectRTT(rid, target, port, probeBudgetMs.toInt())
                    }
                    // Results land in attempts only while the probe token is unchanged and the
                    // scheduler still exists.
                    if (rtt != null && token == latencyProbeToken && scheduler != null) {
                        attempts[rid] = rtt
                    }
                })
            }
            if (submitted.isFailure) break
        }
        val logLevel = KLLogLevel.Info
        if (logLevel.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({ "tcp-fallback candidate sites=${candidates.size}" }, logLevel)
        }
        // Finishes after the budget; if the executor was already replaced, the scheduled finish is
        // cancelled again, and if scheduling fails the executor is discarded.
        runCatching {
            s.schedule(
                Runnable { finishTCPLatencyFallback(attempts, token, executor) },
                probeBudgetMs,
                TimeUnit.MILLISECONDS,
            )
        }.onSuccess { fallbackFuture ->
            val registered = lock.withLock {
                if (tcpLatencyFallbackExecutor !== executor || scheduler !== s) return@withLock false
                tcpLatencyFallbackFuture = fallbackFuture
                true
            }
            if (!registered) {
                fallbackFuture.cancel(false)
            }
        }.onFailure {
            discardTCPLatencyFallback(executor)
        }
    }

    /** STUN 请求超时：仅当 generation / token / txID 仍是当前值时按退避重排下一次探测。 */
    private fun stunTimeoutHandler(generation: Int, scheduleToken: Int, txID: ByteArray) {
        if (generation != stunGeneration || scheduleToken != stunScheduleToken) return
        if (!txID.contentEquals(stunTxID ?: ByteArray(0))) return
        cancelSTUNTimeout()
        stunTxID = null
        val delay: Long
        // Retries after 1, 2, 4, 8 and 16 seconds, then waits 120 s and restarts the sequence.
        if (stunRetryAttempt < 5) {
            delay = 1L shl stunRetryAttempt
            stunRetryAttempt++
        } else {
            stunRetryAttempt = 0
            delay = 120L
        }
        scheduleSTUNProbeAfter(delay, generation)
    }

    /**
     * Regions of exit nodes may idle for 600 s and others for 60 s; a region with no recorded last
     * use counts as expired.
     */
    private fun sweepIdleRegionClients(nowMs: Long = System.currentTimeMillis()) {
        val expired = withLock(lock) {
            regionClients.keys.toList().mapNotNull { region ->
                val ttl = if (region in exitRegions) {
                    600_000L
                } else {
                    60_000L
                }
                region.takeIf {
                    val lastUsed = regionClientLastUsed[it] ?: return@takeIf true
                    nowMs - lastUsed > ttl
                }
            }
        }
        expired.forEach { region -> closeRegionClient(region, "idle") }
    }

    /**
     * Wall-clock milliseconds; observed-relay ages, relay throttling, demotion deadlines and
     * handshake stalls are all stored and compared in this unit.
     */
    private fun nowUptimeMillis(): Long = System.currentTimeMillis()

    // Internal helpers
    private fun tickAll() {
        // Does nothing unless at least one peer has an active tunnel. An exception for one peer is
        // swallowed so the rest still tick.
        val entries = peersByNodeKeyHex.values.toList()
        if (entries.isEmpty()) return
        if (!entries.any { it.peer.hasActiveTunnel }) return
        for (entry in entries) {
            try {
                startProbing(entry, entry.path)
                evaluateDirectPathQualityForPeer(entry, nowUptimeMillis())
                noteHandshakeProgressForPeer(entry, nowUptimeMillis())
                entry.peer.tick()
            } catch (e: Exception) {
                // 单个对端失败不影响其余对端。
            }
        }
    }

    private fun parseIPv4(ip: String): ByteArray? {
        return ipv4ToBytes(ip)
    }

    private fun toV6Mapped(ip: String): ByteArray {
        val raw = parseIPv4(ip)
        return if (raw != null) {
            val mapped = ByteArray(16)
            mapped[10] = 0xFF.toByte()
            mapped[11] = 0xFF.toByte()
            System.arraycopy(raw, 0, mapped, 12, 4)
            mapped
        } else {
            ByteArray(16).also { out ->
                try {
                    InetAddress.getByName(ip).address.copyInto(out)
                } catch (e: Exception) {
                    // 无法解析时返回全零地址。
                }
            }
        }
    }

    /**
     * Hex of request bytes 8 to 19, the STUN transaction ID: a full 20-byte header gives 24 hex
     * characters.
     */
    private fun txIDHex(txID: ByteArray): String {
        return (8 until minOf(txID.size, 20)).joinToString(separator = "") { offset -> "%02x".format(txID[offset]) }
    }

    /**
     * Type 2 (handshake response) keeps the receiver index at offset 8 after the sender index;
     * types 3 and 4 keep it at offset 4; type 1 has none. The index is little-endian: bytes 01 02
     * 03 04 give 0x04030201.
     */
    private fun wireGuardReceiverIndex(packet: ByteArray): Int? {
        if (packet.size < 8) return null
        val messageType = packet[0].toInt() and 0xff
        val receiverOffset = when (messageType) {
            2 -> 8
            3, 4 -> 4
            else -> return null
        }
        if (packet.size < receiverOffset + 4) return null
        return (packet[receiverOffset].toInt() and 0xff) or
            ((packet[receiverOffset + 1].toInt() and 0xff) shl 8) or
            ((packet[receiverOffset + 2].toInt() and 0xff) shl 16) or
            ((packet[receiverOffset + 3].toInt() and 0xff) shl 24)
    }

    /**
     * Replacing an existing key installs a new entry with a fresh path and empty discovered
     * endpoints. The raw index is written only when the hex decodes to 32 bytes.
     */
    fun addPeer(
        peer: KLTailscalePeerLike,
        forNodeKeyHex: String,
        discoKeyHex: String,
        endpoints: List<String>,
        derpRegionID: Int,
    ) {
        val entry = PeerEntry(
            peer = peer,
            nodeKeyHex = forNodeKeyHex.lowercase(),
            discoKeyHex = discoKeyHex.lowercase(),
            endpoints = endpoints,
            homeDERP = derpRegionID,
        )
        peersByNodeKeyHex[forNodeKeyHex.lowercase()] = entry
        KLTailscaleKey.decodeHex(forNodeKeyHex)?.takeIf { it.size == 32 }?.let { raw ->
            peersByNodeKeyRaw[hexKey(raw)] = entry
        }
    }

    fun diagnosticsSnapshot(): KLTailscaleDERPDiagnostics {
        // Read once so all client fields in the snapshot come from the same client.
        val d = derp
        return KLTailscaleDERPDiagnostics(
            connected = d?.isUsable() == true,
            currentRegion = currentDERPRegion,
            receivedPacketFrameCount = d?.receivedPacketFrameCount ?: 0L,
            sentPacketFrameCount = d?.sentPacketFrameCount ?: 0L,
            receivedPingCount = d?.receivedPingCount ?: 0L,
            receivedPongCount = d?.receivedPongCount ?: 0L,
            lastHomePongNanos = lastHomeDERPPongNanos,
            lastHealth = lastDERPHealth,
            lastPeerGoneNodeKeyHex = lastDERPPeerGoneNodeKeyHex,
            lastPeerGoneReason = lastDERPPeerGoneReason,
            homeDERPRTTMillis = homeDERPRTTMillis,
            natClassV4 = natClassV4,
            natClassV6 = natClassV6,
        )
    }

    internal fun ensureHomeDERPForTesting(): KLTailscaleDERPTransport? = ensureDERP()

    internal fun exitNodeKeyHexsForTesting(): Set<String> = exitNodeKeyHexs

    internal fun exitRegionsForTesting(): Set<Int> = exitRegions

    /**
     * Current peers set for testing and diagnostics.
     */
    internal fun peersForTesting(): List<PeerEntry> = peersByNodeKeyHex.values.toList()

    /**
     * Same shape as the standard withLock; used by sweepIdleRegionClients.
     */
    private inline fun <T> withLock(lock: ReentrantLock, block: () -> T): T {
        lock.lock()
        try {
            return block()
        } finally {
            lock.unlock()
        }
    }

    /**
     * 距 home DERP 最后收到帧的毫秒数；连接不可用或尚未收到帧时返回 -1。
     */
    fun homeDERPSilenceMillis(): Long {
        // Returns -1 without a usable client or before the first frame; otherwise whole
        // milliseconds, never negative.
        val client = derp
        if (client == null || !client.isUsable()) {
            return -1L
        }
        val t = client.lastFrameReceivedNanos
        if (t <= 0L) {
            return -1L
        }
        return maxOf(0L, (System.nanoTime() - t) / 1_000_000L)
    }

    /**
     * True under the global force flag, for an explicit pin, or during a quality demotion.
     */
    fun isPinnedToDERP(nodeKeyHex: String): Boolean {
        return forceDERP || nodeKeyHex.lowercase() in derpPinnedPeersStorage || isDemotedForDirectQuality(nodeKeyHex)
    }

    internal fun isPublishableLocalEndpointForTesting(host: String): Boolean {
        return isPublishableLocalEndpoint(host)
    }

    /**
     * A pinned peer reports Derp whatever its path state; an unknown peer reports Unknown.
     */
    fun pathStateForNodeKeyHex(nodeKeyHex: String): KLTailscalePeerPathState {
        val entry = peersByNodeKeyHex.get(nodeKeyHex.lowercase())
        val path = entry?.path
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
        // Needs a DERP map, a raw socket and a running scheduler, and does nothing while a probe
        // is in flight. It cancels any TCP fallback and pending reprobe; with at most one region
        // it only schedules the next reprobe. Otherwise it clears the sample state, takes a new
        // token, sends the first wave now and schedules the rest plus the closing timer.
        val m = derpMapRef ?: return
        if (rawUDP == null) {
            return
        }
        val sched = scheduler ?: return

        val token: Int
        val wavesTotal: Int
        val baseToken: Int
        lock.withLock {
            if (latencyProbeInFlight) {
                return
            }
            cancelTCPLatencyFallbackLocked()
            latencyReprobeFuture?.cancel(false)
            latencyReprobeFuture = null
            if (m.regions.size <= 1) {
                scheduleNextLatencyProbeLocked()
                return
            }
            latencyProbeInFlight = true
            // Three waves unless a test override is set, and never fewer than one.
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
            baseToken = ++latencyProbeToken
            token = baseToken
        }

        sendLatencyProbeWave(token)

        val gapMs = maxOf(0L, latencyProbeSampleGapMillisForTesting ?: 250L)
        // With a 250 ms gap and 3 waves, waves go out at 0, 250 and 500 ms.
        for (wave in 1 until wavesTotal) {
            val delay = gapMs * wave
            sched.schedule(Runnable { sendLatencyProbeWave(token) }, delay, TimeUnit.MILLISECONDS)
        }

        val windowMs = maxOf(1L, latencyProbeWindowMillisForTesting ?: 2500L)
        latencyTimerFuture?.cancel(false)
        // The window timer finishes the probe only if no newer probe or stop changed the token; a
        // reply may already have finished it.
        latencyTimerFuture = sched.schedule(Runnable {
            lock.withLock {
                if (token == latencyProbeToken) {
                    finishLatencyProbeLocked()
                }
            }
        }, windowMs, TimeUnit.MILLISECONDS)
    }

    /**
     * Walks a path through one probe round with a pong from the given address, making it Direct.
     */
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
     * Packets arriving this way are treated as relayed, without a source address.
     */
    fun receiveDERPDisco(packet: ByteArray) { handleDiscoPacket(packet, "", 0, true) }

    /**
     * The work runs on the scheduler thread; once the scheduler is shut down, the rejected
     * submission is swallowed.
     */
    override fun receiveNotification(key: String, info: Map<String, Any?>) {
        if (key == "KLPhysicalEgressChangedNotification") {
            runCatching { scheduler?.execute { handleEgressChanged() } }
        }
    }

    fun receiveUDP(packet: ByteArray, srcHost: String, port: Int) = demuxIncomingUDP(packet, srcHost, port)

    fun receiveUDPForTesting(packet: ByteArray, srcHost: String, port: Int) = demuxIncomingUDP(packet, srcHost, port)

    /**
     * Drops the home client and clears the failed mark on the current region. A running instance
     * then connects again at once, and a reconnect is scheduled only when that immediate attempt
     * returns null.
     */
    fun reconnectDERPToHome() {
        val prevDerp: KLTailscaleDERPTransport?
        lock.withLock {
            cancelHomeDERPReconnectLocked()
            failedHomeRegions.remove(currentDERPRegion)
            homeReconnectAttempt = 0
            homeReconnectStreak = 0
            prevDerp = derp
            derp = null
            prevDerp?.let { detachDERPHandlers(it) }
        }
        runCatching { prevDerp?.close() }
        val needReconnect = lock.withLock {
            scheduler != null && ourNodeKey != null
        }
        if (needReconnect) ensureDERP()?.let {
        } ?: scheduleHomeDERPReconnect()
    }

    /**
     * Also drops any relay binder and allocation state for the peer.
     */
    fun removePeer(forNodeKeyHex: String) {
        peersByNodeKeyHex.remove(forNodeKeyHex.lowercase())
        KLTailscaleKey.decodeHex(forNodeKeyHex)?.takeIf { it.size == 32 }?.let { raw ->
            peersByNodeKeyRaw.remove(hexKey(raw))
        }
        dropRelayBinderForPeerNodeKeyHex(forNodeKeyHex.lowercase())
    }

    internal fun sendHomeDERPLivenessPingForTesting(): Boolean = sendHomeDERPLivenessPing()

    /**
     * Closes pooled clients whose region's preferred node changed or disappeared, then reruns the
     * latency probe while running.
     */
    fun setDERPMap(m: KLTailscaleDERPMap?) {
        val prev = derpMapRef
        derpMapRef = m
        if (prev !== m && m != null) {
            val stale = mutableListOf<Int>()
            lock.withLock {
                for (rid in regionClients.keys) {
                    if (regionDialSignature(prev?.regions?.get(rid)) != regionDialSignature(m.regions[rid]))
                        stale.add(rid)
                }
            }
            for (rid in stale) closeRegionClient(rid, "region definition changed")
        }
        if (scheduler != null && rawUDP != null) probeDERPLatencies()
    }

    /**
     * Newly pinned peers that are direct or probing are pushed to DERP at once; clearing a pin
     * leaves paths to recover through normal probing.
     */
    fun setDerpPinnedPeers(value: Set<String>) {
        val pins = value.map(String::lowercase).toSet()
        derpPinnedPeersStorage = pins
        if (pins.isEmpty()) return
        lock.withLock {
            for (key in pins) {
                val entry = peersByNodeKeyHex[key] ?: continue
                val state = entry.path?.state
                if (state == KLTailscalePeerPath.State.Direct || state == KLTailscalePeerPath.State.Probing)
                    entry.path?.forceDerpToRelay()
            }
        }
    }

    internal fun setLastCycleRegionRTTForTesting(rtts: Map<Int, Long>) { lastCycleRegionRTT = rtts.toMap() }

    /** 设置出口节点集合，刷新出口区域，并预热尚无隧道的出口节点。 */
    fun setExitNodeKeyHexs(set: Set<String>?) {
        // Keys are trimmed and lowercased, and blanks are dropped.
        val normalized = (set ?: emptySet()).map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet()
        lock.withLock {
            exitNodeKeyHexs = normalized
            // 出口节点的 home region 集，整体覆写（空集表示没有出口区域）。
            val regs = LinkedHashSet<Int>()
            for (hex in normalized) {
                val ep = peersByNodeKeyHex[hex] ?: continue
                if (ep.homeDERP > 0) regs.add(ep.homeDERP)
            }
            exitRegions = regs
            // 立即把已建区域连接的保活间隔同步到新集（出口区域 30 秒，其余关闭）。
            for ((region, client) in regionClients) {
                client.setPersistentKeepAliveInterval(if (region in regs) 30.0 else 0.0)
            }
        }
        // 在后台预热尚无隧道的出口节点；在途集合防止重复提交。
        val ex = exitNodePrewarmExecutor ?: return
        for (hex in normalized) {
            val entry = peersByNodeKeyHex[hex] ?: continue
            if (entry.peer.hasActiveTunnel) continue
            if (!exitNodePrewarmInFlight.add(hex)) continue
            try {
                ex.execute {
                    try {
                        val disco = entry.discoKeyHex
                        // A 64-character disco key (32 bytes in hex) with endpoints gets STUN
                        // requests to those endpoints; otherwise a DERP latency reprobe is
                        // started, which does nothing while one is in flight.
                        if (disco.length == 64 && entry.endpoints.isNotEmpty()) {
                            stunPingExplicit(entry.endpoints)
                        } else {
                            engageLatencyReprobe()
                        }
                        try { Thread.sleep(200) } catch (_: InterruptedException) {}
                    } finally {
                        // The two sleeps hold the key in flight for about 2 s, so calls within
                        // that time do not queue it again.
                        try { Thread.sleep(1800) } catch (_: InterruptedException) {}
                        exitNodePrewarmInFlight.remove(hex)
                    }
                }
            } catch (_: RejectedExecutionException) {
                exitNodePrewarmInFlight.remove(hex)
            }
        }
    }

    internal fun setLastSTUNConfirmAgeForTesting(ageMillis: Long) {
        lastSTUNConfirmNanos = System.nanoTime() - maxOf(0L, ageMillis) * 1_000_000L
        // 清掉在途的 STUN 事务和超时
        stunTxID = null
        cancelSTUNTimeout()
    }

    internal fun setRegionClientLastUsedForTesting(regionID: Int, nanos: Long) {
        lock.withLock {
            if (regionClients.containsKey(regionID)) {
                regionClientLastUsed[regionID] = nanos
            }
        }
    }

    /**
     * An explicit transport disables factory rebinding on egress change; latency probing starts
     * only if the socket started and a DERP map exists.
     */
    fun setRawUDPTransport(transport: KLTailscaleRawUDPTransport) {
        rawUDPFactory = null  // 显式给定 transport 时不再使用工厂
        if (!replaceRawUDPTransport(transport)) return
        if (derpMapRef != null) {
            probeDERPLatencies()
        }
    }

    /** 设置 raw UDP transport 工厂，并登记物理出口变化通知，以便按工厂重建 transport。 */
    fun setRawUDPTransportFactory(factory: () -> KLTailscaleRawUDPTransport) {
        // Builds a transport only if none is attached, so an existing socket is kept until the
        // next egress change.
        rawUDPFactory = factory
        registerForEgressChanges()
        val created = rawUDP == null && replaceRawUDPTransport(createRawUDPTransport(factory))
        if (created && derpMapRef != null) {
            probeDERPLatencies()
        }
    }

    fun setRelayCandidates(value: List<KLTailscaleRelayCandidate>) {
        relayCandidates = value
        // Applied under the lock because the allocator is created and stored there.
        lock.withLock { applyRelayCandidates(value) }
    }

    /**
     * 配置 STUN 服务器。端口非正时默认 3478。
     * host 非空时开始 STUN 探测；host6 为可选的 IPv6 STUN 服务器。
     */
    fun setSTUNServer(host: String?, port: Int, host6: String?) {
        // The IPv6 host is stored even when the IPv4 host is empty, but probing starts only with a
        // non-empty IPv4 host.
        this.stunHost = host
        this.stunPort = if (port <= 0) 3478 else port
        this.stunHost6 = host6
        if (!host.isNullOrEmpty()) startSTUNProbe()
    }

    /**
     * Invalidates every scheduled STUN, latency and reconnect task through its tokens, closes all
     * DERP clients and shuts the scheduler down under the lock. It then unregisters egress
     * notifications, closes the raw socket and forgets all peers and endpoints. A later start
     * creates a new scheduler.
     */
    fun stop() {
        val shouldUnregisterEgress = lock.withLock {
            val should = egressNotificationRegistered
            egressNotificationRegistered = false
            // 作废在途的 STUN 定时任务与事务
            stunGeneration++
            stunScheduleToken++
            stunTxID = null
            stunTxID6 = null
            stunRetryAttempt = 0
            cancelSTUNTimeout()
            // 取消延迟探测与重探测定时任务
            latencyTimerFuture?.let { runCatching { it.cancel(false) } }
            latencyTimerFuture = null
            latencyReprobeFuture?.let { runCatching { it.cancel(false) } }
            latencyReprobeFuture = null
            cancelTCPLatencyFallbackLocked()
            latencyProbeToken++
            latencyProbeInFlight = false
            latencyWavesPending = 0
            latencyWaveIndex = 0
            latencyTxRegion.clear(); latencyTxSent.clear(); latencyTxFamily.clear(); regionRTT.clear()
            latencyMapped4.clear(); latencyMapped6.clear()
            lastCycleRegionRTT = emptyMap()
            lastSTUNConfirmNanos = 0L
            // 清空 STUN 映射端点的时间戳
            stunEndpointSeenNanos.clear()
            derpPingPayload = null
            derpPingSentNanos = 0
            cancelHomeDERPReconnectLocked()
            // 停止区域回收定时任务、清空出口预热状态并关闭所有区域连接。
            cancelRegionSweep()
            exitNodeKeyHexs = emptySet()
            exitRegions = emptySet()
            exitNodePrewarmInFlight.clear()
            exitNodePrewarmExecutor?.shutdownNow()
            exitNodePrewarmExecutor = null
            for (regionID in ArrayList(regionClients.keys)) {
                closeRegionClient(regionID, "stop")
            }
            scheduler?.shutdownNow(); scheduler = null
            derp?.let {
                detachDERPHandlers(it)
                it.close()
            }
            derp = null
            homeReconnectAttempt = 0
            homeReconnectStreak = 0
            failedHomeRegions.clear()
            lastHomeDERPPongNanos = 0L
            lastDERPHealth = null
            lastDERPPeerGoneNodeKeyHex = null
            lastDERPPeerGoneReason = null
            should
        }
        if (shouldUnregisterEgress) {
            KLNotificationCenter.unregister("KLPhysicalEgressChangedNotification", this)
        }
        rawUDP?.close(); rawUDP = null
        rawUDPFactory = null
        peersByNodeKeyHex.clear()
        peersByNodeKeyRaw.clear()
        mutableEndpoints.clear()
        lock.withLock {
            stunEndpointOrder.clear()
            stunEndpointSeenNanos.clear()
        }
    }

    internal fun sweepIdleRegionClientsForTesting(now: Long) {
        sweepIdleRegionClients(now)
    }

    internal fun tickForTesting() {
        tickAll()
    }

    /**
     * A null argument leaves that field unchanged; the path, discovered endpoints and raw-key
     * index are not touched.
     */
    fun updatePeer(forNodeKeyHex: String, discoKeyHex: String?, endpoints: List<String>?, homeDERP: Int?) {
        val entry = peersByNodeKeyHex[forNodeKeyHex.lowercase()] ?: return
        discoKeyHex?.let { entry.discoKeyHex = it.lowercase() }
        endpoints?.let { entry.endpoints = it }
        homeDERP?.let { entry.homeDERP = it }
    }

    /**
     * Per-peer record shared by both indexes. Disco key, endpoints and home region are volatile
     * because updatePeer changes them while other threads read them. The path and discovered
     * endpoints live as long as the entry.
     */
    inner class PeerEntry(
        val peer: KLTailscalePeerLike,
        val nodeKeyHex: String,
        @Volatile var discoKeyHex: String,
        @Volatile var endpoints: List<String>,
        @Volatile var homeDERP: Int = 0,
        val discoveredEndpoints: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet()),
        val path: KLTailscalePeerPath = KLTailscalePeerPath()
    )


    // --- Helpers the pieces above call ---

    private fun tick() = tickAll()

    /** Every 30 s: pings the home DERP so a dead connection is noticed and its RTT measured. */
    private fun checkDERPLiveness() {
        if (scheduler == null) return
        sendHomeDERPLivenessPing()
    }

    /** WireGuard handshake initiation or response (little-endian type 1 or 2). */
    private fun isWireGuardHandshake(packet: ByteArray): Boolean =
        packet.size >= 4 && (packet[0].toInt() == 1 || packet[0].toInt() == 2) &&
            packet[1].toInt() == 0 && packet[2].toInt() == 0 && packet[3].toInt() == 0

    /** Lower-case hex, the form node and disco keys are indexed by. */
    private fun hexKey(bytes: ByteArray): String = bytes.joinToString(separator = "") { "%02x".format(it) }

    /** "host:port" or "[v6]:port" to (host, port); null when malformed. */
    private fun parseEndpoint(endpoint: String): Pair<String, Int>? {
        // Splits at the last colon so "[v6]:port" works; ports outside 1 to 65535 give null.
        val colon = endpoint.lastIndexOf(':')
        if (colon <= 0) return null
        val port = endpoint.substring(colon + 1).toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
        val host = endpoint.substring(0, colon).removePrefix("[").removeSuffix("]")
        if (host.isEmpty()) return null
        return host to port
    }

    /** A literal address in canonical text; an IPv4-mapped IPv6 address becomes dotted IPv4. */
    private fun normalizeIPAddress(address: String): String {
        // Names that are neither IPv6 nor dotted IPv4 are returned unchanged, so this never
        // triggers a DNS lookup.
        val bare = address.removePrefix("[").removeSuffix("]").substringBefore('%')
        if (bare.isEmpty() || (':' !in bare && parseIPv4(bare) == null)) return bare
        val bytes = runCatching { InetAddress.getByName(bare).address }.getOrNull() ?: return bare
        return formatIPv6OrV4(bytes) ?: bare
    }

    /** A peer-advertised address worth probing: a literal, neither unspecified nor multicast. */
    private fun isUsableEndpoint(host: String): Boolean {
        // The literal check comes before InetAddress.getByName so host names are rejected without
        // a DNS lookup.
        if (host.isEmpty() || (':' !in host && parseIPv4(host) == null)) return false
        val address = runCatching { InetAddress.getByName(host) }.getOrNull() ?: return false
        return !address.isAnyLocalAddress && !address.isMulticastAddress
    }

    /** A local interface address worth publishing: usable and not loopback or link-local. */
    private fun isPublishableLocalEndpoint(host: String): Boolean {
        // Strips a zone suffix before checking loopback and link-local.
        if (!isUsableEndpoint(host)) return false
        val address = runCatching { InetAddress.getByName(host.substringBefore('%')) }.getOrNull() ?: return false
        return !address.isLoopbackAddress && !address.isLinkLocalAddress
    }

    private fun isBareDERPHostname(hostName: String): Boolean = ':' !in hostName && '.' !in hostName

    private fun isDemotedForDirectQuality(nodeKeyHex: String): Boolean {
        // Looked up by lowercase key, the same key tickAll stores under.
        val until = lock.withLock { qualityDemotedUntil[nodeKeyHex.lowercase()] } ?: return false
        return nowUptimeMillis() < until
    }

    /** Whether [transport] is still the client for [region] (null: the home client). */
    private fun ownsDERPClient(transport: KLTailscaleDERPTransport, region: Int?): Boolean =
        if (region == null) derp === transport else regionClients[region] === transport

    /** Marks the current home region failed; the next ensureDERP may move to a fallback region. */
    private fun noteHomeFailureLocked() {
        // With 3 strikes, the third consecutive failure on a region marks it failed; ensureDERP
        // then moves to a fallback region.
        homeReconnectStreak++
        val region = currentDERPRegion
        if (region > 0 && homeReconnectStreak >= HOME_DERP_FAILURE_STRIKES) failedHomeRegions.add(region)
    }

    private fun noteObservedRelayRegion(region: Int, nodeKeyHex: String) {
        // Region 0 or an empty key is not recorded.
        if (region <= 0 || nodeKeyHex.isEmpty()) return
        observedRelayRegion[nodeKeyHex] = region
        observedRelaySeenUptime[nodeKeyHex] = nowUptimeMillis()
    }

    /** Logs a peer whose handshake has not completed within 30 s of being stalled. */
    private fun noteHandshakeProgressForPeer(entry: PeerEntry, now: Long) {
        // Stall tracking is cleared once the session is established or the peer has no active
        // tunnel.
        val hex = entry.nodeKeyHex
        if (entry.peer.sessionEstablished || !entry.peer.hasActiveTunnel) {
            lock.withLock { handshakeStalledSince.remove(hex) }
            return
        }
        val since = lock.withLock { handshakeStalledSince.getOrPut(hex) { now } }
        // Logs once per stall: setting the start to 0 makes later ticks skip the check until the
        // entry is cleared.
        if (since > 0 && now - since >= HANDSHAKE_STALL_TIMEOUT_MS) {
            lock.withLock { handshakeStalledSince[hex] = 0L }
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                KLLogManager.logFromCaller({ "[Tailscale] peer ${hex.take(12)} has not completed a handshake in 30s" }, level)
            }
        }
    }

    private fun notifyEndpointsChanged(previous: List<String>) {
        val current = mutableEndpoints.toList()
        // Lists are compared by content, so a rebuild with the same endpoints does not notify.
        if (current != previous) endpointsChangedHandler?.invoke(current)
    }

    /** Local interface addresses with the raw UDP port, kept after the STUN-learned endpoints. */
    private fun publishLocalEndpoints() {
        // Does nothing without a raw socket that reports a local port. It keeps STUN endpoints and
        // local endpoints that are still present, and appends new local ones in provider order, at
        // most 8 after scope suffixes are removed.
        val port = rawUDP?.localEndpoint?.let { parseEndpoint(it)?.second } ?: return
        val previous = mutableEndpoints.toList()
        val local = localAddressProvider()
            .map { it.substringBefore('%') }
            .filter { isPublishableLocalEndpoint(it) }
            .distinct()
            .take(MAX_LOCAL_ENDPOINTS)
            .map { formatEndpoint(it, port) }
        lock.withLock {
            mutableEndpoints.removeAll { it !in stunEndpointOrder && it !in local }
            for (endpoint in local) if (endpoint !in mutableEndpoints) mutableEndpoints.add(endpoint)
        }
        notifyEndpointsChanged(previous)
    }

    /** Drops STUN endpoints not confirmed within the maximum age. */
    private fun pruneStaleSTUNEndpoints() {
        // Default maximum age is 310 s; endpoints without a timestamp are kept.
        val maxAgeNanos = (stunEndpointMaxAgeMillisForTesting ?: STUN_ENDPOINT_MAX_AGE_MILLIS) * 1_000_000L
        val now = System.nanoTime()
        lock.withLock {
            for (endpoint in stunEndpointOrder.toList()) {
                val seen = stunEndpointSeenNanos[endpoint] ?: continue
                if (now - seen <= maxAgeNanos) continue
                stunEndpointOrder.remove(endpoint)
                stunEndpointSeenNanos.remove(endpoint)
                mutableEndpoints.remove(endpoint)
                KLLogInfo(PruneStaleSTUNEndpointsInfo(endpoint))
            }
        }
    }

    private fun receiveRawUDPPacket(data: ByteArray, host: String, port: Int) = demuxIncomingUDP(data, host, port)

    /** The reply to the IPv6 home STUN probe: records the mapped IPv6 endpoint. */
    private fun handleSTUNResponseV6(packet: ByteArray) {
        // The v6 transaction is cleared on the first valid reply, so duplicate replies are
        // ignored.
        val txId6 = stunTxID6 ?: return
        val response = KLTailscaleSTUNClient.parseResponse(packet, txId6) ?: return
        stunTxID6 = null
        workingIPv6Fact = true
        val endpoint = formatEndpoint(response.address, response.port)
        KLLogInfo(HandleSTUNResponseV6Info(endpoint, this))
        if (addSTUNEndpoint(endpoint)) endpointsChangedHandler?.invoke(mutableEndpoints.toList())
    }

    private fun finishLatencyProbeLocked() = finishLatencyProbe()

    /**
     * Rebinding comes first so the DERP reconnect runs over the new egress.
     */
    private fun handleEgressChanged() {
        rebindRawUDPForEgressChange()
        reconnectDERPToHome()
    }

    /** Sends a STUN binding request to each of [endpoints] so their NAT mappings open. */
    private fun stunPingExplicit(endpoints: List<String>) {
        val raw = rawUDP ?: return
        for (endpoint in endpoints) {
            val (host, port) = parseEndpoint(endpoint) ?: continue
            // A fresh binding request per endpoint; its reply has no matching transaction and is
            // dropped by handleSTUNResponse.
            runCatching { raw.send(KLTailscaleSTUNClient.buildBindingRequest(), host, port) }
        }
    }

    private fun engageLatencyReprobe() = probeDERPLatencies()

    /** TCP connect time to a DERP node in milliseconds, or null when it does not connect in [budgetMs]. */
    private fun measureTCPConnectRTT(regionID: Int, host: String, port: Int, budgetMs: Int): Long? {
        // Registers the socket under its region so a cancel can close it mid-connect; the connect
        // timeout is the budget, at least 1 ms.
        val socket = Socket()
        tcpLatencyFallbackSockets[regionID] = socket
        return try {
            val started = System.nanoTime()
            socket.connect(java.net.InetSocketAddress(host, port), budgetMs.coerceAtLeast(1))
            (System.nanoTime() - started) / 1_000_000L
        } catch (_: Exception) {
            null
        } finally {
            // The two-argument remove leaves a newer socket for the same region in place.
            tcpLatencyFallbackSockets.remove(regionID, socket)
            runCatching { socket.close() }
        }
    }

    companion object {
        private const val MAX_DISCOVERED_ENDPOINTS = 16

        /**
         * Period of tickAll on the scheduler.
         */
        private const val TICK_INTERVAL_MILLIS = 100L

        private const val STUN_REFRESH_SECONDS = 120L

        private const val STUN_MAX_FAST_RETRIES = 5

        private const val STUN_TIMEOUT_SECONDS = 5L

        /**
         * Cap on STUN-learned endpoints kept by addSTUNEndpoint.
         */
        private const val MAX_STUN_ENDPOINTS = 8
        /**
         * Age after which pruneStaleSTUNEndpoints drops an unconfirmed STUN endpoint.
         */
        private const val STUN_ENDPOINT_MAX_AGE_MILLIS = 310_000L
        private const val STUN_FRESH_FOR_CMM_MILLIS = 27_000L

        /**
         * How long a handshake may stall before noteHandshakeProgressForPeer logs it.
         */
        private const val HANDSHAKE_STALL_TIMEOUT_MS = 30_000L

        private const val DERP_FAKE_HOST = "127.3.3.40"

        /**
         * Cap on local interface endpoints published by publishLocalEndpoints.
         */
        private const val MAX_LOCAL_ENDPOINTS = 8

        private const val LATENCY_REPROBE_INTERVAL_MS = 5L * 60L * 1000L

        private const val OBSERVED_RELAY_ROUTE_MAX_AGE_MS = 5L * 60L * 1000L

        private const val OBSERVED_RELAY_REFRESH_MS = 30L * 1000L

        private const val REGION_CLIENT_SWEEP_INTERVAL_MS = 30_000L
        private const val REGION_CLIENT_IDLE_TIMEOUT_MS = 60_000L

        /**
         * Period of checkDERPLiveness.
         */
        private const val DERP_LIVENESS_INTERVAL_MILLIS = 30_000L

        private const val DERP_RECONNECT_DELAY_MILLIS = 2_000L
        /**
         * Consecutive failures that mark the home region failed in noteHomeFailureLocked.
         */
        private const val HOME_DERP_FAILURE_STRIKES = 3

        private const val DERP_FIRST_RECONNECT_DELAY_MILLIS = 250L
        private const val DERP_MAX_RECONNECT_DELAY_MILLIS = 60_000L

        private const val DIRECT_QUALITY_WINDOW_MS = 10_000L

        private const val DIRECT_QUALITY_ROUNDS_THRESHOLD = 8L

        private const val DIRECT_QUALITY_COOLDOWN_BASE_MS = 2L * 60L * 1000L
        private const val DIRECT_QUALITY_COOLDOWN_MAX_MS = 15L * 60L * 1000L

        private const val RELAY_ALLOCATION_RETRY_MS = 30_000L
        private const val EXIT_RELAY_KEEPALIVE_SECONDS = 30.0
        private const val EXIT_RELAY_IDLE_TIMEOUT_MS = 10L * 60L * 1000L

        private const val LATENCY_PROBE_SAMPLES = 3
        private const val LATENCY_PROBE_SAMPLE_GAP_MS = 250L
        private const val LATENCY_PROBE_WINDOW_MS = 2_500L

        private fun stripEndpointScope(it: String): String =
            it.substringBefore('%')

        private fun formatLocalEndpoint(
            it: String,
            port: Int,
            gateway: KLTailscaleMagicSock,
        ): String =
            gateway.formatEndpoint(it, port)

        /**
         * Clears the finished future first so scheduleHomeDERPReconnect can schedule the next step
         * when this attempt fails.
         */
        private fun resetHomeReconnectAndRetry(gateway: KLTailscaleMagicSock) {
            gateway.lock.withLock { gateway.homeReconnectFuture = null }
            if (gateway.ensureDERP() == null) {
                gateway.scheduleHomeDERPReconnect()
            }
        }

        /**
         * Runs the probe only if no start, stop, rebind or newer schedule changed the generation
         * or token after scheduling.
         */
        private fun runSTUNProbeIfCurrent(
            generation: Int,
            gateway: KLTailscaleMagicSock,
            token: Int,
        ) {
            if (generation != gateway.stunGeneration || token != gateway.stunScheduleToken) {
                return
            }
            gateway.startSTUNProbe()
        }

        /**
         * Skipped after stop or when another probe has changed the token.
         */
        private fun runLatencyProbeIfCurrent(
            token: Int,
            gateway: KLTailscaleMagicSock,
        ) {
            if (token != gateway.latencyProbeToken || gateway.scheduler == null) {
                return
            }
            gateway.probeDERPLatencies()
        }

        /**
         * Timeout scheduled by startSTUNProbe after each home STUN request.
         */
        private const val DEFAULT_STUN_TIMEOUT_NS: Long = 5_000_000_000L
        /**
         * Period of the idle sweep over pooled region clients.
         */
        private const val REGION_SWEEP_EVERY_MS: Long = 30_000L

        const val DERP_GRACE_SEND_DELTA_THRESHOLD: Int = 128

        // 取 WireGuard 索引中的 peer 部分
        private fun peerIndexOf(index: Int): Int =
            (WireGuardConstants.peerIndexMask and index.toUInt()).toInt()
    }
}

/**
 * 枚举本机可用的非回环地址，跳过隧道/虚拟/桥接类网卡。
 * 枚举失败时返回空列表。
 */
internal fun enumerateTailscaleLocalAddresses(): List<String> {
    // Collects addresses from interfaces that are up and not loopback, skipping interface names
    // with the listed prefixes (matched case-insensitively). Link-local and scoped addresses are
    // still included. Any enumeration error discards the partial list and returns an empty one.
    val addresses = ArrayList<String>()
    try {
        val interfaces = NetworkInterface.getNetworkInterfaces() ?: return emptyList()
        while (interfaces.hasMoreElements()) {
            val networkInterface = interfaces.nextElement()
            val name = networkInterface.name.lowercase(Locale.ROOT)
            if (!name.startsWith("utun") && !name.startsWith("ipsec") && !name.startsWith("bridge") &&
                !name.startsWith("vmnet") && !name.startsWith("vmenet") &&
                !name.startsWith("vnic") && !name.startsWith("awdl") && !name.startsWith("llw") &&
                !name.startsWith("docker") && networkInterface.isUp && !networkInterface.isLoopback
            ) {
                val inetAddresses = networkInterface.inetAddresses
                while (inetAddresses.hasMoreElements()) {
                    val address = inetAddresses.nextElement()
                    if (!address.isLoopbackAddress) {
                        val hostAddress = address.hostAddress
                        if (hostAddress != null) {
                            addresses.add(hostAddress)
                        }
                    }
                }
            }
        }
        return addresses
    } catch (e: Exception) {
    }
    return emptyList()
}
