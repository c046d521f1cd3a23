package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import com.CalreZa.KLNEKit.Configurations.KLPolicyTransferOptions
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLReportManager
import java.net.URI
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.atomic.AtomicReference

class KLTailscaleEngine internal constructor(
    private val controlServer: String,
) {

    @Volatile private var controlClient: KLTailscaleControlClient? = null
    @Volatile private var controlClientOwned: Boolean = false
    @Volatile private var derpFactory: (() -> Any?)? = null
    @Volatile private var discoKey: KLTailscaleKeyPair? = null
    @Volatile private var failedRestartAttempt: Int = 0
    @Volatile private var failedRestartNotBefore: Long = 0L
    @Volatile private var keyRenewalFuture: ScheduledFuture<*>? = null
    @Volatile private var keyRotationRetryFuture: ScheduledFuture<*>? = null
    @Volatile private var lastExitNodeDiagnostic: KLTailscaleExitNodeDiagnostic? = null
    @Volatile private var machineKey: KLTailscaleKeyPair? = null
    @Volatile private var magicSock: KLTailscaleMagicSock? = null
    @Volatile private var nodeKey: KLTailscaleKeyPair? = null
    @Volatile private var rawUDPFactory: (() -> Any?)? = null
    @Volatile private var reconnectGeneration: Int = 0
    @Volatile private var started: Boolean = false
    @Volatile private lateinit var state: KLTailscaleEngineState
    private val lock = Any()
    private val clientConfigs = ConcurrentHashMap<String, KLPolicyTransferOptions>()
    private val snapshot = AtomicReference<KLTailscaleNetmapSnapshot?>(null)
    private val peers = ConcurrentHashMap<String, KLTailscalePeerLike>()
    private val loggedExitDiagnostics: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    @Volatile private lateinit var hostname: String

    // Control work runs on a single daemon thread.
    private val controlExecutor: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "KL.Tailscale.Engine").apply { isDaemon = true }
        }
    private val mapExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val tcpSockets = KLTailscaleWeakRegistry<KLTailscaleTCPSocket>()
    private val udpAdapters = KLTailscaleWeakRegistry<KLTailscaleUDPAdapter>()
    private val readyCallbacks = ConcurrentLinkedQueue<() -> Unit>()
    private val terminalStateObservers = LinkedHashMap<Long, (KLTailscaleEngineState, String?) -> Unit>()

    // Registers a client token once; a newly registered token resets the failed-restart backoff.
    private fun attachClientToken(token: String) {
        if (token.isBlank()) return
        // putIfAbsent returns null only for a new token, and an existing token keeps its options.
        val isNewToken = clientConfigs.putIfAbsent(token, KLPolicyTransferOptions()) == null
        if (isNewToken) {
            synchronized(lock) {
                failedRestartAttempt = 0
                failedRestartNotBefore = 0
            }
        }
    }

    private fun cancelKeyRenewalTimer() {
        // cancel(false) lets a renewal that is already running finish.
        keyRenewalFuture?.let { runCatching { it.cancel(false) } }
        keyRenewalFuture = null
    }

    // Stop the pending node-key rotation retry.
    private fun cancelKeyRotationRetry() {
        keyRotationRetryFuture?.let { runCatching { it.cancel(false) } }
        keyRotationRetryFuture = null
    }

    private fun cancelReconnectTimer() {
        synchronized(lock) {
            // The increment is done under the lock because ++ on a volatile field is not atomic.
            reconnectGeneration++
        }
    }

    /// Creates the MagicSock on first use and configures it from the netmap snapshot.
    private fun configureMagicSockFromSnapshot(snap: KLTailscaleNetmapSnapshot) {
        val dialer = derpFactory ?: return
        // Handlers, the direct-quality guard and the peer-relay flag are set only when the socket
        // is first created. Later calls reuse it unchanged.
        val sk = magicSock ?: KLTailscaleMagicSock(derpClientFactory = dialer).also { sock ->
            magicSock = sock
            sock.setDirectQualityGuard(anyClientWantsDirectQualityGuard())
            sock.setPeerRelayEnabled(anyClientWantsPeerRelay())
            sock.endpointsChangedHandler = { endpoints ->
                val client = controlClient
                client?.setNetInfoMeasurements(sock.getNetInfoMeasurements())
                client?.updateNetInfo(sock.getCurrentDERPRegionValue(), endpoints, hostname)
                Unit
            }
            sock.homeRegionChangedHandler = { region ->
                runCatching {
                    // execute throws once the executor is shut down; runCatching drops the
                    // callback in that case.
                    controlExecutor.execute {
                        // The latest snapshot is read when the task runs, not when the region
                        // changed.
                        val current = snapshot.get() ?: return@execute
                        applyHomeDERPRegion(current, region, false)
                    }
                }
                Unit
            }
            // Control counts as connected once a client exists and the engine is running.
            sock.controlConnectedProvider = { controlClient != null && state == KLTailscaleEngineState.Running }
        }
        // The socket is created before the keys are checked, so it can exist without having been
        // started.
        val nodePrivate = nodeKey ?: return
        val discoPrivate = discoKey ?: return
        sk.start(nodePrivate, discoPrivate)
        rawUDPFactory?.let(sk::setRawUDPTransportFactory)
        sk.latencyResultHandler = { rtts ->
            snapshot.get()?.let { current -> selectFastestHomeRegion(rtts, current) }
            controlClient?.let { client ->
                client.setNetInfoMeasurements(sk.getNetInfoMeasurements())
                client.updateNetInfo(sk.getCurrentDERPRegionValue(), null, hostname)
            }
            Unit
        }
        sk.setDERPMap(snap.derpMap)
        // Lowercasing with Locale.ROOT keeps the "https" check independent of the device locale.
        sk.setHomeDERPUseTLS(controlServer.lowercase(Locale.ROOT).startsWith("https"))
        // The factory looks up regions in the snapshot passed to this call, but it reads nodeKey
        // each time it dials.
        sk.setRegionDerpFactory { regionId ->
            val region = snap.derpMap?.regions?.get(regionId) ?: return@setRegionDerpFactory null
            val selected = region.preferredDERPNode() ?: return@setRegionDerpFactory null
            val clientKey = nodeKey ?: return@setRegionDerpFactory null
            val tls: Boolean
            val port: Int
            if (selected.insecureForTests || controlServer.lowercase(Locale.ROOT)
                    .startsWith("https") ||
                !derpNodeIsControlEmbedded(selected.hostName, controlServer)
            ) {
                tls = !selected.insecureForTests
                // With no port set, TLS dials 443 and plain dials 80.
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
                return@setRegionDerpFactory KLTailscaleDERPClient(host = controlHost, port = controlPort, tls = false, nodeKey = clientKey)
            }
            KLTailscaleDERPClient(
                host = selected.hostName, port = port, tls = tls,
                nodeKey = clientKey,
                addressFallbacks = buildKLTailscaleDERPDialCandidates(selected.hostName, selected.ipv4, selected.ipv6, port, region, tls),
            )
        }
        applyHomeDERPRegion(snap)
        pushDERPPinsToMagicSock()
        sk.setRelayCandidates(KLTailscaleRelayCandidate.candidatesFromSnapshot(snap))
    }

    /// Apply one netmap delivered by the engine's own Control client.
    private fun controlClientDidReceiveNetmap(snap: KLTailscaleNetmapSnapshot) {
        // Netmaps are ignored unless a control client exists, the engine owns it and the engine
        // has started.
        if (controlClient == null || !controlClientOwned || !started) return
        // The identity check skips a netmap whose object is already the current snapshot, so a
        // repeated delivery is not applied twice.
        if (this.snapshot.get() === snap) return
        try { applyNetmapSnapshot(snap) } catch (cause: Throwable) {
            transitionToFailed("failed to apply Tailscale netmap: ${cause.javaClass.simpleName}: ${cause.message ?: "unknown error"}")
        }
    }

    /**
     * The hostname is "KLNEKit-" plus the first 8 hex characters of the machine public key, or
     * "KLNEKit-node" when there is no machine key.
     */
    private fun defaultHostname(): String =
        "KLNEKit-${machineKey?.publicHex?.take(8) ?: "node"}"

    private fun deliverToTCPSockets(packet: ByteArray) {
        for (socket in tcpSockets.snapshot()) {
            // Delivery stops at the first socket that accepts the packet, so each packet reaches
            // at most one TCP socket.
            if (socket.canReceivePacketFromTunnel(packet)) { socket.receivePacketFromTunnel(packet); break }
        }
    }

    private fun deliverToUDPSockets(packet: ByteArray, source: String) {
        // Unlike TCP, every UDP adapter receives every packet.
        for (adapter in udpAdapters.snapshot()) {
            adapter.receivePacketFromTunnel(packet, source)
        }
    }

    private fun derpNodeIsControlEmbedded(hostName: String, controlServer: String): Boolean =
        hostName.isEmpty() ||
            hostName.equals(runCatching { URI(controlServer).host }.getOrNull(), ignoreCase = true) ||
            "." !in hostName && ":" !in hostName

    private fun diagnoseUnusableExitNode(target: String?, snapshot: KLTailscaleNetmapSnapshot, ipv6Exit: Boolean) {
        val trimmed = target?.trim()?.takeIf { it.isNotEmpty() } ?: return
        val family = if (ipv6Exit) KLTailscaleAddressFamily.IPv6 else KLTailscaleAddressFamily.IPv4
        val peer = matchExitTargetPeer(trimmed, snapshot)

        val issue: KLTailscaleExitNodeIssue
        val detail: String
        val scenario: String
        when {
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
            !peer.advertisesDefaultRoute(ipv6Exit) -> {
                issue = KLTailscaleExitNodeIssue.MissingDefaultRoute
                detail = "exit node '${peer.name.ifBlank { trimmed }}' is not advertising an " +
                    "exit route for ${family.name} — run 'tailscale up --advertise-exit-node' " +
                    "on it and approve the route in the admin console"
                scenario = "exitNodeNoRoute"
            }
            // A reachable exit node returns before its key is recorded, so a later failure for the
            // same target is still reported.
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
        if (!loggedExitDiagnostics.add(key)) return
        lastExitNodeDiagnostic = KLTailscaleExitNodeDiagnostic(trimmed, family, issue, detail)
        val logManager = KLLogManager
        val level = KLLogLevel.Warning
        // The log line depends on the file log level and the enabled sections, but the report
        // below is recorded either way.
        if (level.priority <= logManager.fileLogLevel.priority &&
            logManager.logSection != KLLogSection.None.mask
        ) {
            logManager.logFromCaller({ detail }, level)
        }
        KLReportManager.recordTailscaleEvent(
            scenario = scenario,
            node = peer?.name?.ifBlank { trimmed } ?: trimmed,
            detail = detail,
            controlPlane = controlServer,
        )
    }

    private fun disconnectAllUDPAdapters() {
        // A failure in one adapter's disconnect does not skip the rest.
        for (adapter in udpAdapters.snapshot()) runCatching { adapter.disconnect() }
    }

    private fun dispose() {
        // Executors are shut down only after stop; shutdownNow interrupts running tasks and
        // discards queued ones.
        stop()
        mapExecutor.shutdownNow()
        controlExecutor.shutdownNow()
    }

    private fun drainReadyQueue() {
        while (true) {
            // Callbacks queued while draining also run, because the loop ends only when poll
            // returns null.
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
        if (terminalStateObservers.isEmpty()) return emptyList()
        val pending = terminalStateObservers.values.toList()
        terminalStateObservers.clear()
        return pending
    }

    /**
     * Once any client is registered, the passed config is ignored, and routes are accepted if any
     * client wants them.
     */
    private fun effectiveAcceptRoutes(config: KLPolicyTransferOptions): Boolean =
        if (clientConfigs.isEmpty()) config.tailscaleAcceptRoutes
        else clientConfigs.values.any { it.tailscaleAcceptRoutes }
}
