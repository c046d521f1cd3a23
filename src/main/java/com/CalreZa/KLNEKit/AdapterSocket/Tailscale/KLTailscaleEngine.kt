/*
 * Runs one node per control server. A shared registry hands out one engine per canonical
 * control-server identity. Each engine loads or creates its machine, node and disco keys and
 * registers with the control server. It turns every netmap it receives into MagicDNS host entries,
 * a configured magic socket, per-peer tunnels and a scheduled key renewal. Connecting, applying
 * netmaps, reconnect backoff and key rotation are queued on one control thread; the blocking map
 * stream runs on a separate reader thread, and when it ends it hands control back to the control
 * thread. Inbound packets pass source, TSMP and packet-filter checks before reaching the
 * registered TCP sockets and UDP adapters, while outbound lookups pick a peer by destination
 * address or exit node in the current snapshot. start(), stop(), networkChanged() and logout()
 * move the engine between Idle, Starting, Running and Failed.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import com.CalreZa.KLNEKit.Configurations.KLPolicyTransferOptions
import com.CalreZa.KLNEKit.Configurations.Rules.KLHost
import com.CalreZa.KLNEKit.DNS.KLDNSManager
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLReportManager
import com.CalreZa.KLNEKit.TUN.Packet.KLIPv6FragmentReassembler
import com.CalreZa.KLNEKit.TUN.Packet.KLIPv6PacketParser
import com.CalreZa.KLNEKit.Utils.KLLwIPEventLoop
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationCenter
import java.net.InetAddress
import java.net.URI
import java.util.Collections
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Locale
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.min

/**
 * Drives one control server's node: it chooses the home DERP region, keeps MagicDNS entries in
 * step with the netmap and schedules node-key renewal. Most fields are volatile because the
 * executor and the DERP factory read them on other threads.
 *
 * Keys load, generate and persist per controlServer, so each control server keeps its own machine,
 * node and disco identity.
 *
 * Control work runs serially on controlExecutor, and the blocking map stream runs on mapExecutor.
 * The current client is published together with controlClientOwned under lock, so callbacks from a
 * replaced client can be recognised and dropped.
 */
