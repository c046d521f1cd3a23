package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import com.CalreZa.KLNEKit.Configurations.KLPolicyTransferOptions
import com.CalreZa.KLNEKit.TUN.Packet.KLIPv6FragmentReassembler
import com.CalreZa.KLNEKit.Utils.KLLwIPEventLoop
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.min

class KLTailscaleEngine {
    private val lock = Any()

    @Volatile private var started = false
    @Volatile private var state = KLTailscaleEngineState.Idle
    @Volatile private var lastError: String? = null
    @Volatile private var loggedOut = false

    @Volatile private var machineKey: KLTailscaleKeyPair? = null
    @Volatile private var nodeKey: KLTailscaleKeyPair? = null
    @Volatile private var discoKey: KLTailscaleKeyPair? = null

    @Volatile private var derpFactory: (() -> MagicSockDerpConnecting?)? = null
    @Volatile private var derpEndpointFactory: ((String) -> MagicSockDerpConnecting?)? = null
    @Volatile private var rawUDPFactory: (() -> KLTailscaleRawUDPSocket?)? = null

    /** Caller-owned credential persistence. */
    @Volatile private var credentialStore: KLTailscaleCredentialStore? = null

    @Volatile private var controlClient: KLTailscaleControlClient? = null
    @Volatile private var controlClientOwned = false
    @Volatile private var magicSock: KLTailscaleMagicSock? = null

    private val snapshot = AtomicReference<KLTailscaleNetmapSnapshot?>(null)
    private val peers = ConcurrentHashMap<String, KLTailscalePeerLike>()
    private val peerInfos = ConcurrentHashMap<String, KLTailscalePeerInfo>()
    @Volatile private var hostname: String = ""

    private val ipv6FragmentReassembler = KLIPv6FragmentReassembler()
    private val controlExecutor: ScheduledExecutorService = newControlExecutor()
    @Volatile private var reconnectAttempt = 0
    @Volatile private var reconnectGeneration = 0

    /** Subnet routes last advertised to control. */
    @Volatile private var lastAdvertisedSubnetRoutes: List<String> = emptyList()
    /** Tailnet DNS domains last advertised to control. */
    @Volatile private var lastTailnetDomains: List<String> = emptyList()
    private val tcpSockets = KLTailscaleWeakRegistry<KLTailscaleTCPSocket>()
    /**
     * Per-peer DERP pin refcounts keyed by lowercase nodeKeyHex.
     * Synchronized on [derpPinCounts].
     */
    private val derpPinCounts = HashMap<String, Int>()
    /** Node key currently pinned by each connected TCP shim. */
    private val derpPinByTCPSocket = HashMap<KLTailscaleTCPSocket, String>()
    /** Live UDP forwarding adapters. */
    private val udpAdapters = KLTailscaleWeakRegistry<KLTailscaleUDPAdapter>()
    private val peerIndexCounter = AtomicInteger(0)
    companion object{
        internal fun newControlExecutor(): ScheduledExecutorService {
            // A single daemon thread serializes reconnect and control tasks and does not keep the
            // JVM alive on its own.
            return Executors.newScheduledThreadPool(1) { r ->
                val t = Thread(r, "KLTailScale-Control").apply {
                    isDaemon = true
                }
                t
            }
        }
    }
    @Volatile private var pendingDataPlaneRebuild = false
    @Volatile private var pendingSocketRebind = false

    @Volatile private var exitNodePeerHex: String? = null

    @Volatile private var exitDNSResolver: KLTailscaleExitDNS? = null
    @Volatile private var anyAcceptsRoutes = false

    private var nextTerminalStateObserverID = 0L
    /** Monotonic counter of failed restart attempts for capped exponential backoff. */
    @Volatile private var failedRestartAttempt = 0
    /** Earliest System.currentTimeMillis() when the next failed restart may proceed. */
    @Volatile private var failedRestartNotBefore = 0L

    /**
     * Pending terminal-state observers. Keyed by a monotonic ID so an observer
     * can deregister itself through the returned [KLTailscaleStateObservation].
     */
    private val terminalStateObservers: LinkedHashMap<Long, (KLTailscaleEngineState, String?) -> Unit> = linkedMapOf()

