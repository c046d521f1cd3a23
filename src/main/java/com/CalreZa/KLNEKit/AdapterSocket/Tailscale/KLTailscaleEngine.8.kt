package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import ci.g_2
import com.CalreZa.KLNEKit.Configurations.KLPolicyTransferOptions
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.TUN.Packet.KLIPv6FragmentReassembler
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

public class KLTailscaleEngine private constructor(
    private val engineKey: String,
    public val controlServer: String,
    hostname: String?,
) {
    public companion object {
        /**
         * Shared across instances, keyed by engineKey. logout removes this instance's entry.
         */
        private val engines = ConcurrentHashMap<String, KLTailscaleEngine>()
    }

    private val lock = Any()

    @Volatile public var hostname: String? = hostname
        private set

    @Volatile public var magicSock: KLTailscaleMagicSock? = null
        private set
    @Volatile public var controlClient: KLTailscaleControlClient? = null
        private set
    @Volatile private var controlClientOwned: Boolean = false

    @Volatile public var credentialStore: KLTailscaleCredentialStore? = null
    @Volatile public var derpEndpointFactory: g_2? = null
    @Volatile public var derpFactory: (() -> Any?)? = null
    @Volatile public var rawUDPFactory: (() -> Any?)? = null

    @Volatile public var state: KLTailscaleEngineState? = null
        private set
    @Volatile private var authKey: String = ""
    @Volatile private var loggedOut: Boolean = false
    @Volatile private var exitDNSResolver: KLTailscaleExitDNS? = null
    @Volatile public var exitNodePeerHex: String? = null
        private set
    @Volatile public var lastError: String? = null
        private set
    @Volatile public var lastServerKeyPinResult: KLTailscaleServerKeyPinResult? = null
        private set
    @Volatile public var pendingOldNodeKeyHex: String? = null
        private set
    @Volatile private var pendingDataPlaneRebuild: Boolean = false
    @Volatile private var currentHomeRegion: Int = 0

    public val snapshot: AtomicReference<KLTailscaleNetmapSnapshot?> = AtomicReference(null)
    private val peers = ConcurrentHashMap<String, KLTailscalePeerLike>()
    private val peerInfos = ConcurrentHashMap<String, KLTailscalePeerInfo>()
    private val boundPeersByIPv4 = ConcurrentHashMap<String, KLTailscalePeerLike>()
    private val ipv6FragmentReassembler = KLIPv6FragmentReassembler()

    internal val authKeyForTesting: String get() = authKey

    /**
     * Only reported while Running, so a stale value from a stopped socket is never exposed.
     */
    public val natClassV4: String?
        get() = if (state == KLTailscaleEngineState.Running) magicSock?.natClassV4 else null

    public val natClassV6: String?
        get() = if (state == KLTailscaleEngineState.Running) magicSock?.natClassV6 else null

    public val homeDERPRTTMillis: Double
        get() = if (state == KLTailscaleEngineState.Running) {
            // -1.0 means no RTT is available: the engine is not running, or it has no magic
            // socket.
            magicSock?.homeDERPRTTMillis ?: -1.0
        } else {
            -1.0
        }

    /**
     * Pins DERP relaying for the peer a force-DERP socket talks to. When the socket already
     * holds a pin for another peer, that pin is released first.
     */
    public fun establishDERPPinForSocket(socket: KLTailscaleTCPSocket, nodeKeyHex: String?) {
        if (!socket.routeOptions.forceDERP) return
        // Pins are keyed by lowercase hex. A null or empty key leaves any existing pin alone.
        val key = nodeKeyHex?.takeIf { it.isNotEmpty() }?.lowercase() ?: return
        val replaced = derpPinByTCPSocket[socket]
        // Release the old pin before adding the new one. Re-pinning the same key changes nothing,
        // so the pin for a peer is never added twice for one socket.
        if (replaced != null && replaced != key) {
            removeDERPPinForPeerNodeKeyHex(replaced)
        }
        if (replaced != key) {
            derpPinByTCPSocket[socket] = key
            addDERPPinForPeerNodeKeyHex(key)
        }
    }

    private val tcpSockets: KLTailscaleWeakRegistry<KLTailscaleTCPSocket> = KLTailscaleWeakRegistry()

    private val derpPinByTCPSocket = Collections.synchronizedMap(HashMap<KLTailscaleTCPSocket, String>())

    @Volatile public var anyAcceptsRoutes: Boolean = false
    /**
     * Single-thread executors keep control work and map handling each in submission order.
     */
    private val controlExecutor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    private val mapExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    @Volatile private var machineKey: KLTailscaleKeyPair? = null
    @Volatile public var nodeKey: KLTailscaleKeyPair? = null
        private set
    @Volatile private var discoKey: KLTailscaleKeyPair? = null

    @Volatile public var keyPersistenceFailed: Boolean = false
        private set

    /** Attempt number of the current control reconnect. */
    @Volatile public var reconnectAttempt: Int = 0
        private set

    @Volatile private var reconnectGeneration: Int = 0

    @Volatile private var started: Boolean = false

    @Volatile
    private var pendingSocketRebind: Boolean = false

    private val packetFilterPassCounter = AtomicLong(0L)
    private val packetFilterDropCounter = AtomicLong(0L)

    public val packetFilterDropCount: Long get() = packetFilterDropCounter.get()
    public val packetFilterPassCount: Long get() = packetFilterPassCounter.get()

    internal fun exitPeerInfoForTarget(
        target: String?,
        snap: KLTailscaleNetmapSnapshot,
        ipv6: Boolean
    ): KLTailscalePeerInfo? {
        val info = matchExitTargetPeer(target, snap) ?: return null
        // A matched peer that does not advertise a default route for this address family is not an
        // exit node here.
        return if (info.advertisesDefaultRoute(ipv6)) info else null
    }

    public fun isTailnetDestinationIP4(ip: String): Boolean {
        val snap = snapshot.get()
        // Without a netmap, no address counts as a tailnet destination.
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
        // A blank session exit node does not fall back to the engine's exit node; it yields false,
        // because only null falls through the elvis chain above.
        if (trimmed.isEmpty()) return false
        val snap = snapshot.get() ?: return false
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
        // For example, "NodeKey:ABC." becomes candidate "nodekey:abc" and stripped "abc".
        val stripped = if (candidate.startsWith("nodekey:")) {
            candidate.removePrefix("nodekey:")
        } else {
            candidate
        }

        // Node keys are tried first, so a target that equals a key wins over a name match.
        snap.peers.values.firstOrNull {
            it.nodeKeyHex.equals(stripped, ignoreCase = true)
        }?.let { return it }

        // Tailnet address, ignoring a prefix length
        val stripAddr = candidate.substringBefore('/', candidate)
        peerInfoForTailnetAddress(stripAddr, snap)?.let { return it }

        snap.resolveMagicDNS(candidate)?.let { resolved ->
            if (resolved.isNotEmpty()) {
                peerInfoForTailnetAddress(resolved, snap)?.let { return it }
            }
        }

        // Full peer name (case-insensitive), then a unique first label
        snap.peers.values.firstOrNull {
            it.name.lowercase().trimEnd('.') == candidate
        }?.let { return it }
        val firstLabelMatches = peersWithFirstLabel(candidate, snap)
        // A first label shared by two or more peers is ambiguous and matches nothing.
        if (firstLabelMatches.size == 1) return firstLabelMatches.single()

        return null
    }

    private val clientConfigs = ConcurrentHashMap<String, KLPolicyTransferOptions>()

    // MARK: - Test hooks

    internal val controlExecutorShutdownForTesting: Boolean get() = controlExecutor.isShutdown
    internal val mapExecutorShutdownForTesting: Boolean get() = mapExecutor.isShutdown
    @Volatile internal var mapReaderActiveForTesting: Boolean = false
        private set
    /**
     * Read under the lock, matching how the generation is guarded.
     */
    internal val reconnectGenerationForTesting: Int get() = synchronized(lock) { reconnectGeneration }
    internal val pendingSocketRebindForTesting: Boolean get() = pendingSocketRebind
    internal val pendingDataPlaneRebuildForTesting: Boolean get() = pendingDataPlaneRebuild
    internal val currentHomeRegionForTesting: Int get() = currentHomeRegion
    internal val discoKeyForTesting: KLTailscaleKeyPair? get() = discoKey
    internal val ipv6ReassemblyTimeoutMillisForTesting: Long get() = ipv6FragmentReassembler.reassemblyTimeoutMillis
    internal val ipv6ReassemblyEntryCountForTesting: Int get() = ipv6FragmentReassembler.entryCountForTesting
    @Volatile public var magicSockStopped: Boolean = false
        private set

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
        // Reinstalling the same object does not invalidate it, because only a different previous
        // resolver is invalidated.
        if (previous != null && previous !== value) {
            previous.invalidate()
        }
        exitDNSResolver = value
    }

    /**
     * Identity comparison means a released peer object, which is no longer in the map, yields
     * null.
     */
    public fun nodeKeyHexForPeer(peer: KLTailscalePeerLike): String? =
        peers.entries.firstOrNull { it.value === peer }?.key

    /** True while [peer] is still one of the live peer objects of this engine. */
    public fun isLivePeer(peer: KLTailscalePeerLike): Boolean =
        peers.values.any { it === peer }

    /** Forces a fresh node key after the control server reported the current one as expired. */
    public fun handleNodeKeyExpired() {
        // No key rotation after logout, because the keys have been zeroed.
        if (loggedOut) return
        // The control client is stopped before rotation, so it never runs with the old node key.
        stopControlClientForNodeKeyRotation()
        rotateNodeKey(true)
    }

    /**
     * Tears down the data plane after a network change and reconnects to the control server.
     * Open TCP sockets are marked for rebinding.
     */
    public fun networkChanged() {
        synchronized(lock) {
            // Ignored before start, so a network change cannot begin a control connection on an
            // engine that was never started.
            if (!started) return
            magicSockStopped = true
            controlClientOwned = false
            // Each teardown step is wrapped so that one failing stop or release does not skip the
            // rest of the cleanup.
            runCatching { controlClient?.stopMapStream() }
            runCatching { magicSock?.stop() }
            magicSock = null
            controlClient = null
            // A rebind is flagged only when TCP sockets are registered.
            if (tcpSockets.isNotEmpty()) {
                pendingSocketRebind = true
            }
            for (peer in peers.values) {
                runCatching { peer.release() }
            }
            peers.clear()
            peerInfos.clear()
            boundPeersByIPv4.clear()
            ipv6FragmentReassembler.removeAllFragments()
            reconnectAttempt = 1
            pendingDataPlaneRebuild = true
            state = KLTailscaleEngineState.Starting
        }
        // Called after the lock is released. State is already Starting and the data plane is empty
        // at this point.
        startControlConnection()
    }

    /**
     * Logs this engine out: stops it, wipes the stored credentials, zeroes the keys and forgets
     * the auth key so a later reconnect cannot silently re-register with it. The engine is then
     * dropped from the shared registry and its executors are shut down. Idempotent.
     */
    public fun logout() {
        // loggedOut is set under the lock before anything else, so a second or concurrent call
        // returns here and the teardown runs once.
        synchronized(lock) {
            if (loggedOut) return
            loggedOut = true
        }
        stop()
        val store = credentialStore
        // A missing credential store counts as revoked, so no warning is logged for it.
        val revoked = store?.wipeCredentials(controlServer) ?: true
        synchronized(lock) {
            // Keys are zeroed before the references are dropped, so objects still held elsewhere
            // no longer carry the key bytes.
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
        // Removes the registry entry only while it still maps to this instance, so a newer engine
        // registered under the same key is left in place.
        engines.compute(engineKey) { _, existing ->
            if (existing === this) null else existing
        }
        // Executors are shut down only after stop() and the wipe, so work queued by stop() is not
        // cut off first. shutdownNow also interrupts any task still running.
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
        // Unlike isTailnetDestinationIP4, a missing snapshot yields true here.
        val snap = snapshot.get() ?: return true
        // This uses the session's acceptRoutes, while isTailnetDestinationIP4 uses the engine-wide
        // anyAcceptsRoutes.
        if (snap.peerForIPv4(ip, options.acceptRoutes, false) != null) return true
        val exitNow = options.exitNode ?: exitNodePeerHex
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
}