class KLTailscaleEngine private constructor(
    val controlServer: String,
    @Volatile
    private var authKey: String,
) {
    /**
     * Key under which this engine sits in the companion registry; detachClientToken and logout
     * compare against the stored instance so they never remove a newer engine registered under the
     * same key.
     */
    private val engineKey: String = KLTailscaleKey.canonicalControlServerIdentity(controlServer)

    /**
     * Guards the fields that must change together: the controlClient/controlClientOwned pair,
     * reconnectGeneration, the failed-restart backoff, the terminal-state observers, the MagicDNS
     * tables and the endpoint-collision set.
     */
    private val lock: Any = Any()

    /**
     * True between start() and stop(); tasks already queued on the executors check it first, so
     * work that arrives after stop() is dropped.
     */
    @Volatile
    private var started: Boolean = false

    /**
     * Set after the Tailnet Lock warning is logged and cleared when control reports it disabled,
     * so the warning repeats only after a disable/enable cycle.
     */
    @Volatile
    private var warnedTailnetLock: Boolean = false

    /**
     * Last joined health text from control; a repeated identical text is not logged again.
     */
    @Volatile
    private var lastControlHealthSummary: String? = null

    /**
     * Most recent exit-node problem, exposed through diagnosticsSnapshot and cleared with each
     * applied netmap.
     */
    @Volatile
    private var lastExitNodeDiagnostic: KLTailscaleExitNodeDiagnostic? = null

    /**
     * Keys of the form "label|family" already reported by diagnoseUnusableExitNode during the
     * current netmap.
     */
    private val loggedExitDiagnostics: java.util.concurrent.ConcurrentHashMap.KeySetView<String, Boolean> =
        java.util.concurrent.ConcurrentHashMap.newKeySet()

    /**
     * Last DNS-unsupported summary logged, so an unchanged summary in later netmaps stays silent.
     */
    @Volatile
    private var lastDNSUnsupportedSummary: String? = null

    /**
     * Host and port last installed as the home DERP target; applyHomeDERPRegion compares against
     * them to tell a same-region host change from no change.
     */
    @Volatile
    private var lastAppliedHomeDERPHost: String? = null

    @Volatile
    private var lastAppliedHomeDERPPort: Int = 0

    /**
     * Created lazily by resolveHostViaExitDNS while Running and invalidated by stop().
     */
    @Volatile
    private var exitDNSResolver: KLTailscaleExitDNS? = null

    /**
     * Home DERP region currently applied to the magic socket; 0 means none has been chosen yet.
     */
    @Volatile
    private var currentHomeRegion: Int = 0

    /**
     * Latest failure text; kept when transitionToFailed gets null and cleared on reaching Running.
     */
    @Volatile public var lastError: String? = null
        private set

    /**
     * Collision IDs already warned about; capped at 64 entries and not cleared by stop().
     */
    private val warnedEndpointCollisions: LinkedHashSet<String> = linkedSetOf()

    /**
     * Picks the home region from a map of region ID to round-trip time.
     */
    private val regionSelector: KLTailscaleDERPRegionSelector = KLTailscaleDERPRegionSelector()

    /**
     * Written under lock by the lifecycle methods, read without it by routing and diagnostics.
     */
    @Volatile
    var state: KLTailscaleEngineState = KLTailscaleEngineState.Idle
        private set

    /**
     * Loaded from or persisted to credentialStore by ensureKeys; zeroed and dropped only by
     * logout().
     */
    @Volatile
    private var machineKey: KLTailscaleKeyPair? = null

    /**
     * Replaced by rotateNodeKey; readers such as the DERP factory read it at dial time, so they
     * pick up a rotated key.
     */
    @Volatile public var nodeKey: KLTailscaleKeyPair? = null
        private set

    /**
     * Disco key passed to the magic socket and the control client; persisted on a best-effort
     * basis.
     */
    @Volatile
    private var discoKey: KLTailscaleKeyPair? = null

    /**
     * Created on the first configured netmap and set back to null on stop, network change or
     * data-plane rebuild.
     */
    @Volatile public var magicSock: KLTailscaleMagicSock? = null
        private set

    /**
     * Set by networkChanged(); only clearMagicSockStopped() resets it.
     */
    @Volatile public var magicSockStopped: Boolean = false
        private set

    /**
     * Current control client; replaced or cleared under lock together with controlClientOwned.
     */
    @Volatile public var controlClient: KLTailscaleControlClient? = null
        private set

    /**
     * True while controlClient belongs to the running connection attempt; callbacks from the
     * client drop their work once this is false.
     */
    @Volatile
    private var controlClientOwned: Boolean = false

    /**
     * Name sent with registration and net-info updates; filled on the first start() if still
     * empty.
     */
    @Volatile
    var hostname: String = ""

    /**
     * Raw exit-node target string from the start options; resolved through matchExitTargetPeer, so
     * it may be a key, address or name.
     */
    @Volatile public var exitNodePeerHex: String? = null
        private set

    /**
     * Whether any client accepts subnet routes; used by isTailnetDestinationIP4/IP6.
     */
    @Volatile public var anyAcceptsRoutes: Boolean = false

    /**
     * Once true, start() and startControlConnection() return at once and handleNodeKeyExpired does
     * nothing.
     */
    @Volatile
    private var loggedOut: Boolean = false

    @Volatile internal var mapReaderActiveForTesting: Boolean = false
        private set

    /**
     * Failed-restart backoff state: the number of restarts after failure and the wall-clock time
     * before which start() ignores another one.
     */
    @Volatile
    private var failedRestartAttempt: Int = 0

    @Volatile
    private var failedRestartNotBefore: Long = 0L

    /** Attempt number of the current control reconnect. */
    @Volatile public var reconnectAttempt: Int = 0
        private set

    /**
     * Bumped to invalidate every reconnect already scheduled; a scheduled task runs only if the
     * value it captured is still current.
     */
    @Volatile
    private var reconnectGeneration: Int = 0

    /**
     * Outcome of the last server machine-key pin check.
     */
    @Volatile public var lastServerKeyPinResult: KLTailscaleServerKeyPinResult? = null
        private set

    /**
     * Optional factory for (host, port, useTLS, node key); tried first when the home DERP
     * transport is built.
     */
    @Volatile
    var derpEndpointFactory: ((String, Int, Boolean, KLTailscaleKeyPair) -> KLTailscaleDERPTransport?)? = null

    /**
     * Fallback DERP transport thunk; also required before configureMagicSockFromSnapshot creates a
     * magic socket at all.
     */
    @Volatile
    var derpFactory: (() -> KLTailscaleDERPTransport)? = null

    /**
     * Applied to the magic socket after each start when set.
     */
    @Volatile
    var rawUDPFactory: (() -> KLTailscaleRawUDPTransport)? = null

    /**
     * Options per client token; several clients share the engine, and aggregate flags (accept
     * routes, exit targets, quality guard, peer relay) are derived from all of them.
     */
    private val clientConfigs: ConcurrentHashMap<String, KLPolicyTransferOptions> = ConcurrentHashMap()

    /**
     * Latest netmap; null before the first one and after stop().
     */
    public val snapshot: AtomicReference<KLTailscaleNetmapSnapshot?> = AtomicReference(null)

    /**
     * Counts new inbound TCP connections allowed or refused by the netmap packet filter.
     */
    private val packetFilterPassCounter: AtomicLong = AtomicLong(0)

    private val packetFilterDropCounter: AtomicLong = AtomicLong(0)

    /**
     * MagicDNS names currently registered with KLDNSManager, keyed by lowercased name without
     * trailing dot; one table for IPv4 and one for IPv6.
     */
    private val magicDNSHosts: LinkedHashMap<String, KLHost> = LinkedHashMap()

    private val magicDNSHostsV6: LinkedHashMap<String, KLHost> = LinkedHashMap()

    /**
     * Live tunnel objects keyed by lowercased node key hex.
     */
    private val peers: ConcurrentHashMap<String, KLTailscalePeerLike> = ConcurrentHashMap()

    /**
     * Netmap descriptors keyed like peers; used for the inbound source checks in
     * dispatchInboundPacket.
     */
    private val peerInfos: ConcurrentHashMap<String, KLTailscalePeerInfo> = ConcurrentHashMap()

    /**
     * Reassembles inbound IPv6 fragments per peer; on timeout it asks the peer for an ICMPv6 Time
     * Exceeded reply through the companion helper.
     */
    private val ipv6FragmentReassembler: KLIPv6FragmentReassembler = KLIPv6FragmentReassembler().also {
        it.onReassemblyTimeout = { firstFragment, source -> sendReassemblyTimeExceeded(this, firstFragment, source) }
    }

    /**
     * Static IPv4 to peer bindings; consulted only after the netmap has matched the address to a
     * peer info without a live peer.
     */
    private val boundPeersByIPv4: ConcurrentHashMap<String, KLTailscalePeerLike> = ConcurrentHashMap()

    /**
     * Single daemon thread that serialises control work and all scheduled timers (reconnect, key
     * renewal, rotation retry).
     */
    private val controlExecutor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "KLTailscale-Control").apply { isDaemon = true }
    }

    /**
     * Single daemon thread for the blocking map stream, so a long read never holds up the control
     * thread.
     */
    private val mapExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "KLTailscale-MapReader").apply { isDaemon = true }
    }

    /**
     * IDs of control display messages already logged.
     */
    private val loggedDisplayMessageIDs: MutableSet<String> = Collections.synchronizedSet(linkedSetOf<String>())

    /**
     * Last subnet routes and tailnet domains posted as notifications; a change in the next netmap
     * triggers a new post.
     */
    @Volatile
    private var lastAdvertisedSubnetRoutes: List<String> = emptyList()

    @Volatile
    private var lastTailnetDomains: List<String> = emptyList()

    /**
     * Observer IDs grow from 1; the map holds callbacks waiting for Running or Failed and is
     * guarded by lock.
     */
    private var nextTerminalStateObserverID: Long = 0L

    private val terminalStateObservers: LinkedHashMap<Long, (KLTailscaleEngineState, String?) -> Unit> = linkedMapOf()

    /**
     * Persists keys, the old-node-key marker and the server key pin per control server; when null,
     * keys live only in memory.
     */
    @Volatile
    var credentialStore: KLTailscaleCredentialStore? = null

    /**
     * Set when a generated or rotated key could not be saved; cleared only by logout.
     */
    @Volatile public var keyPersistenceFailed: Boolean = false
        private set

    /**
     * Pending proactive renewal; at most one, since arming cancels the previous one.
     */
    @Volatile
    private var keyRenewalFuture: ScheduledFuture<*>? = null

    @Volatile
    private var keyRotationRetryFuture: ScheduledFuture<*>? = null

    /**
     * System.nanoTime() of the last adopted rotation; 0 until then; keeps renewals at least 60
     * seconds apart.
     */
    @Volatile
    private var lastKeyRotationNanos: Long = 0L

    /**
     * Tells the next startControlConnection to tear down the socket, peers and UDP adapters before
     * connecting; cleared once a netmap has been applied.
     */
    @Volatile
    private var pendingDataPlaneRebuild: Boolean = false

    /**
     * Set when the data plane goes away while TCP sockets exist; the next peer sync asks those
     * sockets to rebind.
     */
    @Volatile
    private var pendingSocketRebind: Boolean = false

    /**
     * Public hex of the node key being replaced, kept until control reports the new key as ours.
     */
    @Volatile public var pendingOldNodeKeyHex: String? = null
        private set

    // Weakly tracks the registered TCP sockets.
    private val tcpSockets: KLTailscaleWeakRegistry<KLTailscaleTCPSocket> = KLTailscaleWeakRegistry()

    // Number of TCP sockets pinning each peer node key to DERP.
    private val derpPinCounts: MutableMap<String, Int> = Collections.synchronizedMap(linkedMapOf())

    /**
     * Which peer each force-DERP socket has pinned; weak keys so the map does not keep a socket
     * alive.
     */
    private val derpPinByTCPSocket: MutableMap<KLTailscaleTCPSocket, String> = Collections.synchronizedMap(WeakHashMap())

    /**
     * Weakly held UDP adapters; each one gets every inbound packet.
     */
    private val udpAdapters: KLTailscaleWeakRegistry<KLTailscaleUDPAdapter> = KLTailscaleWeakRegistry()

    /**
     * Source for peer indexes; see allocatePeerIndex.
     */
    private val peerIndexCounter: AtomicInteger = AtomicInteger(0)

    /**
     * Callbacks waiting for the engine to finish starting; drained on Running, Failed or stop().
     */
    private val readyCallbacks: ConcurrentLinkedQueue<() -> Unit> = ConcurrentLinkedQueue()



    internal val authKeyForTesting: String get() = authKey

    /**
     * Null unless Running, so stale socket data is not reported after stop or failure.
     */
    public val natClassV4: String?
        get() = if (state == KLTailscaleEngineState.Running) magicSock?.natClassV4 else null

    public val natClassV6: String?
        get() = if (state == KLTailscaleEngineState.Running) magicSock?.natClassV6 else null

    /**
     * -1.0 means no measurement: the engine is not Running or there is no magic socket.
     */
    public val homeDERPRTTMillis: Double
        get() = if (state == KLTailscaleEngineState.Running) {
            magicSock?.homeDERPRTTMillis ?: -1.0
        } else {
            -1.0
        }

    public val packetFilterDropCount: Long get() = packetFilterDropCounter.get()

    public val packetFilterPassCount: Long get() = packetFilterPassCounter.get()

    // MARK: - Test hooks

    internal val controlExecutorShutdownForTesting: Boolean get() = controlExecutor.isShutdown

    internal val mapExecutorShutdownForTesting: Boolean get() = mapExecutor.isShutdown

    internal val reconnectGenerationForTesting: Int get() = synchronized(lock) { reconnectGeneration }

    internal val pendingSocketRebindForTesting: Boolean get() = pendingSocketRebind

    internal val pendingDataPlaneRebuildForTesting: Boolean get() = pendingDataPlaneRebuild

    internal val currentHomeRegionForTesting: Int get() = currentHomeRegion

    internal val discoKeyForTesting: KLTailscaleKeyPair? get() = discoKey

    internal val ipv6ReassemblyTimeoutMillisForTesting: Long get() = ipv6FragmentReassembler.reassemblyTimeoutMillis

    internal val ipv6ReassemblyEntryCountForTesting: Int get() = ipv6FragmentReassembler.getEntryCountForTesting()

    fun peerForDestinationIP4(ip: String, acceptRoutes: Boolean): KLTailscalePeerLike? {
        // Takes the exit node from the engine-wide setting, so only the accept-routes flag comes
        // from the caller.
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
        // With no netmap nothing is routable, so the lookup answers null.
        val currentSnapshot = snapshot.get() ?: return null
        val exactPeerInfo = currentSnapshot.peerForIPv4(ip, options.acceptRoutes, false)
        // A peer found by the netmap node key wins over a static IPv4 binding.
        val exactPeer = exactPeerInfo?.nodeKeyHex?.lowercase()?.let(peers::get)
            ?: exactPeerInfo?.let { boundPeersByIPv4[ip] }
        if (exactPeer != null) return exactPeer
        // No exact tailnet peer: the per-call exit node, or else the engine's, carries the
        // traffic; liveExitPeer logs why if that peer is unusable.
        val explicitExitNodeHex = options.exitNode ?: exitNodePeerHex
        return liveExitPeer(explicitExitNodeHex, currentSnapshot, ipv6 = false)
    }

    fun peerForDestinationIP6(
        ip: String,
        options: KLTailscaleRouteOptions,
    ): KLTailscalePeerLike? {
        // Unlike IPv4 there is no static-binding fallback; only a live peer keyed by the netmap
        // node key counts.
        val currentSnapshot = snapshot.get() ?: return null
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
        // The socket is tracked even when no pin applies; pinning needs forceDERP and a non-empty
        // peer key hint.
        tcpSockets.add(socket)
        if (socket.routeOptions.forceDERP && !remoteNodeKeyHexHint.isNullOrEmpty()) {
            val nextKey = remoteNodeKeyHexHint.lowercase()
            val previousKey = derpPinByTCPSocket[socket]
            // Release the previous pin when the socket is rebound to another peer.
            if (previousKey != null && previousKey != nextKey) {
                removeDERPPinForPeerNodeKeyHex(previousKey)
            }
            // Registering again with the same peer leaves the pin count untouched, so repeated
            // calls never inflate it.
            if (previousKey != nextKey) {
                derpPinByTCPSocket[socket] = nextKey
                addDERPPinForPeerNodeKeyHex(nextKey)
            }
        }
    }

    /**
     * Indexes wrap within 24 bits and skip 0: from 0xFFFFFF the masked next value is 0, so the
     * loop goes round once more and returns 1.
     */
    private fun allocatePeerIndex(): Int {
        while (true) {
            val next = peerIndexCounter.updateAndGet { current ->
                ((current + 1) and PEER_INDEX_MASK)
            }
            if (next != 0) return next
        }
    }

    /**
     * Any one client asking turns the feature on for the shared socket; these are read only when
     * configureMagicSockFromSnapshot creates it.
     */
    private fun anyClientWantsDirectQualityGuard(): Boolean =
        clientConfigs.values.any { it.tailscaleDirectQualityGuard }

    private fun anyClientWantsPeerRelay(): Boolean =
        clientConfigs.values.any { it.tailscalePeerRelay }

    private fun applyHomeDERPRegion(
        snapshot: KLTailscaleNetmapSnapshot,
        explicitRegion: Int? = null,
        allowMove: Boolean = true
    ) {
        // Without both a socket and a DERP map nothing changes, not even currentHomeRegion.
        val magic = magicSock ?: return
        val derpMap = snapshot.derpMap ?: return
        val previousPreferredRegion = currentHomeRegion
        // An explicit region comes from a latency pick or the socket's own region change;
        // otherwise the region control reports for us is the starting candidate.
        var targetRegion = explicitRegion ?: snapshot.selfHomeDERP

        // Stickiness: without an explicit region the current home is kept while its preferred node
        // still exists, so a netmap naming another region does not move us.
        if (explicitRegion == null) {
            val currentRegion = if (currentHomeRegion > 0) derpMap.regions[currentHomeRegion] else null
            val currentRegionPreferredNodeExists = currentRegion?.preferredDERPNode() != null
            if (currentHomeRegion > 0 && currentRegionPreferredNodeExists) {
                targetRegion = currentHomeRegion
            }
        }

        // Fallback when the candidate is unset or has no preferred node: the lowest-numbered
        // region selectable as home, e.g. regions 3, 7 and 12 give 3; none gives 0.
        if (targetRegion <= 0 || derpMap.regions[targetRegion]?.preferredDERPNode() == null) {
            targetRegion = derpMap.regions.values
                .filter { it.selectableAsHome() }
                .minByOrNull { it.regionID }
                ?.regionID
                ?: 0
        }

        // No usable region or node: the socket keeps its previous DERP setup.
        if (targetRegion <= 0) return
        val region = derpMap.regions[targetRegion] ?: return
        val node = region.preferredDERPNode() ?: region.nodes.firstOrNull()
            ?: return

        // Plain prefix test on the lowercased URL: only a URL starting with "https" counts as
        // TLS-authenticated control.
        val isHTTPSControlAuthority = controlServer.lowercase().startsWith("https")
        // For a non-HTTPS control server its own host and port are kept as the embedded-DERP dial
        // target; URI.port is -1 when absent, which becomes 80.
        val fallbackHost = if (!isHTTPSControlAuthority) {
            val uri = runCatching { URI(controlServer) }.getOrNull()
            uri?.host?.takeIf { it.isNotEmpty() }
        } else {
            null
        }
        val fallbackPort = if (!isHTTPSControlAuthority) {
            val uri = runCatching { URI(controlServer) }.getOrNull()
            uri?.port?.takeIf { it > 0 } ?: 80
        } else {
            0
        }

        val resolvedHost: String
        val resolvedPort: Int
        val useTLS: Boolean
        val resolvedIPv4: String?
        val resolvedIPv6: String?
        val embeddedDERPIsControlHost: Boolean

        // Three cases: a test node dialed as given without TLS; a public node (or any node behind
        // HTTPS control) with TLS on 443 unless the node names a port; or DERP embedded in a
        // plain-HTTP control server.
        if (node.insecureForTests) {
            resolvedHost = node.hostName
            resolvedPort = if (node.derpPort > 0) node.derpPort else 80
            useTLS = false
            resolvedIPv4 = node.ipv4
            resolvedIPv6 = node.ipv6
            embeddedDERPIsControlHost = false
        } else if (isHTTPSControlAuthority || !derpNodeIsControlEmbedded(node.hostName, controlServer)) {
            resolvedHost = node.hostName
            resolvedPort = if (node.derpPort > 0) node.derpPort else 443
            useTLS = true
            resolvedIPv4 = node.ipv4
            resolvedIPv6 = node.ipv6
            embeddedDERPIsControlHost = false
        } else {
            // DERP is served by the control server itself: dial its host and port without TLS
            resolvedHost = fallbackHost ?: node.hostName
            resolvedPort = if (fallbackPort > 0) fallbackPort else 80
            useTLS = false
            resolvedIPv4 = null
            resolvedIPv6 = null
            embeddedDERPIsControlHost = true
        }

        // For an HTTPS control server these are null and 0.
        val dialHost = fallbackHost
        val dialPort = fallbackPort
        // Despite the name, this means the region changed. Example: previous home 2, target 5
        // gives a region move; same region 2 with a stored host differing from resolvedHost gives
        // isReconnect; the first call has no stored host, so only the region move applies.
        val hostChanged = previousPreferredRegion != targetRegion
        val hostUpdated = lastAppliedHomeDERPHost.isNullOrEmpty() ||
            (lastAppliedHomeDERPHost == resolvedHost && lastAppliedHomeDERPPort == resolvedPort)
        // Same region but a different host or port: the DERP connection must be rebuilt
        val isReconnect = !hostChanged && !lastAppliedHomeDERPHost.isNullOrEmpty() && !hostUpdated

        // Stored before the factory is installed so the next call compares against this host and
        // port.
        currentHomeRegion = targetRegion
        lastAppliedHomeDERPHost = resolvedHost
        lastAppliedHomeDERPPort = resolvedPort

        magic.homeDERPUseTLS = useTLS
        magic.embeddedDERPDialHost = dialHost
        magic.embeddedDERPDialPort = dialPort
        magic.currentDERPRegion = targetRegion

        // The factories are captured now, so changing derpFactory or derpEndpointFactory later
        // affects only factories installed by later calls. nodeKey, by contrast, is read each time
        // the factory runs, so a rotated key is used on the next dial.
        val cachedThunk = derpFactory
        val cachedEndpointFactory = derpEndpointFactory
        val derpHost = resolvedHost
        val derpPort = resolvedPort
        val derpUseTLS = useTLS
        val derpResolvedIPv4 = resolvedIPv4
        val derpResolvedIPv6 = resolvedIPv6
        val derpIsControlEmbedded = embeddedDERPIsControlHost
        magic.setHomeDERPFactory(targetRegion) {
            // Tries the endpoint factory first; if it is absent or returns null, it uses the
            // thunk; with neither, the dial fails with IllegalStateException.
            val currentNodeKey = nodeKey ?: throw IllegalStateException("NodeKey unavailable for DERP")
            var endpointTransport: KLTailscaleDERPTransport? = null
            if (cachedEndpointFactory != null) {
                endpointTransport = cachedEndpointFactory(
                    derpHost, derpPort, derpUseTLS, currentNodeKey
                )
            }
            var transport: KLTailscaleDERPTransport
            if (endpointTransport != null) {
                transport = endpointTransport
            } else if (cachedThunk != null) {
                val thunkTransport = cachedThunk()
                transport = thunkTransport
            } else {
                throw IllegalStateException("DERP factory unavailable")
            }
            // Dial candidates are attached only to the concrete client type; for an embedded DERP
            // the region is passed as null.
            if (transport is KLTailscaleDERPClient) {
                transport.dialCandidates =
                    buildKLTailscaleDERPDialCandidates(
                        derpHost, derpResolvedIPv4, derpResolvedIPv6, derpPort,
                        if (derpIsControlEmbedded) null else region, derpUseTLS
                    )
            }
            transport
        }

        // STUN target: the node's IPv4, else its IPv6, else the DERP host name, on its STUN port
        // or the standard 3478.
        val stunNode = region.preferredSTUNNode()
        val stunHost = stunNode?.let { it.ipv4 ?: it.ipv6 ?: resolvedHost }
        val stunPort = if (stunNode != null && stunNode.stunPort > 0) stunNode.stunPort else 3478
        // Only a literal IP address reaches the first STUN slot; a host name leaves STUN disabled,
        // with port 0.
        val safeStunIPv4 = if (stunHost == null || (!isLiteralIPv4(stunHost) && !isLiteralIPv6(stunHost))) {
            null
        } else {
            stunHost
        }
        // The second slot holds the node's IPv6 literal only when the first slot holds something
        // else; a node with only IPv6 already has it in the first slot, so this is null.
        val safeStunIPv6 = if (safeStunIPv4 != null && safeStunIPv4 != stunNode?.ipv6)
            stunNode?.ipv6?.takeIf { it.isNotEmpty() && isLiteralIPv6(it) }
        else null
        magic.setSTUNServer(
            safeStunIPv4,
            if (safeStunIPv4 != null) stunPort else 0,
            safeStunIPv6
        )

        // A host change within the same region always reconnects; a region move reconnects only
        // when allowMove is true, which the homeRegionChangedHandler path passes as false.
        if (isReconnect) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "[KLTailscaleEngine] DERP region $targetRegion host changed to $derpHost:$derpPort — rebuild required" },
                    level
                )
            }
            magic.reconnectDERPToHome()
        } else if (hostChanged && allowMove) {
            val level = KLLogLevel.Info
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "[KLTailscaleEngine] applyHomeDERPRegion $previousPreferredRegion -> $targetRegion — reconnecting" },
                    level
                )
            }
            magic.reconnectDERPToHome()
        }

        if (previousPreferredRegion != targetRegion) {
            KLReportManager.recordTailscaleHomeDERPChange(
                previousPreferredRegion,
                targetRegion,
                controlServer
            )
        }

        // Sends the new home region and current measurements to control so the server's view of
        // this node follows the move.
        controlClient?.netInfoMeasurements = magic.netInfoMeasurements
        controlClient?.updateNetInfo(targetRegion, magic.endpoints, hostname)
    }

    private fun applyMagicDNSFromSnapshot(snapshot: KLTailscaleNetmapSnapshot) {
        // Both tables feed one remove list and one add list, and removals reach KLDNSManager
        // before additions, so a name whose address changed is replaced, not duplicated. Once
        // stop() has cleared started, a late netmap cannot re-add what stop() removed.
        synchronized(lock) {
            if (!started) return@synchronized
            val toAdd = mutableListOf<KLHost>()
            val toRemove = mutableListOf<KLHost>()
            syncMagicDNSTable(magicDNSHosts, snapshot.magicDNS, toRemove, toAdd)
            syncMagicDNSTable(magicDNSHostsV6, snapshot.magicDNSV6, toRemove, toAdd)
            KLDNSManager.removeHosts(toRemove)
            KLDNSManager.addHosts(toAdd)
        }
    }

    private fun applyNetmapSnapshot(snapshot: KLTailscaleNetmapSnapshot) {
        // Exit-node problems are reported again against the new netmap.
        resetExitNodeDiagnostics()
        this@KLTailscaleEngine.snapshot.set(snapshot)

        // A netmap proves control is reachable, so the next reconnect backoff starts again at 1
        // second.
        reconnectAttempt = 0

        // Rotation confirmation: when control reports our current node key as self, the old-key
        // marker is dropped from memory and from the store.
        if (pendingOldNodeKeyHex != null && snapshot.selfNodeKeyHex.isNotEmpty()) {
            val currentPublicHex = nodeKey?.publicHex
            if (currentPublicHex != null &&
                currentPublicHex.equals(snapshot.selfNodeKeyHex, ignoreCase = true)
            ) {
                pendingOldNodeKeyHex = null
                credentialStore?.deleteOldNodeKeyHex(controlServer)
            }
        }

        applyMagicDNSFromSnapshot(snapshot)

        // Order matters: MagicDNS, then the socket (created here on the first netmap), then peers,
        // whose sync needs the socket.
        configureMagicSockFromSnapshot(snapshot)

        syncPeersFromSnapshot(snapshot)

        // Cleared after peers are synced, so the next startControlConnection keeps this socket and
        // these peers.
        pendingDataPlaneRebuild = false

        // Logged only when the text differs from the last one seen.
        snapshot.dnsConfigUnsupportedSummary?.let { summary ->
            if (summary.isNotEmpty() && summary != lastDNSUnsupportedSummary) {
                lastDNSUnsupportedSummary = summary
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller(
                        { "[KLTailscaleEngine] $summary" },
                        level
                    )
                }
            }
        }

        // Lists compare by content, so an unchanged domain or route list posts nothing.
        if (snapshot.tailnetDomains != lastTailnetDomains) {
            lastTailnetDomains = snapshot.tailnetDomains
            KLNotificationCenter.post(
                "KLTailscaleDNSDomainsDidChangeNotification",
                mapOf<String, Any?>(
                    "domains" to snapshot.tailnetDomains,
                    "controlServer" to controlServer
                )
            )
        }

        if (snapshot.advertisedSubnetRoutes != lastAdvertisedSubnetRoutes) {
            lastAdvertisedSubnetRoutes = snapshot.advertisedSubnetRoutes
            KLNotificationCenter.post(
                "KLTailscaleSubnetRoutesDidChangeNotification",
                mapOf<String, Any?>(
                    "routes" to snapshot.advertisedSubnetRoutes,
                    "controlServer" to controlServer
                )
            )
        }

        // Renewal is re-armed from every netmap, since key expiry and control time come from it.
        armKeyRenewalFromSnapshot(snapshot)

        // The first applied netmap is what moves Starting to Running and releases whenReady
        // callbacks and observers.
        if (state != KLTailscaleEngineState.Running) {
            transitionToRunning()
        }
    }

    private fun armKeyRenewalFromSnapshot(snapshot: KLTailscaleNetmapSnapshot) {
        val selfNodeKeyFromSnapshot = snapshot.selfNodeKeyHex
        val currentPublicHex = nodeKey?.publicHex

        // True when control still names a different key as ours, i.e. a rotation not yet
        // confirmed; then the existing renewal timer is left alone and nothing new is armed.
        val needsRotation = selfNodeKeyFromSnapshot.isNotEmpty() &&
            currentPublicHex != null &&
            currentPublicHex.isNotEmpty() &&
            !selfNodeKeyFromSnapshot.equals(currentPublicHex, ignoreCase = true)

        if (!needsRotation) {
            // Cancel first so at most one renewal is pending per engine.
            cancelKeyRenewalTimer()
            val keyExpiry = snapshot.selfKeyExpiry
            if (keyExpiry > 0) {
                // Prefers the control server's clock, in seconds, so a skewed local clock does not
                // shift the renewal.
                val nowSeconds = if (snapshot.controlTime > 0) snapshot.controlTime else (System.currentTimeMillis() / 1000)
                // Renewal fires 45 seconds before expiry: expiry 1000 with control time 900 gives
                // 55 seconds.
                var delaySeconds = keyExpiry - nowSeconds - 45

                // Keeps renewals at least 60 seconds apart: a rotation 55 seconds ago turns a
                // 5-second delay into 5, but 10 seconds ago turns it into 50.
                if (lastKeyRotationNanos > 0) {
                    val elapsedSeconds = (System.nanoTime() - lastKeyRotationNanos) / 1_000_000_000L
                    if (elapsedSeconds < 60) {
                        delaySeconds = maxOf(delaySeconds, 60 - elapsedSeconds)
                    }
                }

                // An expiry already past, or within 45 seconds, still waits one second instead of
                // firing with zero or negative delay.
                if (delaySeconds < 1) delaySeconds = 1

                keyRenewalFuture = controlExecutor.schedule(
                    Runnable { proactivelyRenewNodeKey() },
                    delaySeconds, TimeUnit.SECONDS
                )
            }
        }
    }

    // Registers a client token once; a newly registered token resets the failed-restart backoff.
    private fun attachClientToken(token: String) {
        if (token.isBlank()) return
        // putIfAbsent keeps an existing token's options, so a repeated attach changes nothing and
        // leaves the backoff alone.
        val isNewToken = clientConfigs.putIfAbsent(token, KLPolicyTransferOptions()) == null
        if (isNewToken) {
            synchronized(lock) {
                failedRestartAttempt = 0
                failedRestartNotBefore = 0
            }
        }
    }

    private fun cancelKeyRenewalTimer() {
        // cancel(false) lets a renewal that is already running finish; errors from cancel are
        // ignored.
        keyRenewalFuture?.let { runCatching { it.cancel(false) } }
        keyRenewalFuture = null
    }

    // Stop the pending node-key rotation retry.
    private fun cancelKeyRotationRetry() {
        keyRotationRetryFuture?.let { runCatching { it.cancel(false) } }
        keyRotationRetryFuture = null
    }

    private fun cancelReconnectTimer() {
        // Does not cancel the scheduled future itself; bumping the generation makes each task
        // queued by scheduleReconnect find a stale value and do nothing.
        synchronized(lock) {
            reconnectGeneration++
        }
    }

    /// Creates the MagicSock on first use and configures it from the netmap snapshot.
    private fun configureMagicSockFromSnapshot(snap: KLTailscaleNetmapSnapshot) {
        // Without derpFactory no socket is created or reconfigured.
        val dialer = derpFactory ?: return
        // The socket and its control callbacks are created only once; later netmaps reuse it until
        // it is torn down.
        val sk = magicSock ?: KLTailscaleMagicSock(::enumerateTailscaleLocalAddresses, dialer).also { sock ->
            magicSock = sock
            sock.directQualityGuard = anyClientWantsDirectQualityGuard()
            sock.peerRelayEnabled = anyClientWantsPeerRelay()
            // New local endpoints go to the current control client, read at call time, so a
            // replaced client receives them.
            sock.endpointsChangedHandler = { endpoints ->
                val client = controlClient
                client?.netInfoMeasurements = sock.netInfoMeasurements
                client?.updateNetInfo(sock.getCurrentDERPRegionValue(), endpoints, hostname)
                Unit
            }
            // Region changes reported by the socket are applied on the control thread against the
            // latest snapshot, with allowMove false, so only a same-region host change reconnects
            // there. Rejection after executor shutdown is ignored.
            sock.homeRegionChangedHandler = { region ->
                runCatching {
                    controlExecutor.execute {
                        val current = snapshot.get() ?: return@execute
                        applyHomeDERPRegion(current, region, false)
                    }
                }
                Unit
            }
            // Control counts as connected once a client exists and the engine is running.
            sock.controlConnectedProvider = { controlClient != null && state == KLTailscaleEngineState.Running }
        }
        // With a key missing, the socket stays created but unstarted, and the rest of this
        // configuration is skipped.
        val nodePrivate = nodeKey ?: return
        val discoPrivate = discoKey ?: return
        sk.start(nodePrivate, discoPrivate)
        rawUDPFactory?.let(sk::setRawUDPTransportFactory)
        // Latency results may move the home region and always refresh control's net info.
        sk.latencyResultHandler = { rtts ->
            snapshot.get()?.let { current -> selectFastestHomeRegion(rtts, current) }
            controlClient?.let { client ->
                client.netInfoMeasurements = sk.netInfoMeasurements
                client.updateNetInfo(sk.getCurrentDERPRegionValue(), null, hostname)
            }
            Unit
        }
        sk.setDERPMap(snap.derpMap)
        // Set from the control scheme here; applyHomeDERPRegion below overwrites it with the value
        // for the chosen node.
        sk.homeDERPUseTLS = controlServer.lowercase(Locale.ROOT).startsWith("https")
        // Builds DERP clients for non-home regions from the DERP map of the snapshot given to this
        // call, not the latest one; null when the region, its preferred node or our node key is
        // missing.
        sk.regionDerpFactory = setRegionDerpFactory@{ regionId: Int ->
            val region = snap.derpMap?.regions?.get(regionId) ?: return@setRegionDerpFactory null
            val selected = region.preferredDERPNode() ?: return@setRegionDerpFactory null
            val clientKey = nodeKey ?: return@setRegionDerpFactory null
            val tls: Boolean
            val port: Int
            if (selected.insecureForTests || controlServer.lowercase(Locale.ROOT)
                    .startsWith("https") ||
                !derpNodeIsControlEmbedded(selected.hostName, controlServer)
            ) {
                // A test node turns TLS off; the port falls back to 443 with TLS or 80 without.
                tls = !selected.insecureForTests
                port = when {
                    selected.derpPort > 0 -> selected.derpPort
                    tls -> 443
                    else -> 80
                }
            } else {
                // A node embedded in a plain-HTTP control server is dialed through the
                // control server's own host and port.
                val host = runCatching { URI(controlServer) }.getOrNull()
                val controlHost = host?.host ?: return@setRegionDerpFactory null
                if (controlHost.isEmpty()) return@setRegionDerpFactory null
                val controlPort = host.port.takeIf { it > 0 } ?: 80
                return@setRegionDerpFactory KLTailscaleDERPClient(host = controlHost, port = controlPort, useTLS = false, ourNodeKey = clientKey)
            }
            KLTailscaleDERPClient(
                host = selected.hostName, port = port, useTLS = tls,
                ourNodeKey = clientKey,
                dialCandidates = buildKLTailscaleDERPDialCandidates(selected.hostName, selected.ipv4, selected.ipv6, port, region, tls),
            )
        }
        // The home region is set first, then DERP pins and relay candidates are pushed for this
        // netmap.
        applyHomeDERPRegion(snap)
        pushDERPPinsToMagicSock()
        sk.setRelayCandidates(KLTailscaleRelayCandidate.candidatesFromSnapshot(snap))
    }

    /// Apply one netmap delivered by the engine's own Control client.
    private fun controlClientDidReceiveNetmap(snap: KLTailscaleNetmapSnapshot) {
        // Only a netmap from the client this engine owns and is still running is applied.
        if (controlClient == null || !controlClientOwned || !started) return
        // Reference check: the same snapshot object delivered twice is applied once.
        if (this.snapshot.get() === snap) return
        try { applyNetmapSnapshot(snap) } catch (cause: Throwable) {
            transitionToFailed("failed to apply Tailscale netmap: ${cause.javaClass.simpleName}: ${cause.message ?: "unknown error"}")
        }
    }

    /**
     * Uses the first 8 hex digits of the machine public key, or "node" when no machine key is
     * loaded yet.
     */
    private fun defaultHostname(): String =
        "KLNEKit-${machineKey?.publicHex?.take(8) ?: "node"}"

    private fun deliverToTCPSockets(packet: ByteArray) {
        // Only the first socket that accepts the packet gets it.
        for (socket in tcpSockets.snapshot()) {
            if (socket.canReceivePacketFromTunnel(packet)) { socket.receivePacketFromTunnel(packet); break }
        }
    }

    private fun deliverToUDPSockets(packet: ByteArray, source: String) {
        for (adapter in udpAdapters.snapshot()) {
            adapter.receivePacketFromTunnel(packet, source)
        }
    }

    /**
     * Counts as served by the control server when the name is empty, equals the control URL's host
     * (case-insensitive), or is a single label with neither dot nor colon.
     */
    private fun derpNodeIsControlEmbedded(hostName: String, controlServer: String): Boolean =
        hostName.isEmpty() ||
            hostName.equals(runCatching { URI(controlServer).host }.getOrNull(), ignoreCase = true) ||
            "." !in hostName && ":" !in hostName

    private fun diagnoseUnusableExitNode(target: String?, snapshot: KLTailscaleNetmapSnapshot, ipv6Exit: Boolean) {
        // A blank or missing target means no exit node was asked for, so there is nothing to
        // diagnose.
        val trimmed = target?.trim()?.takeIf { it.isNotEmpty() } ?: return
        val family = if (ipv6Exit) KLTailscaleAddressFamily.IPv6 else KLTailscaleAddressFamily.IPv4
        val peer = matchExitTargetPeer(trimmed, snapshot)

        val issue: KLTailscaleExitNodeIssue
        val detail: String
        val scenario: String
        when {
            // No peer matched: a bare label that several nodes share gets a message listing their
            // full names, sorted.
            peer == null -> {
                val needle = trimmed.lowercase()
                val label = if ("." in needle) needle.substringBefore(".") else needle
                val sameLabel = peersWithFirstLabel(label, snapshot)
                // A bare label shared by several nodes needs the full name to disambiguate.
                if (sameLabel.size > 1) {
                    issue = KLTailscaleExitNodeIssue.NoMatchingNode
                    val names = sameLabel.map { it.name }.sorted().joinToString(", ")
                    detail = "several nodes share the name '$trimmed' ($names) — use the full name to choose the exit node"
                    scenario = "exitNodeNoMatch"
                } else {
                issue = KLTailscaleExitNodeIssue.NoMatchingNode
                detail = "no tailnet node matches exit node '$trimmed' — check the spelling, and " +
                    "that the node is online and visible to this auth key"
                scenario = "exitNodeNoMatch"
                }
            }
            // The peer exists but advertises no default route for this family.
            !peer.advertisesDefaultRoute(ipv6Exit) -> {
                issue = KLTailscaleExitNodeIssue.MissingDefaultRoute
                detail = "exit node '${peer.name.ifBlank { trimmed }}' is not advertising an " +
                    "exit route for ${family.name} — run 'tailscale up --advertise-exit-node' " +
                    "on it and approve the route in the admin console"
                scenario = "exitNodeNoRoute"
            }
            // A live tunnel exists, so the exit node is usable and nothing is reported or
            // recorded.
            peers[peer.nodeKeyHex.lowercase()] != null -> return // reachable; nothing to report
            else -> {
                issue = KLTailscaleExitNodeIssue.NoLivePeer
                detail = "exit node '${peer.name.ifBlank { trimmed }}' advertises an exit route " +
                    "but is currently offline or unreachable"
                scenario = "exitNodeOffline"
            }
        }

        // Each target label and address family is diagnosed only once.
        val key = "${trimmed.lowercase().substringBefore(".")}|${family.name}"
        // "Laptop.tailnet" and "laptop" both give "laptop|IPv4", so different spellings report
        // once; applyNetmapSnapshot clears the set, so each new netmap reports again.
        if (!loggedExitDiagnostics.add(key)) return
        lastExitNodeDiagnostic = KLTailscaleExitNodeDiagnostic(trimmed, family, issue, detail)
        val logManager = KLLogManager
        val level = KLLogLevel.Warning
        if (level.priority <= logManager.fileLogLevel.priority &&
            logManager.logSection != KLLogSection.None.mask
        ) {
            logManager.logFromCaller({ detail }, level)
        }
        KLReportManager.recordTailscaleEvent(
            subType = scenario,
            summary = peer?.name?.ifBlank { trimmed } ?: trimmed,
            detail = detail,
            controlServer = controlServer,
        )
    }

    private fun disconnectAllUDPAdapters() {
        // Errors are ignored so one failing adapter does not keep the others connected.
        for (adapter in udpAdapters.snapshot()) runCatching { adapter.disconnect() }
    }

    private fun dispose() {
        // stop() runs first so timers and sockets are released before the executors are shut down.
        stop()
        mapExecutor.shutdownNow()
        controlExecutor.shutdownNow()
    }

    private fun drainReadyQueue() {
        while (true) {
            // Callbacks run on the calling thread in queue order, each once; the queue is empty on
            // return.
            val action = readyCallbacks.poll() ?: return
            // A failing callback does not stop the remaining ones.
            try {
                action()
            } catch (e: Exception) {
            }
        }
    }

    // Removes and returns every registered terminal-state observer.
    private fun drainTerminalStateObserversLocked(): List<(KLTailscaleEngineState, String?) -> Unit> {
        // Caller must hold lock; observers are one-shot, so each one is told at most once.
        if (terminalStateObservers.isEmpty()) return emptyList()
        val pending = terminalStateObservers.values.toList()
        terminalStateObservers.clear()
        return pending
    }

    private fun effectiveAcceptRoutes(config: KLPolicyTransferOptions): Boolean =
        if (clientConfigs.isEmpty()) config.tailscaleAcceptRoutes
        else clientConfigs.values.any { it.tailscaleAcceptRoutes }

    private fun ensureKeys(): Boolean {
        // Each key is filled only while absent, so once all three are loaded later calls change
        // nothing.
        if (machineKey == null) {
            val loaded = credentialStore?.load(KLTailscaleKeyType.Machine, controlServer)
            if (loaded != null) {
                machineKey = loaded
            } else {
                // If generation fails, nothing is adopted and the caller reports an identity
                // failure.
                val newKey = runCatching { KLTailscaleKey.generate(KLTailscaleKeyType.Machine) }.getOrNull()
                    ?: return false
                // Persist before adopting: an unsaved key would be lost on restart.
                val store = credentialStore
                // Without a credential store the new key is adopted but kept only in memory.
                if (store != null && !store.save(newKey, KLTailscaleKeyType.Machine, controlServer)) {
                    keyPersistenceFailed = true
                    val level = KLLogLevel.Warning
                    if (level.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask
                    ) {
                        KLLogManager.logFromCaller(
                            { "[Tailscale] MachineKey could not be persisted (control=$controlServer); refusing to register a node identity that would be lost on restart" },
                            level,
                        )
                    }
                    return false
                }
                machineKey = newKey
            }
        }
        // Node key follows the machine key's rule: with a store, it is adopted only after saving
        // succeeds.
        if (nodeKey == null) {
            val loaded = credentialStore?.load(KLTailscaleKeyType.Node, controlServer)
            if (loaded != null) {
                nodeKey = loaded
            } else {
                val newKey = runCatching { KLTailscaleKey.generate(KLTailscaleKeyType.Node) }.getOrNull()
                    ?: return false
                val store = credentialStore
                if (store != null && !store.save(newKey, KLTailscaleKeyType.Node, controlServer)) {
                    keyPersistenceFailed = true
                    val level = KLLogLevel.Warning
                    if (level.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask
                    ) {
                        KLLogManager.logFromCaller(
                            { "[Tailscale] NodeKey could not be persisted (control=$controlServer); refusing to register a node identity that would be lost on restart" },
                            level,
                        )
                    }
                    return false
                }
                nodeKey = newKey
            }
        }
        // Resume an unconfirmed NodeKey rotation left on disk by a previous run.
        if (pendingOldNodeKeyHex == null && nodeKey != null) {
            val sidecar = credentialStore?.loadOldNodeKeyHex(controlServer)
            // A marker equal to the loaded node key means the rotation already reached the store
            // in full.
            if (sidecar != null && sidecar != nodeKey!!.publicHex) {
                pendingOldNodeKeyHex = sidecar
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller(
                        { "[Tailscale] resuming an unconfirmed NodeKey rotation from disk (control=$controlServer)" },
                        level,
                    )
                }
            } else if (sidecar != null) {
                // The stored old key equals the current node key, so no rotation is
                // pending; drop the stale record.
                credentialStore?.deleteOldNodeKeyHex(controlServer)
            }
        }
        // Unlike the other two keys, the disco key is adopted before saving and kept even when
        // saving fails.
        if (discoKey == null) {
            val loaded = credentialStore?.load(KLTailscaleKeyType.Disco, controlServer)
            if (loaded != null) {
                discoKey = loaded
            } else {
                val newKey = runCatching { KLTailscaleKey.generate(KLTailscaleKeyType.Disco) }.getOrNull()
                    ?: return false
                discoKey = newKey
                // Best effort: a lost disco key only means direct paths re-converge after restart.
                val store = credentialStore
                if (store != null && !store.save(newKey, KLTailscaleKeyType.Disco, controlServer)) {
                    val level = KLLogLevel.Warning
                    if (level.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask
                    ) {
                        KLLogManager.logFromCaller(
                            { "[Tailscale] DiscoKey could not be persisted; direct paths may need to re-converge after restart (control=$controlServer)" },
                            level,
                        )
                    }
                }
            }
        }
        // True only when all three keys are present.
        return machineKey != null && nodeKey != null && discoKey != null
    }

    private fun handleTSMPReject(peer: KLTailscalePeerLike, srcPort: Int, dstPort: Int) {
        // The first socket whose ports match the two values is rejected; later ones are not.
        for (socket in tcpSockets.snapshot()) {
            if (socket.matchesLocalPort(srcPort, dstPort)) {
                socket.rejectTSMP()
                return
            }
        }
    }

    private fun ipTuple(bytes: ByteArray, ipVersion: Int): IpTuple? {
        if (ipVersion == 4) {
            // 20 bytes is the shortest IPv4 header.
            if (bytes.size < 20) return null
            // Header length is the low nibble in 32-bit words: a first byte of 0x45 gives 5 × 4 =
            // 20.
            val ihl = (bytes[0].toInt() and 0x0F) * 4
            // Also needs four bytes past the header so both transport ports can be read.
            if (ihl < 20 || bytes.size < ihl + 4) return null
            val protocol = bytes[9].toInt() and 0xFF
            val src = bytes.copyOfRange(12, 16)
            val dst = bytes.copyOfRange(16, 20)
            // Port read only for TCP (6) and UDP (17), from bytes 2 and 3 of the transport header;
            // other protocols get 0.
            val dstPort = if ((protocol == 6 || protocol == 17) && bytes.size >= ihl + 4) {
                ((bytes[ihl + 2].toInt() and 0xFF) shl 8) or (bytes[ihl + 3].toInt() and 0xFF)
            } else 0
            // TCP flags sit at byte 13 of the TCP header; 0 when the segment is too short or not
            // TCP.
            val flags = if (protocol == 6 && bytes.size > ihl + 13) bytes[ihl + 13].toInt() and 0xFF else 0
            return IpTuple(src, dst, protocol, dstPort, flags)
        }
        if (ipVersion == 6) {
            val v6 = KLIPv6PacketParser.parse(bytes) ?: return null
            // Fragments yield no tuple.
            if (v6.isFragment) return null
            val protocol = v6.transportProtocol
            val t = v6.transportOffset
            val src = v6.sourceAddressBytes
            val dst = v6.destinationAddressBytes
            // Bounds use the parser's packetEnd instead of the array size, so trailing bytes
            // beyond the IPv6 payload are not read as transport data.
            val dstPort = if ((protocol == 6 || protocol == 17) && v6.packetEnd >= t + 4) {
                ((bytes[t + 2].toInt() and 0xFF) shl 8) or (bytes[t + 3].toInt() and 0xFF)
            } else 0
            val flags = if (protocol == 6 && v6.packetEnd > t + 13) bytes[t + 13].toInt() and 0xFF else 0
            return IpTuple(src, dst, protocol, dstPort, flags)
        }
        return null
    }

    private fun isLiteralIPv4(value: String): Boolean {
        val parts = value.split(".")
        if (parts.size != 4) return false
        for (part in parts) {
            val octet = part.toIntOrNull()
            if (octet == null || octet !in 0..255) return false
        }
        return true
    }

    private fun isLiteralIPv6(value: String): Boolean {
        // The colon check keeps plain host names away from InetAddress.getByName; an address Java
        // returns as 4 bytes is rejected by the size check.
        if (!value.contains(':')) return false
        val address = kotlin.runCatching { InetAddress.getByName(value) }.getOrNull() ?: return false
        return address.address.size == 16
    }

    private fun peerInfoForTailnetAddress(address: String, snapshot: KLTailscaleNetmapSnapshot): KLTailscalePeerInfo? =
        when {
            // Non-literal strings yield null without any lookup.
            isLiteralIPv4(address) -> snapshot.peerForIPv4(address, false, false)
            isLiteralIPv6(address) -> snapshot.peerForIPv6(address, false, false)
            else -> null
        }

    /** Peers whose lowercased name, without trailing dots, starts with [label] as its first DNS label. */
    private fun peersWithFirstLabel(label: String, snapshot: KLTailscaleNetmapSnapshot): List<KLTailscalePeerInfo> {
        // A label holding a dot, or an empty one, matches nothing. Otherwise "laptop" matches
        // peers named "laptop.x." and "Laptop.y", compared lowercased without the trailing dot.
        if (label.isEmpty() || label.contains('.')) return emptyList()
        return snapshot.peers.values.filter { info ->
            val name = info.name.lowercase().trimEnd('.')
            name.substringBefore('.') == label
        }
    }

    // ---- liveExitPeer ----

    /**
     * Resolves the exit peer for [target] and returns its live peer in this process;
     * otherwise reports why the exit node is unusable and returns null.
     */
    private fun liveExitPeer(
        target: String?,
        snapshot: KLTailscaleNetmapSnapshot,
        ipv6: Boolean,
    ): KLTailscalePeerLike? {
        // A peer info that advertises a default route is not enough; it must also have a live
        // entry in peers, or the failure is diagnosed and null returned.
        val info = exitPeerInfoForTarget(target, snapshot, ipv6)
        val peer = info?.let { peers[it.nodeKeyHex.lowercase()] }
        if (peer != null) return peer
        diagnoseUnusableExitNode(target, snapshot, ipv6)
        return null
    }

    private fun notifyTerminalStateObservers(
        observers: List<(KLTailscaleEngineState, String?) -> Unit>,
        state: KLTailscaleEngineState,
        detail: String?,
    ) {
        // Called outside lock; an observer that throws does not stop the others.
        for (observer in observers) {
            runCatching { observer(state, detail) }
        }
    }

    private fun removeTerminalStateObserver(id: Long) {
        synchronized(lock) {
            terminalStateObservers.remove(id)
        }
    }

    /**
     * Resolves the configured exit node targets against the snapshot and hands the NodeKeys
     * of the matching known peers to the magic socket.
     */
    private fun prewarmExitNodesFromSnapshot(snap: KLTailscaleNetmapSnapshot) {
        val ms = magicSock ?: return
        // Per-client exit targets, trimmed and deduplicated; blank ones are skipped.
        var exitTargets = clientConfigs.values
            .mapNotNull { cfg -> cfg.tailscaleExitNode?.trim()?.takeIf { it.isNotEmpty() } }
            .toSet()
        // The engine-wide exit node counts only when no client is registered.
        if (clientConfigs.isEmpty()) {
            exitTargets = exitTargets + listOfNotNull(exitNodePeerHex?.trim()?.takeIf { it.isNotEmpty() })
        }
        // No targets clears any exit keys the socket held from earlier netmaps.
        if (exitTargets.isEmpty()) {
            ms.setExitNodeKeyHexs(emptySet())
            return
        }

        val resolvedKeys = LinkedHashSet<String>()
        for (target in exitTargets) {
            // IPv4 default route is tried before IPv6; a target is kept only when its peer has a
            // live tunnel.
            val exitPeerInfo = exitPeerInfoForTarget(target, snap, false)
                ?: exitPeerInfoForTarget(target, snap, true)
            val exitNodeKey = exitPeerInfo?.nodeKeyHex
                ?.lowercase()
                ?.takeIf { peers.containsKey(it) }
            if (exitNodeKey != null) {
                resolvedKeys += exitNodeKey
            }
        }
        ms.setExitNodeKeyHexs(resolvedKeys)
    }

    /**
     * Rotates the NodeKey before it expires, after stopping the control client.
     */
    private fun proactivelyRenewNodeKey() {
        // A timer that fires after stop() does nothing.
        if (!started) return
        val level = KLLogLevel.Warning
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({
                "[Tailscale] NodeKey approaching expiry; rotating proactively (control=$controlServer)"
            }, level)
        }
        // The old client is dropped first so its stream cannot deliver netmaps while the key
        // changes; rotation is not forced, so it may be deferred.
        stopControlClientForNodeKeyRotation()
        rotateNodeKey(force = false)
    }

    /**
     * Pins the control server's 32-byte machine key per control server and reports whether
     * it was recorded, unchanged, changed, or could not be read or persisted.
     */
    private fun processServerMachineKey(serverKey: ByteArray?): KLTailscaleServerKeyPinResult {
        // Anything other than exactly 32 bytes is Invalid and nothing is read from or written to
        // the store.
        if (serverKey == null || serverKey.size != 32) {
            return recordServerKeyPinResult(
                KLTailscaleServerKeyPinResult(
                    KLTailscaleServerKeyPinStatus.Invalid,
                    null,
                    false
                )
            )
        }
        val hex = KLTailscaleKey.encodeHex(serverKey)
        val store = credentialStore
        // No store: pinning is impossible this session, reported as PersistenceFailed with the key
        // hex kept.
        if (store == null) {
            val warning =
                "[Tailscale] control server key pin could not be persisted; impersonation detection is unavailable for this session (control=$controlServer)"
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ warning }, level)
            }
            return recordServerKeyPinResult(
                KLTailscaleServerKeyPinResult(
                    KLTailscaleServerKeyPinStatus.PersistenceFailed,
                    hex,
                    false,
                    warning
                )
            )
        }
        // A store that throws while reading is treated like a missing store, and no new pin is
        // written.
        val savedHex = runCatching {
            store.loadPinnedServerKeyHex(controlServer)
        }.getOrElse {
            val warning =
                "[Tailscale] control server key pin could not be read; impersonation detection is unavailable for this session (control=$controlServer)"
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ warning }, level)
            }
            return recordServerKeyPinResult(
                KLTailscaleServerKeyPinResult(
                    KLTailscaleServerKeyPinStatus.PersistenceFailed,
                    hex,
                    false,
                    warning
                )
            )
        }

        // First sight of this server's key: it is pinned now, unless saving fails.
        if (savedHex == null) {
            val saved = runCatching {
                store.savePinnedServerKeyHex(hex, controlServer)
            }.getOrDefault(false)
            if (saved) {
                return recordServerKeyPinResult(
                    KLTailscaleServerKeyPinResult(
                        KLTailscaleServerKeyPinStatus.Recorded,
                        hex,
                        true
                    )
                )
            }
            val warning =
                "[Tailscale] control server key pin could not be persisted; impersonation detection is unavailable for this session (control=$controlServer)"
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ warning }, level)
            }
            return recordServerKeyPinResult(
                KLTailscaleServerKeyPinResult(
                    KLTailscaleServerKeyPinStatus.PersistenceFailed,
                    hex,
                    false,
                    warning
                )
            )
        }

        // Case-insensitive hex match means the server key is the one already pinned.
        if (savedHex.equals(hex, ignoreCase = true)) {
            return recordServerKeyPinResult(
                KLTailscaleServerKeyPinResult(
                    KLTailscaleServerKeyPinStatus.Unchanged,
                    hex,
                    true
                )
            )
        }

        // The server key changed since we last saw it. That's a red flag (possible MITM
        // impersonating the control server, or a legitimate re-key) — warn, then adopt the
        // new key so subsequent logins aren't permanently broken (we keep pinning).
        val isHttps = controlServer.trim().startsWith("https:", ignoreCase = true)
        val threatNote = if (isHttps) {
            "TLS still authenticates this endpoint, so this is most likely a legitimate server re-key."
        } else {
            // http:// has no transport authentication, so endpoint impersonation (MITM)
            // is possible; surface it.
            "This http:// control server has no TLS authentication; an unexpected change may be endpoint impersonation (MITM). Verify the configured control server."
        }
        // The new key replaces the pin whatever the scheme; only the log text differs between
        // https and http.
        val replacementPersisted = runCatching {
            store.savePinnedServerKeyHex(hex, controlServer)
        }.getOrDefault(false)
        val persistenceNote = if (replacementPersisted) {
            ""
        } else {
            " The replacement pin could not be persisted."
        }
        val warning = "[Tailscale] control server machine key changed " +
            "(control=$controlServer, was=${savedHex.take(8)}..., now=${hex.take(8)}...). " +
            "$threatNote$persistenceNote"
        val level = KLLogLevel.Warning
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({ warning }, level)
        }
        return recordServerKeyPinResult(
            KLTailscaleServerKeyPinResult(
                KLTailscaleServerKeyPinStatus.Changed,
                hex,
                replacementPersisted,
                warning
            )
        )
    }

    /** Hands the currently pinned DERP peers to the magic socket. */
    private fun pushDERPPinsToMagicSock() {
        // Copy taken under the map's lock so the socket receives a stable set.
        val peersCopy = synchronized(derpPinCounts) { derpPinCounts.keys.toSet() }
        magicSock?.setDerpPinnedPeers(peersCopy)
    }

    private fun recordServerKeyPinResult(
        result: KLTailscaleServerKeyPinResult
    ): KLTailscaleServerKeyPinResult {
        lastServerKeyPinResult = result
        return result
    }

    /** True when any live client config opted into route acceptance. */
    private fun refreshClientAggregates() {
        // Unlike effectiveAcceptRoutes, an empty client map yields false here.
        val configs = clientConfigs.values
        var accepts = false
        for (config in configs) {
            if (config.tailscaleAcceptRoutes) {
                accepts = true
                break
            }
        }
        anyAcceptsRoutes = accepts
    }

    private fun removeAllMagicDNSHostsLocked() {
        // Caller must hold lock; both tables are emptied before their hosts are handed to
        // KLDNSManager in one call.
        val allHosts = ArrayList<KLHost>(magicDNSHosts.size + magicDNSHostsV6.size)
        allHosts.addAll(magicDNSHosts.values)
        allHosts.addAll(magicDNSHostsV6.values)
        magicDNSHosts.clear()
        magicDNSHostsV6.clear()
        KLDNSManager.removeHosts(allHosts)
    }

    /** Releases and forgets every known peer. */
    private fun removeAllPeers() {
        // Release errors are ignored so every peer gets its chance to release.
        for (peer in peers.values) {
            runCatching { peer.release() }
        }
        peers.clear()
        peerInfos.clear()
        boundPeersByIPv4.clear()
    }

    private fun reportTailscaleRegistrationFailure(statusCode: Int, bodySummary: String) {
        // Codes without a mapped report produce no event.
        val report = tailscaleAuthFailureReportForCode(statusCode) ?: return
        KLReportManager.recordTailscaleEvent(
            report.subType,
            report.summary,
            bodySummary,
            controlServer
        )
    }

    private fun resetExitNodeDiagnostics() {
        loggedExitDiagnostics.clear()
        lastExitNodeDiagnostic = null
    }

    /**
     * Rotates the NodeKey and schedules a reconnect. Without [force], rotation is deferred and
     * retried when the old key marker or the new key cannot be persisted.
     */
    private fun rotateNodeKey(force: Boolean) {
        val rotated = synchronized(lock) {
            // Both timers are cancelled so a pending renewal or retry cannot start a second
            // rotation.
            cancelKeyRenewalTimer()
            cancelKeyRotationRetry()

            // No node key: nothing to rotate, the block yields false, and no reconnect is
            // scheduled.
            val old = nodeKey ?: return@synchronized false
            // On a repeat rotation before control confirmed the first, the marker keeps the oldest
            // unconfirmed key rather than the intermediate one.
            val firstRotation = pendingOldNodeKeyHex == null
            val oldHex = if (firstRotation) old.publicHex else pendingOldNodeKeyHex
            // A missing store counts as saved.
            val oldKeySaved = if (firstRotation && !oldHex.isNullOrEmpty()) {
                credentialStore?.saveOldNodeKeyHex(oldHex, controlServer) ?: true
            } else {
                true
            }
            val fresh = runCatching {
                KLTailscaleKey.generate(KLTailscaleKeyType.Node)
            }.getOrNull()
            // The fresh key is saved only when forced or when the marker was saved, so an unforced
            // rotation never stores a new key without its marker.
            val persisted = if (fresh != null && (force || oldKeySaved)) {
                credentialStore?.save(fresh, KLTailscaleKeyType.Node, controlServer) ?: true
            } else {
                false
            }

            // Unforced and anything failed: nodeKey is left unchanged and a retry runs in 60
            // seconds. For example, a marker save that fails means the fresh key is never saved
            // and the old one stays in use.
            if (!force && (!oldKeySaved || !persisted || fresh == null)) {
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({
                        "[Tailscale] NodeKey rotation deferred (oldKeySaved=$oldKeySaved, " +
                            "control=$controlServer); retrying later"
                    }, level)
                }
                scheduleKeyRotationRetry()
            } else if (fresh != null) {
                if (firstRotation && !oldHex.isNullOrEmpty()) {
                    pendingOldNodeKeyHex = oldHex
                    if (!oldKeySaved) {
                        val level = KLLogLevel.Warning
                        if (level.priority <= KLLogManager.fileLogLevel.priority &&
                            KLLogManager.logSection != KLLogSection.None.mask
                        ) {
                            KLLogManager.logFromCaller({
                                "[Tailscale] could not persist the rotation's OldNodeKey marker " +
                                    "(control=$controlServer); a restart before control confirms may " +
                                    "be unable to re-register with a one-time auth key"
                            }, level)
                        }
                    }
                }

                if (!persisted) {
                    keyPersistenceFailed = true
                    val level = KLLogLevel.Warning
                    if (level.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask
                    ) {
                        KLLogManager.logFromCaller({
                            "[Tailscale] rotated NodeKey could NOT be persisted (control=$controlServer); " +
                                "node identity will be lost on restart and a one-time auth key may fail " +
                                "to re-register"
                        }, level)
                    }
                }

                nodeKey = fresh
                lastKeyRotationNanos = System.nanoTime()
                // Makes the next startControlConnection rebuild the socket and peers, whose
                // tunnels were keyed with the old node key.
                pendingDataPlaneRebuild = true
            }
            // Yields true whenever a node key existed, so a deferred rotation also schedules a
            // reconnect, which registers with the unchanged key while the retry waits.
            true
        }
        if (rotated) scheduleReconnect()
    }

    private fun scheduleKeyRotationRetry() {
        cancelKeyRotationRetry()
        // The retry checks started when it fires, so a stop() in between cancels the rotation in
        // effect.
        keyRotationRetryFuture = controlExecutor.schedule(
            Runnable {
                if (started) proactivelyRenewNodeKey()
            },
            60L,
            TimeUnit.SECONDS
        )
    }

    /**
     * Runs the blocking stream on the reader thread; when it ends, the outcome is handled on the
     * control thread so ownership and reconnects change only there.
     */
    private fun startMapReader(client: KLTailscaleControlClient) {
        try {
            mapExecutor.execute(Runnable {
                mapReaderActiveForTesting = true
                val result = try {
                    // The current snapshot is passed along as the starting point for the stream.
                    client.startMapStream(hostname, snapshot.get())
                } catch (e: Exception) {
                    // A thrown stream is stopped and handled as Failed.
                    client.stopMapStream()
                    KLTailscaleMapStreamResult.Failed
                } finally {
                    mapReaderActiveForTesting = false
                }

                runCatching {
                    controlExecutor.execute {
                        // A stream from a replaced client, or one ending after stop(), leaves no
                        // trace.
                        if (!started || client !== controlClient) return@execute
                        // Stopped means the stream was ended on purpose; any other result gives up
                        // ownership and reconnects with backoff.
                        if (result != KLTailscaleMapStreamResult.Stopped) {
                            // Release ownership and schedule reconnect
                            synchronized(lock) {
                                if (controlClient === client) controlClientOwned = false
                            }
                            scheduleReconnect()
                        }
                    }
                }
            })
        } catch (e: RejectedExecutionException) {
            // The reader executor is shut down; if this client is still current, a backoff
            // reconnect is scheduled instead.
            if (started && client === controlClient) {
                scheduleReconnect()
            }
        }
    }

    private fun selectFastestHomeRegion(
        rtts: Map<Int, Long>,
        snapshot: KLTailscaleNetmapSnapshot
    ) {
        if (rtts.isEmpty()) return
        val sock = magicSock ?: return
        val currentRegion = sock.getCurrentDERPRegionValue()
        // Nothing happens when the selector finds no region.
        val fastest = regionSelector.selectHome(rtts) ?: return
        val fr = fastest

        // Builds a log line over every region in the map, e.g. "1:23ms 2:- 4:40ms", where "-"
        // marks a region without a measurement.
        val summary = (snapshot.derpMap?.regions?.keys ?: emptySet()).sorted().joinToString(" ") { id ->
            rtts[id]?.let { "$id:${it}ms" } ?: "$id:-"
        }
        val manager = KLLogManager
        val level = KLLogLevel.Info
        if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
            manager.logFromCaller({ "[Tailscale] DERP latencies [$summary] current=$currentRegion fastest=$fr" }, level)
        }

        // Region 0 or the current home: nothing to move.
        if (fr <= 0 || fr == currentRegion) return

        val currentRTT = rtts[currentRegion]
        // A fastest region without its own RTT entry is never chosen.
        val newRTT = rtts[fr] ?: return

        if (currentRTT == null) {
            // Use the MagicSock's DERP silence watermark to tell whether the current home
            // region is still active although it has no RTT entry; if so, keep it.
            val silence = sock.homeDERPSilenceMillis()
            // A negative value, or silence of 130 seconds or more, counts as dead, so the move
            // goes ahead.
            if (silence in 0L..<130_000L) {
                if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                    manager.logFromCaller({ "[Tailscale] current home region r=$currentRegion has no RTT but ${silence}ms silent — holding" }, level)
                }
                return
            }
        }

        if (Companion.shouldRehome(currentRTT, newRTT)) {
            if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                manager.logFromCaller({ "[Tailscale] re-homing to fastest r=$fr (${newRTT}ms) vs r=$currentRegion (${currentRTT?.toString() ?: "nil"}ms)" }, level)
            }
            applyHomeDERPRegion(snapshot, fastest)
        }
    }

    /** Queues the control connection on [controlExecutor] unless logged out or shut down. */
    fun startControlConnection() {
        if (loggedOut) return
        if (controlExecutor.isShutdown) return
        // The whole attempt runs on the control thread, so only one connect or netmap runs at a
        // time.
        controlExecutor.execute {
            if (!started) return@execute
            // Any reconnect already scheduled becomes stale, since this attempt replaces it.
            cancelReconnectTimer()
            // Rebuild only when a socket exists: it is stopped, and peers, fragments and UDP
            // adapters are dropped so the next netmap recreates them with the current keys.
            if (pendingDataPlaneRebuild && magicSock != null) {
                if (tcpSockets.isNotEmpty) {
                    pendingSocketRebind = true
                }
                magicSock?.stop()
                magicSock = null
                removeAllPeers()
                ipv6FragmentReassembler.removeAllFragments()
                disconnectAllUDPAdapters()
            }

            // Without all three keys there is no identity to register, so the engine fails instead
            // of retrying.
            if (!ensureKeys()) {
                transitionToFailed("failed to load or persist Tailscale node identity")
                return@execute
            }

            // A new client per attempt, so callbacks can tell this attempt from older ones by
            // identity.
            val client = KLTailscaleControlClient(
                controlUrl = controlServer,
                machineKey = machineKey!!,
                authKey = authKey,
                nodeKey = nodeKey!!,
                discoKey = discoKey!!
            )

            client.nodeKeyRotationHandler = { handleNodeKeyExpired() }
            // Netmaps and map records hop to the control thread and apply only while this client
            // is current and owned; rejection after shutdown is ignored.
            client.onNetmap = { next ->
                runCatching {
                    controlExecutor.execute {
                        if (started && client === controlClient && controlClientOwned) {
                            controlClientDidReceiveNetmap(next)
                        }
                    }
                }
            }
            client.onMapRecord = { record ->
                runCatching {
                    controlExecutor.execute {
                        if (started && client === controlClient && controlClientOwned) {
                            surfaceControlHealth(record)
                        }
                    }
                }
            }

            // Any pending rotation is applied to the client before it is published and started.
            applyRotationTo(client)
            synchronized(lock) {
                controlClient = client
                controlClientOwned = true
            }

            // Any state other than a completed handshake retries with backoff. The key-pin result
            // is stored in lastServerKeyPinResult and the connection continues whatever its
            // status.
            when (client.start()) {
                KLTailscaleControlState.HandshakeComplete -> processServerMachineKey(client.serverPublicKey)
                else -> {
                    scheduleReconnect()
                    return@execute
                }
            }

            try {
                client.register(hostname)
            } catch (error: KLTailscaleNodeKeyExpiredError) {
                // Reported under code 34, the same code tailscaleAuthFailureReportForCode maps to
                // an expired node key.
                reportTailscaleRegistrationFailure(34, error.message ?: "node key expired")
                val shouldReconnect = synchronized(lock) {
                    if (controlClient === client) {
                        controlClientOwned = false
                        controlClient = null
                        true
                    } else {
                        false
                    }
                }
                if (shouldReconnect) {
                    try { client.stopMapStream() } catch (e: Throwable) {}
                    scheduleReconnect()
                }
                return@execute
            } catch (error: KLTailscaleRegistrationError) {
                // Only the current, owned client of a running engine acts on the error; a stale
                // attempt just returns.
                val shouldProceed = synchronized(lock) {
                    if (!started || controlClient !== client || !controlClientOwned) {
                        false
                    } else {
                        controlClientOwned = false
                        controlClient = null
                        true
                    }
                }
                if (!shouldProceed) return@execute
                try { client.stopMapStream() } catch (e: Throwable) {}
                val message = error.message ?: "Tailscale registration failed"
                reportTailscaleRegistrationFailure(error.controlCode, message)
                // Recoverable rejections keep the engine Starting and retry with backoff; others
                // move it to Failed.
                if (error.recoverable) {
                    synchronized(lock) { lastError = message }
                    val manager = KLLogManager
                    val level = KLLogLevel.Warning
                    if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                        manager.logFromCaller({ "[Tailscale] registration rejected (${message}); reconnecting (control=$controlServer)" }, level)
                    }
                    scheduleReconnect()
                } else {
                    transitionToFailed(message)
                }
                return@execute
            } catch (error: KLTailscaleNonRecoverableError) {
                synchronized(lock) {
                    controlClientOwned = false
                }
                client.stopMapStream()
                transitionToFailed(error.message ?: "Tailscale registration failed")
                return@execute
            }

            // The map stream starts only after registration succeeds.
            startMapReader(client)
        }
    }

    private fun stopControlClientForNodeKeyRotation() {
        // Ownership is cleared in the same locked step as the client reference, so callbacks
        // already queued from this client find it no longer current.
        val client = synchronized(lock) {
            controlClientOwned = false
            val c = controlClient
            controlClient = null
            c
        }
        if (client != null) {
            try {
                client.stopMapStream()
            } catch (e: Throwable) {
                // ignore
            }
        }
    }

    private fun summariesFromSnapshot(snapshot: KLTailscaleNetmapSnapshot?): List<KLTailscaleNodeSummary> {
        // A null snapshot yields an empty list.
        val peersList = snapshot?.peers?.values ?: emptyList()
        return peersList.map { info ->
            // Strip CIDR prefix ("100.64.0.2/32" -> "100.64.0.2") so callers get usable host strings.
            val ips = info.addresses.map { addr ->
                addr.substringBefore('/')
            }.filter { it.isNotBlank() }
            // hostName is the first DNS label of the name; addresses list IPv4 before IPv6; the
            // result is sorted by hostName, ignoring case.
            KLTailscaleNodeSummary(
                nodeID = info.nodeID,
                name = info.name,
                hostName = info.name.substringBefore('.'),
                addresses = ips.filter { !it.contains(':') } + ips.filter { it.contains(':') },
                online = info.online,
                lastSeen = info.lastSeen,
                offersExitNode = info.advertisesDefaultRoute(isIPv6 = false) || info.advertisesDefaultRoute(isIPv6 = true)
            )
        }.sortedBy { it.hostName.lowercase() }
    }

    private fun surfaceControlHealth(map: Map<String, Any?>) {
        // --- Health problems (set / cleared). Only log on change so we don't spam the log
        // every map update. ---
        val problems = map["Health"] as? List<*>
        if (problems != null) {
            // Non-string entries are dropped; an empty list counts as "no problems" and logs the
            // cleared message only if problems were logged before. A map without a Health key
            // changes nothing.
            val currentHealth = problems.mapNotNull { it as? String }.takeIf { it.isNotEmpty() }?.joinToString(" | ")
            when {
                currentHealth != null && currentHealth != lastControlHealthSummary -> {
                    lastControlHealthSummary = currentHealth
                    val manager = KLLogManager
                    val level = KLLogLevel.Warning
                    if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                        manager.logFromCaller({ "[Tailscale] control health: $currentHealth (control=$controlServer)" }, level)
                    }
                }
                (currentHealth == null && lastControlHealthSummary != null) -> {
                    lastControlHealthSummary = null
                    val manager = KLLogManager
                    val level = KLLogLevel.Warning
                    if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                        manager.logFromCaller({ "[Tailscale] control health problems cleared (control=$controlServer)" }, level)
                    }
                }
            }
        }

        // --- Tailnet Lock (TKA) enabled → this node isn't signed; its traffic may be
        // dropped by peers using key signatures. Warn once. ---
        val tka = map["TKAInfo"] as? Map<*, *>
        // Warns once while the lock stays enabled; a Disabled report re-arms the warning.
        if (tka != null) {
            val disabled = (tka["Disabled"] as? Boolean) ?: false
            if (!disabled && !warnedTailnetLock) {
                warnedTailnetLock = true
                val manager = KLLogManager
                val level = KLLogLevel.Warning
                if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                    manager.logFromCaller({ "[Tailscale] tailnet has Tailnet Lock (TKA) enabled, which KLNEKit does not support — this node's key is unsigned and locked peers will reject its traffic (control=$controlServer)" }, level)
                }
            } else if (disabled) {
                warnedTailnetLock = false
            }
        }

        // --- Display messages. Each has a stable ID; log each once. ---
        val messages = map["DisplayMessages"] as? Map<*, *> ?: return
        for (key in messages.keys) {
            if (key !is String) continue
            val entry = messages[key]
            val dict = entry as? Map<*, *>
            // An entry whose value is not a map forgets its ID, so the same message logs again if
            // it comes back.
            if (dict == null) {
                loggedDisplayMessageIDs.remove(key)
                continue
            }
            if (key !in loggedDisplayMessageIDs) {
                loggedDisplayMessageIDs.add(key)
                val title = (dict["Title"] as? String) ?: key
                val text = (dict["Text"] as? String) ?: ""
                val severity = (dict["Severity"] as? String) ?: ""
                val manager = KLLogManager
                val level = KLLogLevel.Warning
                if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                    manager.logFromCaller({ "[Tailscale] control message [$severity] $title — ${text.ifEmpty { "(no text)" }} (control=$controlServer)" }, level)
                }
            }
        }
    }

    /**
     * Diffs one MagicDNS table against control's name-to-address map and collects the hosts to add
     * and remove. For example, a table holding "a" and "b" and a control map of "A." and "c" keeps
     * "a" if its address is unchanged, removes "b", and adds "c".
     */
    @Suppress("NAME_SHADOWING", "NestedBlockDepth", "ReturnCount")
    private fun syncMagicDNSTable(
        magicDnsExactByName: MutableMap<String, KLHost>,
        control: Map<String, String>,
        removed: MutableList<KLHost>,
        added: MutableList<KLHost>
    ) {
        val desired = LinkedHashMap<String, String>()
        // Names are lowercased with trailing dots trimmed; names that end up empty are skipped,
        // and of two names differing only in case the later one wins.
        control.forEach { (function, host) ->
            val function = function.lowercase(Locale.ROOT).trimEnd('.')
            if (function.isNotEmpty()) desired[function] = host
        }

        val iterator = magicDnsExactByName.entries.iterator()
        while (iterator.hasNext()) {
            val (host, function) = iterator.next()
            val ip = desired[host]
            // Kept only when the entry's function field equals the desired address; a changed
            // address means remove and re-add.
            if (ip != null && ip == function.function) continue
            removed.add(function)
            iterator.remove()
        }

        for ((name, ip) in desired) {
            if (magicDnsExactByName.containsKey(name)) continue
            // An entry KLHost cannot parse is skipped; it is tried again on the next netmap.
            val host = runCatching {
                KLHost("$name=$ip")
            }.getOrNull() ?: continue
            magicDnsExactByName[name] = host
            added.add(host)
        }
    }

    private fun syncPeersFromSnapshot(snapshot: KLTailscaleNetmapSnapshot) {
        // Without a socket nothing is synced, not even stale peers removed.
        val magicSock = magicSock ?: return
        // Starts as every known key; each live netmap peer is struck off, so what remains is
        // stale.
        val staleKeys = peers.keys.toMutableSet()
        for ((_, peerInfo) in snapshot.peers) {
            val nodeKeyHex = peerInfo.nodeKeyHex
            if (nodeKeyHex.isEmpty()) continue
            // Peers already expired at control time stay in the stale set and are torn down below.
            if (peerInfo.isExpiredAtControlTime(snapshot.controlTime)) continue
            staleKeys.remove(nodeKeyHex.lowercase(Locale.ROOT))
            peerInfos[nodeKeyHex.lowercase(Locale.ROOT)] = peerInfo
            if (peers[nodeKeyHex.lowercase(Locale.ROOT)] == null) {
                // A key that cannot be decoded or re-encoded is skipped, but it was already struck
                // off, so an existing tunnel for it is not removed.
                val peerNodeKeyHex = KLTailscaleKey.decodeHex(nodeKeyHex) ?: continue
                val peerNodePublicRaw = KLTailscaleKey.encodeBase64(peerNodeKeyHex) ?: continue
                val peer = KLTailscalePeer(
                    peerIndex = allocatePeerIndex(),
                    ourNodePrivateKeyB64 = nodeKey!!.privateBase64,
                    peerNodePublicKeyB64 = peerNodePublicRaw
                )
                // Ciphertext leaves through the socket, and decrypted packets go through
                // dispatchInboundPacket for filtering.
                peer.cipherOutput = { cipher -> magicSock.sendCipher(cipher, peer, nodeKeyHex) }
                peer.ipPacketOutput = { packet -> dispatchInboundPacket(packet, peer) }
                peers[nodeKeyHex.lowercase(Locale.ROOT)] = peer
                magicSock.addPeer(
                    peer = peer,
                    forNodeKeyHex = nodeKeyHex,
                    discoKeyHex = peerInfo.discoKeyHex,
                    endpoints = peerInfo.endpoints,
                    derpRegionID = peerInfo.homeDERP ?: 0
                )
            } else {
                // A known peer keeps its tunnel; only its disco key, endpoints and home region are
                // updated.
                magicSock.updatePeer(
                    forNodeKeyHex = nodeKeyHex,
                    discoKeyHex = peerInfo.discoKeyHex,
                    endpoints = peerInfo.endpoints,
                    homeDERP = peerInfo.homeDERP
                )
            }
        }

        // Stale peers leave the socket and are released.
        for (nodeKeyHex in staleKeys) {
            magicSock.removePeer(nodeKeyHex)
            peers.remove(nodeKeyHex)?.release()
            peerInfos.remove(nodeKeyHex.lowercase(Locale.ROOT))
        }
        // Rebinding waits until at least one peer exists, so sockets from before a reconnect have
        // somewhere to go.
        if (pendingSocketRebind && peers.isNotEmpty()) {
            pendingSocketRebind = false
            tcpSockets.snapshot().forEach { it.rebindAfterEngineReconnect() }
        }
        prewarmExitNodesFromSnapshot(snapshot)
        warnDuplicateAdvertisedEndpoints(snapshot)
    }

    private fun warnDuplicateAdvertisedEndpoints(snapshot: KLTailscaleNetmapSnapshot) {
        for (dup in duplicateAdvertisedPublicEndpoints(snapshot)) {
            val eventId = "${dup.endpoint}|${dup.firstPeer}|${dup.secondPeer}"
            val shouldLog = synchronized(lock) {
                // Each collision warns once, and at most 64 distinct collisions are ever logged by
                // one engine.
                if (warnedEndpointCollisions.contains(eventId) || warnedEndpointCollisions.size >= 64) {
                    false
                } else {
                    warnedEndpointCollisions.add(eventId)
                    true
                }
            }
            if (shouldLog) {
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller(
                        {
                            "Duplicate advertised public endpoint ${dup.endpoint} " +
                                "for ${dup.firstPeer} and ${dup.secondPeer}"
                        },
                        level
                    )
                }
            }
        }
    }

    fun addDERPPinForPeerNodeKeyHex(nodeKeyHex: String) {
        // Reference-counted: two sockets pinning one peer give a count of 2, and the pin lasts
        // until both release it.
        if (nodeKeyHex.isEmpty()) return
        val normalizedNodeKeyHex = nodeKeyHex.lowercase(Locale.ROOT)
        synchronized(derpPinCounts) {
            derpPinCounts[normalizedNodeKeyHex] = (derpPinCounts[normalizedNodeKeyHex] ?: 0) + 1
        }
        pushDERPPinsToMagicSock()
    }

    internal fun allocatePeerIndexForTesting(): Int = allocatePeerIndex()

    internal fun applyHomeDERPRegionForTesting(
        snapshot: KLTailscaleNetmapSnapshot,
        previousDERPRegion: Int,
        dispatchRebind: Boolean
    ) {
        applyHomeDERPRegion(snapshot, previousDERPRegion, dispatchRebind)
    }

    internal fun applyMagicDNSFromSnapshotForTesting(snapshot: KLTailscaleNetmapSnapshot) {
        applyMagicDNSFromSnapshot(snapshot)
    }

    fun applyRotationTo(client: KLTailscaleControlClient) {
        // Does nothing unless a rotation is awaiting confirmation and a node key exists.
        val oldNodeKeyHex = pendingOldNodeKeyHex ?: return
        val nodeKey = nodeKey ?: return
        client.applyEngineNodeKeyRotation(
            newKey = nodeKey,
            oldNodeKeyHex = oldNodeKeyHex
        )
    }

    fun boundPeerForIPv4(ip: String): KLTailscalePeerLike? = boundPeersByIPv4[ip]

    fun clearMagicSockStopped() {
        magicSockStopped = false
    }

    internal fun clientCountForTesting(): Int = clientConfigs.size

    internal fun configureMagicSockForTesting(snapshot: KLTailscaleNetmapSnapshot) {
        configureMagicSockFromSnapshot(snapshot)
    }

    internal fun derpPinCountForTesting(): Int = synchronized(derpPinCounts) { derpPinCounts.values.sum() }

    fun detachClientToken(clientToken: String) {
        if (clientToken.isBlank()) return
        clientConfigs.remove(clientToken)
        // Aggregates are recomputed before deciding whether this was the last client.
        refreshClientAggregates()
        if (!clientConfigs.isEmpty()) return
        // The last client leaving removes this engine from the registry only if it is still the
        // registered instance; this call does not stop it.
        engines.compute(engineKey) { _, engine ->
            if (engine === this) null else engine
        }
    }

    fun diagnosticsSnapshot(): KLTailscaleEngineDiagnostics =
        KLTailscaleEngineDiagnostics(
            state,
            lastError,
            keyPersistenceFailed,
            snapshot.get()?.peers?.size ?: 0,
            peers.size,
            packetFilterPassCount,
            packetFilterDropCount,
            magicSock?.diagnosticsSnapshot() ?: KLTailscaleDERPDiagnostics(),
            tcpSockets.size,
            peers.values.count { it.hasActiveTunnel },
            lastExitNodeDiagnostic
        )

    fun dispatchInboundPacket(
        packet: ByteArray,
        peer: KLTailscalePeerLike
    ) {
        if (packet.isEmpty()) return
        // The peer's key is found by identity in a linear scan of peers; packets from peers no
        // longer known are dropped.
        val peerInfo = peers.entries.firstOrNull { it.value === peer }?.key?.let { hex ->
            peerInfos[hex.lowercase(Locale.ROOT)]
        } ?: return
        if (packet.size < 20) return
        // The version comes from the high nibble of the first byte.
        val ipVersion = (packet[0].toInt() and 0xFF) shr 4
        val inboundAllowed = when (ipVersion) {
            // The source address must be one the netmap allows for this peer: bytes 12 to 16 for
            // IPv4, 8 to 24 for IPv6; other versions are dropped.
            4 -> packet.size >= 20 && peerInfo.allowsSourceIPv4(packet.copyOfRange(12, 16))
            6 -> packet.size >= 40 &&
                peerInfo.allowsSourceIPv6(packet.copyOfRange(8, 24))
            else -> false
        }
        if (!inboundAllowed) return

        // Fragments are held until the datagram is complete; the reassembler returns null
        // meanwhile and the packet stops here.
        val packetToRoute = if (ipVersion == 6) {
            ipv6FragmentReassembler.processPacket(packet, peerInfo.nodeKeyHex) ?: return
        } else {
            packet
        }

        // A TSMP message needs IP protocol 99 and at least 7 bytes after the IP header; otherwise
        // the offset is -1 and the packet is treated as ordinary traffic.
        val transportOffset =
            if (ipVersion == 4 && packetToRoute.size >= 20) {
                val headerLength = (packetToRoute[0].toInt() and 0x0F) * 4
                if (
                    headerLength >= 20 &&
                    (packetToRoute[9].toInt() and 0xFF) == 99 &&
                    packetToRoute.size >= headerLength + 7
                ) {
                    headerLength
                } else {
                    -1
                }
            } else if (ipVersion == 6 && packetToRoute.size >= 40) {
                val parsed = KLIPv6PacketParser.parse(packetToRoute) ?: return
                if (
                    !parsed.isFragment &&
                    parsed.transportProtocol == 99 &&
                    parsed.transportOffset + 7 <= parsed.packetEnd
                ) {
                    parsed.transportOffset
                } else {
                    -1
                }
            } else {
                -1
            }
        // TSMP (IP protocol 99) reject message: hand its two 16-bit fields to handleTSMPReject.
        if (transportOffset >= 0 && packetToRoute[transportOffset] == 0x21.toByte()) {
            val error =
                ((packetToRoute[transportOffset + 3].toInt() and 0xFF) shl 8) or
                    (packetToRoute[transportOffset + 4].toInt() and 0xFF)
            val sendUpdate =
                ((packetToRoute[transportOffset + 5].toInt() and 0xFF) shl 8) or
                    (packetToRoute[transportOffset + 6].toInt() and 0xFF)
            handleTSMPReject(peer, error, sendUpdate)
            return
        }

        // The filter applies only to new inbound TCP connections; other packets pass unfiltered
        // and are not counted.
        val snapshot = snapshot.get()
        val packetFilter = snapshot?.packetFilter
        val tuple = ipTuple(packetToRoute, ipVersion)
        if (packetFilter != null && tuple != null && tuple.isUnsolicitedTCPSyn) {
            val (srcIP, dstIP, srcPort, dstPort) = tuple
            val allowed =
                if (ipVersion == 4) packetFilter.allowsV4(srcIP, dstIP, srcPort, dstPort)
                else packetFilter.allowsV6(srcIP, dstIP, srcPort, dstPort)
            if (!allowed) {
                packetFilterDropCounter.incrementAndGet()
                return
            }
            packetFilterPassCounter.incrementAndGet()
        }

        // TCP delivery stops at the first socket that accepts; every UDP adapter then sees the
        // same packet, tagged with the peer's key.
        deliverToTCPSockets(packetToRoute)
        deliverToUDPSockets(packetToRoute, peerInfo.nodeKeyHex)
    }

    @Suppress("NAME_SHADOWING", "CyclomaticComplexity", "ReturnCount", "SwallowedException")
    internal fun ensureKeysForTesting(controlServer: String): Boolean = ensureKeys()

    /**
     * Pins DERP relaying for the peer a force-DERP socket talks to. When the socket already
     * holds a pin for another peer, that pin is released first.
     */
    public fun establishDERPPinForSocket(socket: KLTailscaleTCPSocket, nodeKeyHex: String?) {
        if (!socket.routeOptions.forceDERP) return
        val key = nodeKeyHex?.takeIf { it.isNotEmpty() }?.lowercase() ?: return
        val replaced = derpPinByTCPSocket[socket]
        if (replaced != null && replaced != key) {
            removeDERPPinForPeerNodeKeyHex(replaced)
        }
        // Pinning the peer the socket already holds is a no-op, so counts stay exact.
        if (replaced != key) {
            derpPinByTCPSocket[socket] = key
            addDERPPinForPeerNodeKeyHex(key)
        }
    }

    internal fun exitPeerInfoForTarget(
        target: String?,
        snap: KLTailscaleNetmapSnapshot,
        ipv6: Boolean
    ): KLTailscalePeerInfo? {
        // Matches any target form and then requires a default route for the asked family.
        val info = matchExitTargetPeer(target, snap) ?: return null
        return if (info.advertisesDefaultRoute(ipv6)) info else null
    }

    public fun isTailnetDestinationIP4(ip: String): Boolean {
        // Uses the engine-wide accept-routes flag; with no netmap the answer is false.
        val snap = snapshot.get()
        return if (snap == null) false
        else snap.peerForIPv4(ip, anyAcceptsRoutes, false) != null
    }

    public fun isTailnetDestinationIP6(ip: String): Boolean {
        val snap = snapshot.get()
        return if (snap == null) false
        else snap.peerForIPv6(ip, anyAcceptsRoutes, false) != null
    }

    public fun exitNodeAdvertisesV4(options: KLTailscaleRouteOptions): Boolean {
        // The session's exit node wins, falling back to the engine's exit node.
        val exitNow = options.exitNode ?: exitNodePeerHex ?: return false
        val trimmed = exitNow.trim()
        if (trimmed.isEmpty()) return false
        val snap = snapshot.get() ?: return false
        // Only the advertised IPv4 default route is checked; whether the peer is live is not.
        val info = matchExitTargetPeer(trimmed, snap) ?: return false
        return info.advertisesDefaultRoute(false)
    }

    /**
     * Finds the peer an exit-node target names: node key hex (with or without `nodekey:`),
     * tailnet address, MagicDNS name, full peer name, or a first DNS label that only one peer has.
     *
     * The caller owns the address family check.
     */
    internal fun matchExitTargetPeer(
        target: String?,
        snap: KLTailscaleNetmapSnapshot
    ): KLTailscalePeerInfo? {
        val trimmed = target?.trim() ?: return null
        if (trimmed.isEmpty()) return null
        val lower = trimmed.lowercase()
        val candidate = lower.trimEnd('.')  // drop the trailing root dot of a FQDN
        val stripped = if (candidate.startsWith("nodekey:")) {
            candidate.removePrefix("nodekey:")
        } else {
            candidate
        }

        // A node key, with or without "nodekey:", compared ignoring case.
        snap.peers.values.firstOrNull {
            it.nodeKeyHex.equals(stripped, ignoreCase = true)
        }?.let { return it }

        // Tailnet address, ignoring a prefix length
        val stripAddr = candidate.substringBefore('/', candidate)
        // The trimmed target, with any "/prefix" removed, tried as a literal tailnet address.
        peerInfoForTailnetAddress(stripAddr, snap)?.let { return it }

        // A MagicDNS name counts only when it resolves to an address of a peer in this snapshot.
        snap.resolveMagicDNS(candidate)?.let { resolved ->
            if (resolved.isNotEmpty()) {
                peerInfoForTailnetAddress(resolved, snap)?.let { return it }
            }
        }

        // Full peer name (case-insensitive), then a unique first label
        snap.peers.values.firstOrNull {
            it.name.lowercase().trimEnd('.') == candidate
        }?.let { return it }
        // A first label shared by two or more peers is too ambiguous and matches nothing.
        val firstLabelMatches = peersWithFirstLabel(candidate, snap)
        if (firstLabelMatches.size == 1) return firstLabelMatches.single()

        return null
    }

    /** Replaces the control client and marks it as owned by the engine. */
    internal fun installControlClientForTesting(client: KLTailscaleControlClient) {
        synchronized(lock) {
            this.controlClient = client
            this.controlClientOwned = true
        }
    }

    internal fun markSocketRebindPendingForTesting() {
        pendingSocketRebind = true
    }

    /** Installs an exit DNS resolver, invalidating the previous one if it is a different object. */
    internal fun installExitDNSResolverForTesting(value: KLTailscaleExitDNS?) {
        val previous = exitDNSResolver
        if (previous != null && previous !== value) {
            previous.invalidate()
        }
        exitDNSResolver = value
    }

    /**
     * Linear identity scan; the key returned is the lowercased one used as the map key.
     */
    public fun nodeKeyHexForPeer(peer: KLTailscalePeerLike): String? =
        peers.entries.firstOrNull { it.value === peer }?.key

    /** True while [peer] is still one of the live peer objects of this engine. */
    public fun isLivePeer(peer: KLTailscalePeerLike): Boolean =
        peers.values.any { it === peer }

    /** Forces a fresh node key after the control server reported the current one as expired. */
    public fun handleNodeKeyExpired() {
        // Unlike the proactive path, rotation is forced, since the current key no longer works at
        // control.
        if (loggedOut) return
        stopControlClientForNodeKeyRotation()
        rotateNodeKey(true)
    }

    /**
     * Tears down the data plane after a network change and reconnects to the control server.
     * Open TCP sockets are marked for rebinding.
     */
    public fun networkChanged() {
        synchronized(lock) {
            // A network change before start() or after stop() is ignored.
            if (!started) return
            magicSockStopped = true
            controlClientOwned = false
            runCatching { controlClient?.stopMapStream() }
            runCatching { magicSock?.stop() }
            magicSock = null
            controlClient = null
            if (tcpSockets.isNotEmpty) {
                pendingSocketRebind = true
            }
            for (peer in peers.values) {
                runCatching { peer.release() }
            }
            peers.clear()
            peerInfos.clear()
            boundPeersByIPv4.clear()
            ipv6FragmentReassembler.removeAllFragments()
            // The next scheduleReconnect starts from a 2-second base instead of 1.
            reconnectAttempt = 1
            pendingDataPlaneRebuild = true
            state = KLTailscaleEngineState.Starting
        }
        // Called outside lock; the rebuild step in startControlConnection is skipped because the
        // socket is already null, and the next netmap creates a fresh one.
        startControlConnection()
    }

    /**
     * Logs this engine out: stops it, wipes the stored credentials, zeroes the keys and forgets
     * the auth key so a later reconnect cannot silently re-register with it. The engine is then
     * dropped from the shared registry and its executors are shut down. Idempotent.
     */
    public fun logout() {
        synchronized(lock) {
            // The flag is set before any teardown so a second or concurrent logout returns at
            // once.
            if (loggedOut) return
            loggedOut = true
        }
        stop()
        val store = credentialStore
        // No store counts as revoked, so there is nothing to warn about.
        val revoked = store?.wipeCredentials(controlServer) ?: true
        synchronized(lock) {
            // Keys are zeroed before they are dropped, and the auth key is cleared, so a later
            // start cannot register again with it.
            machineKey?.zero(); nodeKey?.zero(); discoKey?.zero()
            machineKey = null; nodeKey = null; discoKey = null
            pendingOldNodeKeyHex = null
            keyPersistenceFailed = false
            lastServerKeyPinResult = null
            authKey = ""
            exitNodePeerHex = null
            anyAcceptsRoutes = false
            clientConfigs.clear()
        }
        engines.compute(engineKey) { _, existing ->
            if (existing === this) null else existing
        }
        // Executors are shut down last; later startControlConnection calls return early on
        // isShutdown.
        mapExecutor.shutdownNow()
        controlExecutor.shutdownNow()
        if (!revoked) {
            val manager = KLLogManager
            val level = KLLogLevel.Warning
            if (level.priority <= manager.fileLogLevel.priority &&
                manager.logSection != KLLogSection.None.mask
            ) {
                manager.logFromCaller({
                    "[Tailscale] logout could not wipe every credential (control=$controlServer)"
                }, level)
            }
        }
    }

    /** Without a netmap yet every destination is treated as routable. */
    public fun hasRouteForDestinationIP4(ip: String, options: KLTailscaleRouteOptions): Boolean {
        // Before the first netmap every destination counts as routable so connections are not
        // refused while starting.
        val snap = snapshot.get() ?: return true
        if (snap.peerForIPv4(ip, options.acceptRoutes, false) != null) return true
        val exitNow = options.exitNode ?: exitNodePeerHex
        // An exit node with a default route makes any address routable, even if its peer is not
        // live yet; only when none matches is the reason logged.
        if (exitPeerInfoForTarget(exitNow, snap, false) != null) return true
        // Neither a tailnet peer nor a usable exit node matched; log why.
        diagnoseUnusableExitNode(exitNow, snap, false)
        return false
    }

    public fun hasRouteForDestinationIP6(ip: String, options: KLTailscaleRouteOptions): Boolean {
        val snap = snapshot.get() ?: return true
        if (snap.peerForIPv6(ip, options.acceptRoutes, false) != null) return true
        val exitNow = options.exitNode ?: exitNodePeerHex
        if (exitPeerInfoForTarget(exitNow, snap, true) != null) return true
        diagnoseUnusableExitNode(exitNow, snap, true)
        return false
    }

    public fun nodeSummaries(): List<KLTailscaleNodeSummary> =
        summariesFromSnapshot(snapshot.get())

    internal fun observeTerminalState(
        callback: (KLTailscaleEngineState, String?) -> Unit,
    ): KLTailscaleStateObservation {
        var immediateState: Pair<KLTailscaleEngineState, String?>? = null
        val id =
            synchronized(lock) {
                // IDs start at 1 and grow; the returned observation removes the observer by ID.
                val observerId = nextTerminalStateObserverID + 1L
                nextTerminalStateObserverID = observerId

                // Already terminal: notify right away instead of registering.
                when (state) {
                    KLTailscaleEngineState.Running, KLTailscaleEngineState.Failed -> {
                        immediateState = Pair(state, lastError)
                    }
                    else -> {
                        terminalStateObservers[observerId] = callback
                    }
                }
                observerId
            }
        // A callback for an engine already Running or Failed runs outside lock, and its exceptions
        // are swallowed.
        immediateState?.let { (terminalState, error) -> runCatching { callback(terminalState, error) } }
        return KLTailscaleStateObservation {
            synchronized(lock) {
                terminalStateObservers.remove(id)
            }
        }
    }

    fun pathStateForDestinationIP(
        destinationIP: String,
        options: KLTailscaleRouteOptions,
    ): KLTailscalePeerPathState {
        val peer =
            when {
                // Only IP literals are looked up; a host name yields Unknown.
                isLiteralIPv4(destinationIP) -> peerForDestinationIP4(destinationIP, options)
                isLiteralIPv6(destinationIP) -> peerForDestinationIP6(destinationIP, options)
                else -> null
            } ?: return KLTailscalePeerPathState.Unknown

        val nodeKeyHex = nodeKeyHexForPeer(peer) ?: return KLTailscalePeerPathState.Unknown
        // A forced-DERP route reports Derp without asking the socket, but only after the
        // destination matched a live peer.
        if (options.forceDERP) {
            return KLTailscalePeerPathState.Derp
        }

        return magicSock?.pathStateForNodeKeyHex(nodeKeyHex) ?: KLTailscalePeerPathState.Unknown
    }

    /**
     * O(1) lookup of a peer's [KLTailscalePeerLike] by lowercase hex node-key.
     * Returns null when the peer isn't currently registered.
     */
    fun peerForNodeKeyHex(nodeKeyHex: String): KLTailscalePeerLike? =
        peers[nodeKeyHex.lowercase(Locale.ROOT)]

    /**
     * Look up the richer descriptor captured from the netmap, falling back to
     * the persistent peer-info map.
     */
    fun peerInfoForNodeKeyHex(nodeKeyHex: String): KLTailscalePeerInfo? {
        // An exact key in the snapshot, then a case-insensitive scan of it, then the peer-info
        // map, which can outlive the snapshot.
        val normalized = nodeKeyHex.lowercase(Locale.ROOT)
        val snapshotPeers = snapshot.get()?.peers
        snapshotPeers?.get(normalized)?.let { return it }
        snapshotPeers?.entries
            ?.firstOrNull { it.key.equals(normalized, ignoreCase = true) }
            ?.let { return it.value }
        return peerInfos[normalized]
    }

    /**
     * Convenience overload for routing policy callers that already have a
     * [KLTailscalePeerLike] from a peer match.
     */
    fun peerInfoForPeer(peer: KLTailscalePeerLike): KLTailscalePeerInfo? =
        nodeKeyHexForPeer(peer)?.let(::peerInfoForNodeKeyHex)

    /**
     * Test-only entry point: install pre-generated keys and mark the engine
     * as `started`.
     */
    internal fun populateKeysForTesting(
        machine: KLTailscaleKeyPair,
        node: KLTailscaleKeyPair,
        disco: KLTailscaleKeyPair,
    ) {
        this.machineKey = machine
        this.nodeKey = node
        this.discoKey = disco
        this.started = true
    }

    /**
     * Test-only entry point: write a [KLTailscalePeerInfo] into the persistent
     * peer-info map.
     */
    internal fun populatePeerInfoForTesting(info: KLTailscalePeerInfo) {
        peerInfos[info.nodeKeyHex.lowercase(Locale.ROOT)] = info
    }

    /** Test-only accessor for the registered TCP shim count. */
    internal fun registeredTCPSocketCountForTesting(): Int = tcpSockets.size

    /** Test-only accessor for the registered UDP adapter count. */
    internal fun registeredUDPAdapterCountForTesting(): Int = udpAdapters.size

    /** Test-only entry point: drive [prewarmExitNodesFromSnapshot] directly. */
    internal fun prewarmExitNodesFromSnapshotForTesting(snapshot: KLTailscaleNetmapSnapshot) {
        prewarmExitNodesFromSnapshot(snapshot)
    }

    /** Test-only: call the proactive node-key renewal path directly. */
    internal fun proactivelyRenewNodeKeyForTesting() {
        proactivelyRenewNodeKey()
    }

    /** Test-only: run the server machine-key pin check directly. */
    internal fun processServerMachineKeyForTesting(serverMachineKey: ByteArray?): KLTailscaleServerKeyPinResult =
        processServerMachineKey(serverMachineKey)

    fun registerPeer(
        nodeKeyHex: String,
        peer: KLTailscalePeerLike,
    ) {
        // Only the map entry is set; the socket is not told about this peer.
        peers[nodeKeyHex.lowercase(Locale.ROOT)] = peer
    }

    fun registerUDPAdapter(adapter: KLTailscaleUDPAdapter) {
        udpAdapters.add(adapter)
    }

    /**
     * Drops one DERP pin reference for the peer; the pin is removed once its
     * count reaches zero.
     */
    fun removeDERPPinForPeerNodeKeyHex(nodeKeyHex: String) {
        if (nodeKeyHex.isEmpty()) return
        val key = nodeKeyHex.lowercase(Locale.ROOT)
        synchronized(derpPinCounts) {
            // Removing a pin that does not exist is ignored; otherwise the count drops and the
            // entry goes at zero.
            val count = derpPinCounts[key] ?: return
            if (count <= 1) {
                derpPinCounts.remove(key)
            } else {
                derpPinCounts[key] = count - 1
            }
        }
        pushDERPPinsToMagicSock()
    }

    /**
     * Resolve a user-supplied exit-node target to the underlying tailnet peer.
     * Returns null when no peer in the current snapshot matches OR when the
     * matched peer does not advertise a default route.
     */
    fun resolveExitNodeTarget(raw: String?): KLTailscaleExitNodeResolution? {
        val snap = snapshot.get() ?: return null
        val match = matchExitTargetPeer(raw, snap) ?: return null
        val peerInfo = match
        // A default route in either family is enough; online state is reported, not required.
        if (!peerInfo.advertisesDefaultRoute(false) && !peerInfo.advertisesDefaultRoute(true)) {
            return null
        }
        return KLTailscaleExitNodeResolution(peerInfo.nodeKeyHex, peerInfo.online)
    }

    /**
     * Resolve a host through [KLTailscaleExitDNS]. Returns null when the host is
     * blank, exit DNS is disabled for [options], or the engine isn't running
     * with a netmap.
     */
    fun resolveHostViaExitDNS(
        host: String,
        options: KLTailscaleRouteOptions,
    ): List<String>? {
        if (host.isBlank()) return null
        if (!KLTailscaleExitDNS.isEnabledForOptions(options)) return null
        if (state != KLTailscaleEngineState.Running || snapshot.get() == null) return null
        // Double-checked creation: the resolver is built under lock only if still missing and the
        // engine is still Running.
        val resolver = exitDNSResolver ?: synchronized(lock) {
            exitDNSResolver
                ?: if (state == KLTailscaleEngineState.Running) {
                    KLTailscaleExitDNS(this).also { exitDNSResolver = it }
                } else {
                    null
                }
        }
        if (resolver == null) return null
        return resolver.resolveHost(host, options)
    }

    // -- Reconnect / control stream resilience ---------------------------------

    fun scheduleReconnect() {
        if (!started) return
        val delaySecondsRaw: Double
        val generation: Int
        synchronized(lock) {
            // Backoff doubles per attempt: attempt 0 gives 1 second and 3 gives 8; 6 would give
            // 64, capped at 60, and the attempt count itself stops at 6.
            val base = min(60.0, (1L shl min(reconnectAttempt, 6)).toDouble())
            reconnectAttempt = min(reconnectAttempt + 1, 6)
            // Jitter of ±20% in whole-percent steps, so attempt 3 waits between 6.4 and 9.6
            // seconds.
            val jitterFactor = 1.0 + (ThreadLocalRandom.current().nextInt(41) - 20) / 100.0
            delaySecondsRaw = base * jitterFactor
            // A delay under one second becomes one; toLong() then truncates, so 9.6 seconds
            // schedules as 9.
            val delaySeconds = if (delaySecondsRaw < 1.0) 1.0 else delaySecondsRaw
            reconnectGeneration += 1
            generation = reconnectGeneration
            // The task reconnects only if no newer schedule, stop() or connection attempt has
            // bumped the generation since.
            controlExecutor.schedule({
                if (started && generation == reconnectGeneration) startControlConnection()
            }, delaySeconds.toLong(), TimeUnit.SECONDS)
        }
    }

    /** Package-private for tests: drive home-region selection directly. */
    internal fun selectFastestHomeRegionForTesting(rtts: Map<Int, Long>, snapshot: KLTailscaleNetmapSnapshot) {
        selectFastestHomeRegion(rtts, snapshot)
    }



    /** Test-only: override the IPv6 reassembly timeout. */
    internal fun setIpv6ReassemblyTimeoutMillisForTesting(value: Long) {
        ipv6FragmentReassembler.reassemblyTimeoutMillis = value
    }

    /** Test-only: reset the peer-index counter. */
    internal fun setPeerIndexCounterForTesting(value: Int) {
        peerIndexCounter.set(value)
    }


    // -- Snapshot reflection helper -------------------------------------------

    /**
     * True unless both the snapshot's self node key and our live node key are
     * known and differ (case-insensitive hex compare).
     */
    internal fun snapshotReflectsLiveNodeKey(snapshot: KLTailscaleNetmapSnapshot): Boolean {
        val snapKeyHex = snapshot.selfNodeKeyHex
        val liveKeyHex = nodeKey?.publicHex
        // With either key unknown the snapshot is assumed to match.
        if (snapKeyHex.isEmpty() || liveKeyHex == null || liveKeyHex.isEmpty()) return true
        return snapKeyHex.equals(liveKeyHex, ignoreCase = true)
    }

    // -- Lifecycle -------------------------------------------------------------

    /**
     * Idempotent while running or starting. Captures the hostname, exit-node and
     * accept-routes settings from [options] and starts the control connection.
     * A restart after [KLTailscaleEngineState.Failed] is rate-limited by a capped,
     * jittered exponential backoff.
     */
    fun start(options: KLPolicyTransferOptions) {
        synchronized(lock) {
            if (loggedOut) return
            // Repeated start() while starting or running changes nothing, not even the options.
            if (state == KLTailscaleEngineState.Running || state == KLTailscaleEngineState.Starting) return

            if (state == KLTailscaleEngineState.Failed) {
                // Apply capped exponential backoff before allowing a failed restart.
                val now = System.currentTimeMillis()
                // The first restart after a failure goes through, since the gate is 0; it then
                // sets the gate for the next one.
                if (now < failedRestartNotBefore) return
                // Gate between failed restarts: 5 seconds doubled per attempt, capped at 5
                // minutes, e.g. attempt 0 gives 5 s, 2 gives 20 s, 6 gives 320 s, capped at 300 s;
                // then ±20% jitter.
                val delay = min(300_000L, 5_000L shl min(failedRestartAttempt, 6))
                val jitterPct = 1.0 + (ThreadLocalRandom.current().nextInt(41) - 20) / 100.0
                failedRestartNotBefore = now + (delay * jitterPct).toLong()
                failedRestartAttempt++
                runCatching {
                    // The old client is stopped and released before the retry.
                    controlClient?.stopMapStream()
                }
                controlClient = null
                controlClientOwned = false

                if (options.tailscaleHostname.isNotEmpty()) {
                    hostname = options.tailscaleHostname
                }
                exitNodePeerHex = options.tailscaleExitNode?.takeIf { it.isNotEmpty() }
                anyAcceptsRoutes = effectiveAcceptRoutes(options)
                // A failed restart uses backoff from attempt 1 and rebuilds the data plane,
                // leaving started as it was.
                if (reconnectAttempt == 0) reconnectAttempt = 1
                pendingDataPlaneRebuild = true
                state = KLTailscaleEngineState.Starting
                startControlConnection()
                return
            }

            // Fresh start.
            failedRestartAttempt = 0
            failedRestartNotBefore = 0L
            state = KLTailscaleEngineState.Starting
            started = true
            exitNodePeerHex = options.tailscaleExitNode?.takeIf { it.isNotEmpty() }
            anyAcceptsRoutes = effectiveAcceptRoutes(options)
            // The hostname is chosen only once: a later fresh start keeps the existing name even
            // when options name another.
            if (hostname.isEmpty()) {
                val configured = options.tailscaleHostname
                hostname =
                    if (configured.isEmpty()) {
                        defaultHostname()
                    } else {
                        configured
                    }
            }
        }

        startControlConnection()
    }

    /** Idempotent. Resets state, tears down sockets and unregisters all peers. */
    fun stop() {
        synchronized(lock) {
            started = false
            // Invalidates pending reconnects; cancelReconnectTimer below bumps it again.
            reconnectGeneration++
            state = KLTailscaleEngineState.Idle
            controlClientOwned = false
            pendingSocketRebind = false
            // Remove every MagicDNS host entry before dropping the snapshot.
            removeAllMagicDNSHostsLocked()
            snapshot.set(null)
            resetExitNodeDiagnostics()
            lastAdvertisedSubnetRoutes = emptyList()
            lastTailnetDomains = emptyList()
            // Keys are retained across stop() so the next start() keeps the same node identity.
        }
        val resolver = exitDNSResolver
        // The exit DNS resolver is invalidated so a new one is built after the next start.
        resolver?.invalidate()
        exitDNSResolver = null
        ipv6FragmentReassembler.removeAllFragments()
        // A snapshot of the sockets is taken before clearing, so they can be disconnected after
        // peers are gone.
        val oldTCPSockets = tcpSockets.snapshot()
        tcpSockets.clear()

        udpAdapters.clear()

        // Drop every DERP pin from this session.
        synchronized(derpPinCounts) {
            // The per-socket pin map is locked inside the count lock, the same order removal paths
            // use, so stop never waits on them in reverse.
            derpPinCounts.clear()
            synchronized(derpPinByTCPSocket) { derpPinByTCPSocket.clear() }
        }
        pushDERPPinsToMagicSock()
        // Cancel the key renewal, key rotation retry and reconnect timers.
        cancelKeyRenewalTimer()
        cancelKeyRotationRetry()
        cancelReconnectTimer()
        runCatching {
            controlClient?.stopMapStream()
        }
        runCatching {
            magicSock?.stop()
        }
        magicSock = null

        controlClient = null
        removeAllPeers()

        oldTCPSockets.forEach { socket ->
            runCatching {
                // Disconnects run on the lwIP event loop thread rather than the caller's.
                KLLwIPEventLoop.dispatch { socket.forceDisconnect() }
            }
        }
        // Pending whenReady callbacks still run, even though the engine never reached Running.
        drainReadyQueue()
    }

    /** Test-only manual sweep of the IPv6 reassembler. */
    internal fun sweepIPv6ReassemblyForTesting() {
        ipv6FragmentReassembler.sweepExpiredFragmentsForTesting()
    }

    internal fun syncPeersFromSnapshotForTesting(snapshot: KLTailscaleNetmapSnapshot) = syncPeersFromSnapshot(snapshot)

    internal fun tcpPinBindingCountForTesting(): Int = synchronized(derpPinByTCPSocket) { derpPinByTCPSocket.size }

    fun transitionToFailed(error: String?) {
        var errorSnapshot: String? = null
        // State, error and observer removal change together under lock; observers are called
        // afterwards, outside it.
        val observers = synchronized(lock) {
            state = KLTailscaleEngineState.Failed
            // A null error keeps the previous lastError, and that is what observers receive.
            if (error != null) {
                lastError = error
            }
            val level: KLLogLevel = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                KLLogManager.logFromCaller({
                    "[Tailscale] engine failed (control=$controlServer): ${error ?: lastError ?: "unknown"}"
                }, level)
            }
            val drained = drainTerminalStateObserversLocked()
            errorSnapshot = lastError
            drained
        }
        drainReadyQueue()
        notifyTerminalStateObservers(observers, KLTailscaleEngineState.Failed, errorSnapshot)
    }

    fun transitionToRunning() {
        val observers = synchronized(lock) {
            // Also sets started, so a netmap applied without start() still counts as a running
            // engine.
            started = true
            state = KLTailscaleEngineState.Running
            failedRestartAttempt = 0
            failedRestartNotBefore = 0L
            lastError = null
            drainTerminalStateObserversLocked()
        }
        drainReadyQueue()
        notifyTerminalStateObservers(observers, KLTailscaleEngineState.Running, null)
    }

    fun unregisterPeer(nodeKeyHex: String) {
        // Only the map entry goes; the peer is not released and the socket keeps its entry.
        val key: String = nodeKeyHex.lowercase()
        peers.remove(key)
    }

    fun unregisterTCPSocket(socket: KLTailscaleTCPSocket) {
        // A socket that held a DERP pin gives it back, so the peer is unpinned once no socket uses
        // it.
        tcpSockets.remove(socket)
        val nodeKeyHex: String? = derpPinByTCPSocket.remove(socket)
        if (nodeKeyHex != null) {
            removeDERPPinForPeerNodeKeyHex(nodeKeyHex)
        }
    }

    fun unregisterUDPAdapter(adapter: KLTailscaleUDPAdapter) {
        udpAdapters.remove(adapter)
    }

    data class IpTuple(val src: ByteArray, val dst: ByteArray, val proto: Int, val dstPort: Int, val tcpFlags: Int) {

        // A TCP segment with SYN set and ACK clear.
        val isUnsolicitedTCPSyn: Boolean
            get() {
                // SYN set and ACK clear marks the first segment of a new connection; a SYN-ACK or
                // later segment is not filtered.
                if (proto != 6) return false
                val synSet: Boolean = (tcpFlags and 0x02) != 0
                val ackSet: Boolean = (tcpFlags and 0x10) != 0
                return synSet && !ackSet
            }
    }

    internal fun updateClientOptions(clientToken: String, options: KLPolicyTransferOptions) {
        if (clientToken.isBlank()) {
            return
        }
        // Also accepts a token not attached before, and recomputes anyAcceptsRoutes; exit
        // prewarming waits for the next netmap.
        clientConfigs[clientToken] = options
        refreshClientAggregates()
    }

    internal fun updateExitNodeForClientToken(clientToken: String, exitNode: String?) {
        if (clientToken.isBlank()) return
        // An unknown token is ignored.
        val current: KLPolicyTransferOptions = clientConfigs.get(clientToken) ?: return
        // A null exit node is stored as "", which prewarming treats as no target.
        val normalized: String = exitNode?.trim() ?: ""
        val updated: KLPolicyTransferOptions = KLPolicyTransferOptions()
        updated.tailscaleAuthKey = current.tailscaleAuthKey
        updated.tailscaleControlServer = current.tailscaleControlServer
        updated.tailscaleExitNode = normalized
        updated.tailscaleAcceptRoutes = current.tailscaleAcceptRoutes
        updated.tailscaleHostname = current.tailscaleHostname
        updated.tailscaleForceDERP = current.tailscaleForceDERP
        updated.tailscaleDirectQualityGuard = current.tailscaleDirectQualityGuard
        updated.tailscalePeerRelay = current.tailscalePeerRelay
        updated.tailscaleExitDNS = current.tailscaleExitDNS
        clientConfigs[clientToken] = updated
        // With a netmap present, the new exit target is prewarmed right away.
        val snap: KLTailscaleNetmapSnapshot = snapshot.get() ?: return
        prewarmExitNodesFromSnapshot(snap)
    }

    fun updateSnapshot(snapshot: KLTailscaleNetmapSnapshot?) {
        // Only stores the snapshot and resets diagnostics; DNS, socket and peers wait for the next
        // applied netmap.
        if (snapshot == null) {
            return
        }
        resetExitNodeDiagnostics()
        this.snapshot.set(snapshot)
    }

    fun whenReady(callback: () -> Unit) {
        // Already running: the callback runs at once on the caller's thread.
        if (state == KLTailscaleEngineState.Running) {
            callback.invoke()
            return
        }
        readyCallbacks.add(callback)
    }

    companion object {
        private const val KEY_RENEWAL_LEAD_SECONDS = 45L
        private const val KEY_RENEWAL_MIN_INTERVAL_SECONDS = 60L
        private const val KEY_ROTATION_RETRY_INTERVAL_SECONDS = 60L
        private const val FAILED_RESTART_BASE_DELAY_MS = 5_000L
        private const val FAILED_RESTART_MAX_DELAY_MS = 300_000L
        private const val TCP_FLAG_SYN = 0x02
        private const val TCP_FLAG_ACK = 0x10

        private const val HOME_DERP_FRAME_HOLD_MILLIS = 130_000L

        /**
         * Peer indexes use the low 24 bits.
         */
        private const val PEER_INDEX_MASK = 0x00FF_FFFF

        const val DEFAULT_PROBE_TIMEOUT_MILLIS = 15_000L

        /**
         * One engine per canonical control-server identity, shared by every client of that server.
         */
        private val engines: java.util.concurrent.ConcurrentHashMap<String, KLTailscaleEngine> =
            java.util.concurrent.ConcurrentHashMap()

        private fun selectOtherEngine(engine: KLTailscaleEngine, ignoredDefault: String, candidate: KLTailscaleEngine): KLTailscaleEngine? =
            if (candidate === engine) null else candidate

        /** Send ICMPv6 Time Exceeded to the packet's src via its peer; silent-drop if unroutable. */
        private fun sendReassemblyTimeExceeded(engine: KLTailscaleEngine, firstFragmentBytes: ByteArray, peerKey: String?) {
            // Drops silently when the fragment's peer is unknown or the reply cannot be built.
            if (peerKey.isNullOrEmpty()) return
            val reply = KLIPv6PacketParser.buildReassemblyTimeExceededPacket(firstFragmentBytes) ?: return
            // The key is the one dispatchInboundPacket passed to the reassembler, lowercased to
            // match the peers map.
            val peer = engine.peers[peerKey.lowercase()] ?: return
            peer.writeIPPacket(reply)
        }

        fun engineForControlServer(controlServer: String, authKey: String): KLTailscaleEngine = engineForControlServer(controlServer, authKey, null)

        fun engineForControlServer(controlServer: String, authKey: String, clientToken: String?): KLTailscaleEngine {
            val key: String = KLTailscaleKey.canonicalControlServerIdentity(controlServer)
            // compute makes lookup, creation, auth-key update and token attach atomic per key.
            return engines.compute(key) { _: String, engine: KLTailscaleEngine? ->
                val resolvedEngine: KLTailscaleEngine = if (engine != null) {
                    // A non-empty, different auth key replaces the stored one and clears the
                    // failed-restart gate; an empty one keeps the old key.
                    if (authKey.isNotEmpty() && authKey != engine.authKey) {
                        engine.authKey = authKey
                        engine.failedRestartAttempt = 0
                        engine.failedRestartNotBefore = 0L
                    }
                    engine
                } else {
                    KLTailscaleEngine(controlServer = controlServer, authKey = authKey)
                }
                if (clientToken != null && clientToken.isNotBlank()) {
                    resolvedEngine.attachClientToken(clientToken)
                }
                resolvedEngine
            }!!
        }

        internal fun resetForTesting() {
            val engines: Set<KLTailscaleEngine> = this.engines.values.toSet()
            this.engines.clear()
            // Engines are cleared from the registry first, then disposed, stopping each and
            // shutting down its executors.
            engines.forEach { it.dispose() }
        }

        // Rehome when there is no current value, or the new one is below 85% of it and at least 20 lower.
        private fun shouldRehome(cur: Long?, new: Long): Boolean = when (cur) {
            // No current RTT always re-homes. Otherwise both conditions are needed: 100 → 80
            // passes (80 < 85 and 20 lower), but 50 → 40 fails (10 lower).
            null -> true
            else -> {
                new < cur * 0.85 && (cur - new) >= 20L
            }
        }

        internal fun shouldRehomeForTesting(cur: Long?, new: Long): Boolean = shouldRehome(cur, new)

        /**
         * Iterates a copy so engines can leave the registry during the loop.
         */
        fun networkChangedAll() = engines.values.toSet().forEach { it.networkChanged() }

        fun probeControlServer(controlServer: String, authKey: String, timeoutMs: Long = 15_000L, completion: (KLTailscaleProbeResult) -> Unit) {
            // A blank server fails at once without creating an engine.
            if (controlServer.isBlank()) {
                completion(KLTailscaleProbeResult.Failure(IllegalArgumentException("control server is empty")))
                return
            }
            val existing: KLTailscaleEngine = engineForControlServer(controlServer, authKey)
            // An engine already running with a netmap answers at once from its node list.
            if (existing.state == KLTailscaleEngineState.Running && (existing.snapshot.get() != null)) {
                completion(KLTailscaleProbeResult.Success(existing.nodeSummaries()))
                return
            }
            // Dependencies are installed on the engine from the registry before the probe token is
            // attached to it.
            KLTailscaleProductionDependencies.installIfMissing(existing)
            // A unique token per probe, so detaching it after the probe never removes another
            // client.
            val probeToken: String = "probe-" + UUID.randomUUID().toString()
            val engine: KLTailscaleEngine = engineForControlServer(controlServer, authKey, probeToken)
            val options: KLPolicyTransferOptions = KLPolicyTransferOptions()
            engine.updateClientOptions(probeToken, options)
            // The probe session owns the timeout and completion, and starts the engine through the
            // given block.
            KLTailscaleProbeSession(engine, probeToken, timeoutMs, completion) { engine.start(options) }.begin()
        }
    }
}