    internal fun observeTerminalState(
        callback: (KLTailscaleEngineState, String?) -> Unit,
    ): KLTailscaleStateObservation {
        // The immediate callback is captured under the lock but invoked after it is released, so a
        // callback that calls back into the engine cannot deadlock on lock.
        var immediateState: Pair<KLTailscaleEngineState, String?>? = null
        val id =
            synchronized(lock) {
                // An ID is allocated even on the immediate path; removing it later is then a
                // harmless no-op.
                val observerId = nextTerminalStateObserverID + 1L
                nextTerminalStateObserverID = observerId

                // Already terminal: notify right away instead of registering.
                when (state) {
                    // Running counts as terminal here, so callers waiting for either outcome
                    // return at once after success or failure.
                    KLTailscaleEngineState.Running, KLTailscaleEngineState.Failed -> {
                        immediateState = Pair(state, lastError)
                    }
                    else -> {
                        terminalStateObservers[observerId] = callback
                    }
                }
                observerId
            }
        // Exceptions from the callback are swallowed so they never escape to the caller.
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
                destinationIP.isLiteralIPv4() -> peerForDestinationIP4(destinationIP, options)
                destinationIP.isLiteralIPv6() -> peerForDestinationIP6(destinationIP, options)
                else -> null
            } ?: return KLTailscalePeerPathState.Unknown

