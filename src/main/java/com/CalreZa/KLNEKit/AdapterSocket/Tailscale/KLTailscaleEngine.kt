package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import ci.g_2
import com.CalreZa.KLNEKit.Configurations.KLPolicyTransferOptions
import com.CalreZa.KLNEKit.Configurations.Rules.KLHost
import com.CalreZa.KLNEKit.TUN.Packet.KLIPv6FragmentReassembler
import java.util.Collections
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

class KLTailscaleEngine private constructor(
    private val controlServer: String,
    @Volatile
    private var authKey: String,
) {
    /**
     * Key derived from the control server; the constructor keeps the raw string separately.
     */
    private val engineKey: String = KLTailscaleKey.canonicalControlServerIdentity(controlServer)
    private val lock: Any = Any()

    @Volatile
    private var started: Boolean = false

    @Volatile
    private var warnedTailnetLock: Boolean = false

    @Volatile
    private var lastControlHealthSummary: String? = null

    @Volatile
    private var lastExitNodeDiagnostic: KLTailscaleExitNodeDiagnostic? = null

    private val loggedExitDiagnostics: java.util.concurrent.ConcurrentHashMap.KeySetView<String, Boolean> =
        java.util.concurrent.ConcurrentHashMap.newKeySet()

    @Volatile
    private var lastDNSUnsupportedSummary: String? = null

    @Volatile
    private var lastAppliedHomeDERPHost: String? = null

    @Volatile
    private var lastAppliedHomeDERPPort: Int = 0

    @Volatile
    private var exitDNSResolver: KLTailscaleExitDNS? = null

    @Volatile
    private var currentHomeRegion: Int = 0

    @Volatile
    private var lastError: String? = null

    private val warnedEndpointCollisions: LinkedHashSet<String> = linkedSetOf()

    private val regionSelector: KLTailscaleDERPRegionSelector = KLTailscaleDERPRegionSelector()

    @Volatile
    private var state: KLTailscaleEngineState = KLTailscaleEngineState.Idle

    @Volatile
    private var machineKey: KLTailscaleKeyPair? = null

    @Volatile
    private var nodeKey: KLTailscaleKeyPair? = null

    @Volatile
    private var discoKey: KLTailscaleKeyPair? = null

    @Volatile
    private var magicSock: KLTailscaleMagicSock? = null

    @Volatile
    private var magicSockStopped: Boolean = false

    @Volatile
    private var controlClient: KLTailscaleControlClient? = null

    @Volatile
    private var controlClientOwned: Boolean = false

    @Volatile
    private var hostname: String = ""

    @Volatile
    private var exitNodePeerHex: String? = null

    @Volatile
    private var anyAcceptsRoutes: Boolean = false

    @Volatile
    private var loggedOut: Boolean = false

    @Volatile
    private var mapReaderActiveForTesting: Boolean = false

    @Volatile
    private var failedRestartAttempt: Int = 0

    @Volatile
    private var failedRestartNotBefore: Long = 0L

    @Volatile
    private var reconnectAttempt: Int = 0

    @Volatile
    private var reconnectGeneration: Int = 0

    @Volatile
    private var lastServerKeyPinResult: KLTailscaleServerKeyPinResult? = null

    @Volatile
    private var derpEndpointFactory: g_2? = null

    @Volatile
    private var derpFactory: (() -> Any?)? = null

    @Volatile
    private var rawUDPFactory: (() -> Any?)? = null

    private val clientConfigs: ConcurrentHashMap<String, KLPolicyTransferOptions> = ConcurrentHashMap()

    private val snapshot: AtomicReference<KLTailscaleNetmapSnapshot?> = AtomicReference(null)

    private val packetFilterPassCounter: AtomicLong = AtomicLong(0)

    private val packetFilterDropCounter: AtomicLong = AtomicLong(0)

    private val magicDNSHosts: LinkedHashMap<String, KLHost> = LinkedHashMap()

    private val magicDNSHostsV6: LinkedHashMap<String, KLHost> = LinkedHashMap()

    private val peers: ConcurrentHashMap<String, KLTailscalePeerLike> = ConcurrentHashMap()

    private val peerInfos: ConcurrentHashMap<String, KLTailscalePeerInfo> = ConcurrentHashMap()

    private val ipv6FragmentReassembler: KLIPv6FragmentReassembler = KLIPv6FragmentReassembler().also {
        // When IPv6 reassembly times out, the first fragment and its source are handed on so a
        // fragment-timeout ICMP can be requested.
        it.onReassemblyTimeout = { firstFragment, source -> requestTailscaleFragmentTimeoutICMP(firstFragment, source) }
    }

    private val boundPeersByIPv4: ConcurrentHashMap<String, KLTailscalePeerLike> = ConcurrentHashMap()

    /**
     * Daemon threads keep neither executor from holding the JVM open; the single thread runs
     * control tasks one at a time.
     */
    private val controlExecutor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "KLTailscale-Control").apply { isDaemon = true }
    }
    /**
     * Netmap reading runs on its own single thread so it never waits behind control tasks.
     */
    private val mapExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "KLTailscale-MapReader").apply { isDaemon = true }
    }
    private val loggedDisplayMessageIDs: MutableSet<String> = Collections.synchronizedSet(linkedSetOf<String>())

    @Volatile
    private var lastAdvertisedSubnetRoutes: List<String> = emptyList()

    @Volatile
    private var lastTailnetDomains: List<String> = emptyList()

    private var nextTerminalStateObserverID: Long = 0L

    private val terminalStateObservers: LinkedHashMap<Long, (KLTailscaleEngineState, String?) -> Unit> = linkedMapOf()

    @Volatile
    private var credentialStore: KLTailscaleCredentialStore? = null

    @Volatile
    private var keyPersistenceFailed: Boolean = false

    @Volatile
    private var keyRenewalFuture: ScheduledFuture<*>? = null

    @Volatile
    private var keyRotationRetryFuture: ScheduledFuture<*>? = null

    @Volatile
    private var lastKeyRotationNanos: Long = 0L

    @Volatile
    private var pendingDataPlaneRebuild: Boolean = false

    @Volatile
    private var pendingSocketRebind: Boolean = false

    @Volatile
    private var pendingOldNodeKeyHex: String? = null

    // Weakly tracks the registered TCP sockets.
    private val tcpSockets: KLTailscaleWeakRegistry<KLTailscaleTCPSocket> = KLTailscaleWeakRegistry()

    // Number of TCP sockets pinning each peer node key to DERP.
    private val derpPinCounts: MutableMap<String, Int> = Collections.synchronizedMap(linkedMapOf())

    /**
     * Weak keys let a collected socket drop out of this map without an explicit unregister.
     */
    private val derpPinByTCPSocket: MutableMap<KLTailscaleTCPSocket, String> = Collections.synchronizedMap(WeakHashMap())

    private val udpAdapters: KLTailscaleWeakRegistry<KLTailscaleUDPAdapter> = KLTailscaleWeakRegistry()

    /**
     * Uses the engine's current exit node, read at call time.
     */
    fun peerForDestinationIP4(ip: String, acceptRoutes: Boolean): KLTailscalePeerLike? {
        return peerForDestinationIP4(
            ip,
            KLTailscaleRouteOptions(exitNodePeerHex, acceptRoutes),
        )
    }

    fun peerForDestinationIP6(ip: String, acceptRoutes: Boolean): KLTailscalePeerLike? {
        return peerForDestinationIP6(
            ip,
            KLTailscaleRouteOptions(exitNodePeerHex, acceptRoutes),
        )
    }

    fun peerForDestinationIP4(
        ip: String,
        options: KLTailscaleRouteOptions,
    ): KLTailscalePeerLike? {
        // With no netmap yet, nothing routes, not even through an exit node.
        val currentSnapshot = snapshot.get() ?: return null
        val exactPeerInfo = currentSnapshot.peerForIPv4(ip, options.acceptRoutes, false)
        // A peer found by the netmap node key wins over a static IPv4 binding.
        val exactPeer = exactPeerInfo?.nodeKeyHex?.lowercase()?.let(peers::get)
            ?: exactPeerInfo?.let { boundPeersByIPv4[ip] }
        if (exactPeer != null) return exactPeer
        // A per-call exit node overrides the engine-wide one; with neither set, liveExitPeer gets
        // null.
        val explicitExitNodeHex = options.exitNode ?: exitNodePeerHex
        return liveExitPeer(explicitExitNodeHex, currentSnapshot, ipv6 = false)
    }

    fun peerForDestinationIP6(
        ip: String,
        options: KLTailscaleRouteOptions,
    ): KLTailscalePeerLike? {
        val currentSnapshot = snapshot.get() ?: return null
        // IPv6 has no static-binding fallback; only the netmap node key can match.
        val exactPeer = currentSnapshot.peerForIPv6(ip, options.acceptRoutes, false)
            ?.nodeKeyHex
            ?.lowercase()
            ?.let(peers::get)
        if (exactPeer != null) return exactPeer
        val explicitExitNodeHex = options.exitNode ?: exitNodePeerHex
        return liveExitPeer(explicitExitNodeHex, currentSnapshot, ipv6 = true)
    }

    fun registerTCPSocket(socket: KLTailscaleTCPSocket) {
        registerTCPSocket(socket, remoteNodeKeyHexHint = null)
    }

    fun registerTCPSocket(
        socket: KLTailscaleTCPSocket,
        remoteNodeKeyHexHint: String?,
    ) {
        tcpSockets.add(socket)
        // Only forced-DERP sockets with a non-empty hint take a pin. Re-registering without a hint
        // keeps any earlier pin.
        if (socket.routeOptions.forceDERP && !remoteNodeKeyHexHint.isNullOrEmpty()) {
            val nextKey = remoteNodeKeyHexHint.lowercase()
            val previousKey = derpPinByTCPSocket[socket]
            // Release the previous pin when the socket is rebound to another peer.
            if (previousKey != null && previousKey != nextKey) {
                removeDERPPinForPeerNodeKeyHex(previousKey)
            }
            // Re-registering with the same key adds nothing, so each socket counts at most once
            // per peer.
            if (previousKey != nextKey) {
                derpPinByTCPSocket[socket] = nextKey
                addDERPPinForPeerNodeKeyHex(nextKey)
            }
        }
    }

    /**
     * Indices cycle through 1..0xFFFFFF and 0 is never returned. From 0xFFFFFF the next value
     * masks to 0 (0x1000000 and 0xFFFFFF), so the loop runs again and yields 1.
     */
    private fun allocatePeerIndex(): Int {
        while (true) {
            val next = peerIndexCounter.updateAndGet { current ->
                ((current + 1) and PEER_INDEX_MASK)
            }
            if (next != 0) return next
        }
    }

    private val peerIndexCounter: AtomicInteger = AtomicInteger(0)

    private val readyCallbacks: ConcurrentLinkedQueue<() -> Unit> = ConcurrentLinkedQueue()

    /**
     * True if at least one client config asks for it; false when there are no configs.
     */
    private fun anyClientWantsDirectQualityGuard(): Boolean =
        clientConfigs.values.any { it.tailscaleDirectQualityGuard }

    /**
     * True if at least one client config asks for it; false when there are no configs.
     */
    private fun anyClientWantsPeerRelay(): Boolean =
        clientConfigs.values.any { it.tailscalePeerRelay }

    companion object {
        private const val KEY_RENEWAL_LEAD_SECONDS = 45L
        private const val KEY_RENEWAL_MIN_INTERVAL_SECONDS = 60L
        private const val KEY_ROTATION_RETRY_INTERVAL_SECONDS = 60L
        /**
         * Failed-restart delays start at 5 seconds and are capped at 300 seconds.
         */
        private const val FAILED_RESTART_BASE_DELAY_MS = 5_000L
        private const val FAILED_RESTART_MAX_DELAY_MS = 300_000L
        /**
         * Bit values of the SYN (0x02) and ACK (0x10) flags in a TCP header.
         */
        private const val TCP_FLAG_SYN = 0x02
        private const val TCP_FLAG_ACK = 0x10

        private const val HOME_DERP_FRAME_HOLD_MILLIS = 130_000L

        private const val PEER_INDEX_MASK = 0x00FF_FFFF

        const val DEFAULT_PROBE_TIMEOUT_MILLIS = 15_000L

        private val engines: java.util.concurrent.ConcurrentHashMap<String, KLTailscaleEngine> =
            java.util.concurrent.ConcurrentHashMap()

    }
}