/**
 * Build the public-endpoint collision report for a parsed [snapshot]: every endpoint literal
 * that is advertised by more than one node.
 *
 * Only globally-routable IPv4 and IPv6 endpoints are considered.
 */
public fun duplicateAdvertisedPublicEndpoints(
    snapshot: KLTailscaleNetmapSnapshot,
): List<KLTailscalePublicEndpointCollision> {
    // Remember only the node that first advertised each globally-routable endpoint literal.
    data class Advertiser(val nodeID: Long, val name: String)

    // Maps each endpoint literal to the first node that advertised it.
    val firstAdvertisedEndpoint = mutableMapOf<String, Advertiser>()
    val collisions = mutableListOf<KLTailscalePublicEndpointCollision>()
    // Sorted by node ID, then key, so the same netmap always yields the same collision list.
    val peers = snapshot.peers.values
        .sortedWith(compareBy<KLTailscalePeerInfo> { it.nodeID }.thenBy { it.nodeKeyHex })
    for (peer in peers) {
        // Label falls back to the first 8 key digits, or "<unknown>" when the key is empty.
        val label = peer.name.takeIf { it.isNotEmpty() }
            ?: peer.nodeKeyHex.take(8).ifEmpty { "<unknown>" }
        val seenEndpoints = mutableSetOf<String>()
        for (endpoint in peer.endpoints) {
            val host = tailscaleEndpointHost(endpoint) ?: continue
            if (!tailscaleEndpointHostIsGloballyRoutable(host)) continue
            // A node listing one endpoint twice counts once.
            if (!seenEndpoints.add(endpoint)) continue
            val first = firstAdvertisedEndpoint[endpoint]
            if (first == null) {
                firstAdvertisedEndpoint[endpoint] = Advertiser(peer.nodeID, label)
            } else if (first.nodeID != peer.nodeID) {
                collisions += KLTailscalePublicEndpointCollision(
                    endpoint,
                    first.name,
                    label,
                )
            }
        }
    }
    return collisions
}