        val nodeKeyHex = nodeKeyHexForPeer(peer) ?: return KLTailscalePeerPathState.Unknown
        // Checked only after a peer and node key resolve, so forceDERP still reports Unknown for
        // addresses with no matching peer.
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
        val normalized = nodeKeyHex.lowercase(Locale.ROOT)
        val snapshotPeers = snapshot.get()?.peers
        snapshotPeers?.get(normalized)?.let { return it }
        // Snapshot keys are not guaranteed to be lowercase, so a failed exact lookup falls back to
        // a linear case-insensitive scan.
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
        // Sets started without changing state, so the engine can still report Idle after this
        // call.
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
            // Removing a pin that was never added returns here without pushing pins to magicSock.
            val count = derpPinCounts[key] ?: return
            // A count of 1 or less drops the entry, so no key is ever left with a zero or negative
            // count.
            if (count <= 1) {
                derpPinCounts.remove(key)
            } else {
                derpPinCounts[key] = count - 1
            }
        }
        // Pushed outside the derpPinCounts lock so magicSock is never called while holding it.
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
        // A peer qualifies if it advertises a default route for either flag value.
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
        // Double-checked creation: state is read again under lock so a concurrent stop() that set
        // Idle does not leave a new resolver installed.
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
            // Backoff doubles per attempt and stops growing after 6 attempts: attempt 0 gives 1s,
            // 3 gives 8s, 5 gives 32s, and 6 gives 64s capped to 60s.
            val base = min(60.0, (1L shl min(reconnectAttempt, 6)).toDouble())
            reconnectAttempt = min(reconnectAttempt + 1, 6)
            // nextInt(41) yields 0..40, so the factor spans 0.80..1.20 (±20%); 60s can become
            // 48s..72s.
            val jitterFactor = 1.0 + (ThreadLocalRandom.current().nextInt(41) - 20) / 100.0
            delaySecondsRaw = base * jitterFactor
            // The 1s floor applies before toLong() truncates, so 1.9s schedules as 1s and 59.6s as
            // 59s.
            val delaySeconds = if (delaySecondsRaw < 1.0) 1.0 else delaySecondsRaw
            // Each schedule gets a new generation, and stop() bumps it too, so a pending task
            // carrying an older value can be told apart from the latest one.
            reconnectGeneration += 1
            generation = reconnectGeneration
            controlExecutor.schedule(Fig1Task(generation, this@KLTailscaleEngine), delaySeconds.toLong(), TimeUnit.SECONDS)
        }
    }

    /** Package-private for tests: drive home-region selection directly. */
    internal fun selectFastestHomeRegionForTesting(rtts: Map<Int, Long>, snapshot: KLTailscaleNetmapSnapshot) {
        selectFastestHomeRegion(rtts, snapshot)
    }

    /** Provide a caller-owned [KLTailscaleCredentialStore]. */
    fun setCredentialStore(store: KLTailscaleCredentialStore?) {
        credentialStore = store
    }

    fun setDerpEndpointFactory(factory: ((String) -> MagicSockDerpConnecting?)?) {
        derpEndpointFactory = factory
    }

    fun setDerpFactory(factory: (() -> MagicSockDerpConnecting?)?) {
        derpFactory = factory
    }

    fun setHostname(hostname: String) {
        this.hostname = hostname
    }

    /** Test-only: override the IPv6 reassembly timeout. */
    internal fun setIpv6ReassemblyTimeoutMillisForTesting(value: Long) {
        ipv6FragmentReassembler.reassemblyTimeoutMillis = value
    }

    /** Test-only: reset the peer-index counter. */
    internal fun setPeerIndexCounterForTesting(value: Int) {
        peerIndexCounter.set(value)
    }


    fun setRawUDPFactory(factory: (() -> KLTailscaleRawUDPSocket?)?) {
        rawUDPFactory = factory
    }

    // -- Snapshot reflection helper -------------------------------------------

    /**
     * True unless both the snapshot's self node key and our live node key are
     * known and differ (case-insensitive hex compare).
     */
    internal fun snapshotReflectsLiveNodeKey(snapshot: KLTailscaleNetmapSnapshot): Boolean {
        val snapKeyHex = snapshot.selfNodeKeyHex
        val liveKeyHex = nodeKey?.publicHex
        // Missing or empty keys on either side count as reflecting, so only a known mismatch
        // returns false.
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
            if (state == KLTailscaleEngineState.Running || state == KLTailscaleEngineState.Starting) return

            if (state == KLTailscaleEngineState.Failed) {
                // Apply capped exponential backoff before allowing a failed restart.
                val now = System.currentTimeMillis()
                if (now < failedRestartNotBefore) return
                // Gate for the next restart: attempt 0 waits 5s, 1 waits 10s, 5 waits 160s, and 6
                // would be 320s but is capped at 300s; this restart itself is never delayed once
                // the window has passed.
                val delay = min(300_000L, 5_000L shl min(failedRestartAttempt, 6))
                val jitterPct = 1.0 + (ThreadLocalRandom.current().nextInt(41) - 20) / 100.0
                failedRestartNotBefore = now + (delay * jitterPct).toLong()
                failedRestartAttempt++
                runCatching {
                    // The old map stream is stopped and dropped so the restart builds a fresh
                    // client instead of reusing one left in a failed state.
                    controlClient?.stopMapStream()
                }
                controlClient = null
                controlClientOwned = false

                // An empty configured hostname keeps the hostname already set rather than blanking
                // it.
                if (options.tailscaleHostname.isNotEmpty()) {
                    hostname = options.tailscaleHostname
                }
                exitNodePeerHex = options.tailscaleExitNode?.takeIf { it.isNotEmpty() }
                anyAcceptsRoutes = effectiveAcceptRoutes(options)
                // A restart after failure never backs off from zero, so the next scheduleReconnect
                // waits at least about 2s.
                if (reconnectAttempt == 0) reconnectAttempt = 1
                pendingDataPlaneRebuild = true
                state = KLTailscaleEngineState.Starting
                // Called inside the lock here; startControlConnection only queues work on the
                // control executor, so it does not run the connection on this thread.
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
            // A hostname set earlier through setHostname, or kept from an earlier start, wins over
            // the options.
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

    /** Queues the control connection on [controlExecutor] unless logged out or shut down. */
    fun startControlConnection() {
        if (loggedOut) return
        // execute() on a shut-down executor would throw RejectedExecutionException; this check
        // skips queuing instead.
        if (!controlExecutor.isShutdown) {
            controlExecutor.execute(ControlTask(1, this))
        }
    }

    /** Idempotent. Resets state, tears down sockets and unregisters all peers. */
    fun stop() {
        synchronized(lock) {
            started = false
            // Bumped so a reconnect task already scheduled with an older generation can be told
            // apart after stop.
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
        resolver?.invalidate()
        exitDNSResolver = null
        ipv6FragmentReassembler.removeAllFragments()
        // Copied before clearing so each socket can still be closed on the lwIP event loop after
        // the engine state is torn down.
        val oldTCPSockets = tcpSockets.snapshot()
        tcpSockets.clear()

        udpAdapters.clear()

        // Drop every DERP pin from this session.
        synchronized(derpPinCounts) {
            derpPinCounts.clear()
            synchronized(derpPinByTCPSocket) { derpPinByTCPSocket.clear() }
        }
        // Pushes the now-empty pin set so magicSock drops pins from the ended session.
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
        // loggedOut is not cleared here, so a logged-out engine still refuses start() after
        // stop().
        removeAllPeers()

        // Each close is dispatched to the lwIP event loop, and runCatching keeps one failing
        // dispatch from skipping the remaining sockets.
        oldTCPSockets.forEach { socket ->
            runCatching {
                KLLwIPEventLoop.dispatch(TailscaleSupplier(2, socket))
            }
        }
        drainReadyQueue()
    }

    /** Test-only manual sweep of the IPv6 reassembler. */
    internal fun sweepIPv6ReassemblyForTesting() {
        ipv6FragmentReassembler.sweepExpiredFragmentsForTesting()
    }

}