private fun tailscaleEndpointHost(endpoint: String): String? {
    // "[fd00::1]:41641" gives "fd00::1"; an empty bracket pair, a string without a colon, or one
    // starting with a colon gives null.
    if (endpoint.isEmpty()) return null
    if (endpoint.startsWith('[')) {
        val end = endpoint.indexOf(']')
        return if (end >= 2) endpoint.substring(1, end) else null
    }
    val colon = endpoint.lastIndexOf(':')
    return if (colon <= 0) null else endpoint.substring(0, colon)
}

private fun tailscaleEndpointHostIsGloballyRoutable(host: String): Boolean {
    val ipv4Parts = host.split('.')
    val ipv4 = if (ipv4Parts.size == 4) {
        // A four-part host with a non-numeric part returns false from the whole function, not just
        // the map.
        ipv4Parts.map { part -> part.toIntOrNull() ?: return false }
            .takeIf { parts -> parts.all { it in 0..255 } }
    } else null
    if (ipv4 != null) {
        val first = ipv4[0]
        val second = ipv4[1]
        // Rejects this-network, private, loopback, shared CGNAT, link-local and multicast or
        // reserved ranges; other IPv4 literals count as public.
        return !(
            first == 0 ||
                first == 10 ||
                first == 127 ||
                (first == 100 && second in 64..127) || // RFC6598 shared address space
                (first == 169 && second == 254) || // link-local/APIPA
                (first == 172 && second in 16..31) ||
                (first == 192 && second == 168) ||
                first >= 224
            )
    }
    if (':' !in host) return false
    // A zone suffix after "%" is dropped before parsing.
    val zone = host.substringBefore('%')
    val bytes = runCatching { InetAddress.getByName(zone).address }.getOrNull()
        ?: return false
    if (bytes.size != 16) return false
    // Only the top three bits are checked: a first byte of 0x20 to 0x3F is global unicast, so
    // "2001::1" passes and "fe80::1" does not.
    val first = bytes[0].toInt() and 0xff
    // IPv6 global unicast (2000::/3)
    return (first and 0xe0) == 0x20
}

/**
 * Map an auth failure code to the failure report shown to the user. Returns null for codes that
 * should fall through to generic error surfaces.
 */
internal fun tailscaleAuthFailureReportForCode(code: Int): KLTailscaleAuthFailureReport? =
    when (code) {
        // Codes 31 and 33 share one report; 34 is also what startControlConnection reports for an
        // expired node key.
        31, 33 -> KLTailscaleAuthFailureReport(
            "authKeyRejected",
            "Auth key rejected",
        )
        34 -> KLTailscaleAuthFailureReport(
            "authNodeKeyExpired",
            "Node key expired",
        )
        35 -> KLTailscaleAuthFailureReport(
            "authInteractiveLoginRequired",
            "Interactive login required",
        )
        36 -> KLTailscaleAuthFailureReport(
            "authNotAuthorized",
            "Node not authorized",
        )
        else -> null
    }
