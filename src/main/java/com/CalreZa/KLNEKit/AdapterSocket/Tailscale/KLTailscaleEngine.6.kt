package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.TUN.Packet.KLIPv6FragmentReassembler
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicReference

/**
 * Control work runs serially on controlExecutor, and the blocking map stream runs on mapExecutor.
 * The current client is published together with controlClientOwned under lock, so callbacks from a
 * replaced client can be recognised and dropped.
 */
public class KLTailscaleEngine {
    private val controlServer: String

    @Volatile
    private var hostname: String? = null

    private val controlExecutor: ScheduledExecutorService

    /**
     * startMapStream blocks for the life of the stream. Its result is handed back to
     * controlExecutor, and only a result other than Stopped, from the client that is still
     * current, leads to a reconnect.
     */
    private fun startMapReader(client: KLTailscaleControlClient) {
        try {
            mapExecutor.execute(Runnable {
                mapReaderActiveForTesting = true
                val result = try {
                    client.startMapStream(hostname, snapshot.get())
                } catch (e: Exception) {
                    // A thrown stream is stopped and treated as Failed, so it takes the same
                    // reconnect path as a failed result.
                    client.stopMapStream()
                    KLTailscaleMapStreamResult.Failed
                } finally {
                    mapReaderActiveForTesting = false
                }

                // runCatching absorbs a rejection from controlExecutor after it has shut down; the
                // result is then dropped.
                runCatching {
                    controlExecutor.execute {
                        // A stream that ends after stop or after a newer client took over must not
                        // schedule a reconnect.
                        if (!started || client !== controlClient) return@execute
                        if (result != KLTailscaleMapStreamResult.Stopped) {
                            // Release ownership and schedule reconnect
                            synchronized(lock) {
                                // The ownership flag is cleared only if the reference still
                                // matches, so a client installed meanwhile keeps ownership.
                                if (controlClient === client) controlClientOwned = false
                            }
                            scheduleReconnect()
                        }
                    }
                }
            })
        } catch (e: RejectedExecutionException) {
            // If mapExecutor refuses the task, no stream is running, so a reconnect is scheduled
            // for the current client.
            if (started && client === controlClient) {
                scheduleReconnect()
            }
        }
    }

    private val mapExecutor: ExecutorService
    private val lock: Any = Any()
    @Volatile
    private var started: Boolean = false
    @Volatile
    private var controlClient: KLTailscaleControlClient? = null
    @Volatile
    private var magicSock: KLTailscaleMagicSock? = null
    @Volatile
    private var nodeKey: KLTailscaleKeyPair? = null
    @Volatile
    private var discoKey: KLTailscaleKeyPair? = null
    private val snapshot = AtomicReference<KLTailscaleNetmapSnapshot?>(null)
    private val regionSelector: KLTailscaleDERPRegionSelector = KLTailscaleDERPRegionSelector()

    /**
     * rtts maps DERP region ID to measured round trip in ms. An empty map leaves the home region
     * as it is.
     */
    private fun selectFastestHomeRegion(
        rtts: Map<Int, Long>,
        snapshot: KLTailscaleNetmapSnapshot
    ) {
        if (rtts.isEmpty()) return
        val sock = magicSock ?: return
        val currentRegion = sock.getCurrentDERPRegionValue()
        val fastest = regionSelector.selectHome(rtts) ?: return
        val fr = fastest

        // Lists every region in the DERP map by sorted ID, with "-" for unmeasured ones, e.g.
        // "1:20ms 2:- 9:45ms".
        val summary = (snapshot.derpMap?.regions?.keys ?: emptySet()).sorted().joinToString(" ") { id ->
            rtts[id]?.let { "$id:${it}ms" } ?: "$id:-"
        }
        val manager = KLLogManager
        val level = KLLogLevel.Info
        if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
            manager.logFromCaller({ "[Tailscale] DERP latencies [$summary] current=$currentRegion fastest=$fr" }, level)
        }

        // A region ID of zero or below is not switched to, and neither is the region already in
        // use.
        if (fr <= 0 || fr == currentRegion) return

        val currentRTT = rtts[currentRegion]
        val newRTT = rtts[fr] ?: return

        if (currentRTT == null) {
            // Use the MagicSock's DERP silence watermark to tell whether the current home
            // region is still active although it has no RTT entry; if so, keep it.
            val silence = sock.homeDERPSilenceMillis()
            // Only a silence of 0 up to 129,999 ms holds the current region. A negative or longer
            // value falls through, and shouldRehome then receives a null current RTT.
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

    private fun startControlConnection() {
        controlExecutor.execute {
            if (!started) return@execute
            cancelReconnectTimer()
            // A pending rebuild tears down the whole data plane before the new client is made. TCP
            // sockets are flagged for rebind only when some are registered.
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

            if (!ensureKeys()) {
                transitionToFailed("failed to load or persist Tailscale node identity")
                return@execute
            }

            val client = KLTailscaleControlClient(
                controlServer = controlServer,
                machineKey = machineKey!!,
                authKey = authKey,
                nodeKey = nodeKey!!,
                discoKey = discoKey!!
            )

            client.setNodeKeyRotationHandler { handleNodeKeyExpired() }
            // Callbacks may arrive on the client's own thread. They are re-posted to
            // controlExecutor and applied only while this client is still current and owned, so a
            // replaced client cannot push stale netmaps or health.
            client.setOnNetmap { next ->
                runCatching {
                    controlExecutor.execute {
                        if (started && client === controlClient && controlClientOwned) {
                            controlClientDidReceiveNetmap(next)
                        }
                    }
                }
            }
            client.setOnMapRecord { record ->
                runCatching {
                    controlExecutor.execute {
                        if (started && client === controlClient && controlClientOwned) {
                            surfaceControlHealth(record)
                        }
                    }
                }
            }

            // Rotation state is applied before the client is published and started.
            applyRotationTo(client)
            synchronized(lock) {
                controlClient = client
                controlClientOwned = true
            }

            // If the handshake is not completed, registration is skipped. The client stays
            // published and owned until the reconnect replaces it.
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
                reportTailscaleRegistrationFailure(34, error.message ?: "node key expired")
                // Ownership is given up and a reconnect scheduled only if this client is still the
                // current one. Otherwise another path has already replaced it.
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
                val shouldProceed = synchronized(lock) {
                    // If the engine has stopped or the client was already replaced, that path owns
                    // the outcome and nothing is reported here.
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
                // A recoverable rejection records lastError and retries. Any other rejection moves
                // the engine to the failed state.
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
                // Ownership is dropped, but the controlClient reference is left set.
                synchronized(lock) {
                    controlClientOwned = false
                }
                client.stopMapStream()
                transitionToFailed(error.message ?: "Tailscale registration failed")
                return@execute
            }

            // The map reader is started only after registration succeeded.
            startMapReader(client)
        }
    }

    @Volatile
    private var machineKey: KLTailscaleKeyPair? = null
    @Volatile
    private var authKey: String? = null

    // Additional engine state used during setup
    @Volatile
    private var controlClientOwned: Boolean = false

    @Volatile
    private var mapReaderActiveForTesting: Boolean = false

    @Volatile
    private var pendingDataPlaneRebuild: Boolean = false

    @Volatile
    private var pendingSocketRebind: Boolean = false

    // Data-plane
    private val ipv6FragmentReassembler: KLIPv6FragmentReassembler = KLIPv6FragmentReassembler()
    private val tcpSockets: KLTailscaleWeakRegistry<KLTailscaleTCPSocket> = KLTailscaleWeakRegistry()
    private val peers: ConcurrentHashMap<String, KLTailscalePeerLike> = ConcurrentHashMap()
    @Volatile
    private var lastError: String? = null

    private fun stopControlClientForNodeKeyRotation() {
        // The client is taken and cleared under lock, and stopped outside it. A stop failure is
        // ignored because the client is already detached.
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
        val peersList = snapshot?.peers?.values ?: emptyList()
        return peersList.map { info ->
            // Strip CIDR prefix ("100.64.0.2/32" -> "100.64.0.2") so callers get usable host strings.
            val ips = info.addresses.map { addr ->
                addr.substringBefore('/')
            }.filter { it.isNotBlank() }
            KLTailscaleNodeSummary(
                id = info.nodeID,
                name = info.name,
                hostname = info.name.substringBefore('.'),
                ipAddresses = ips.filter { !it.contains(':') } + ips.filter { it.contains(':') },
                isOnline = info.online,
                lastSeen = info.lastSeen,
                advertisesExitNode = info.advertisesDefaultRoute(ipv6 = false) || info.advertisesDefaultRoute(ipv6 = true)
            )
        }.sortedBy { it.hostname.lowercase() }
    }

    // MARK: - Control health & tailnet lock

    private val loggedDisplayMessageIDs = mutableSetOf<String>()
    @Volatile
    private var warnedTailnetLock = false
    @Volatile
    private var lastControlHealthSummary: String? = null

    /**
     * State here is mutated without lock. The shown caller posts to controlExecutor, which keeps
     * updates serial.
     */
    private fun surfaceControlHealth(map: Map<String, Any?>) {
        // --- Health problems (set / cleared). Only log on change so we don't spam the log
        // every map update. ---
        val problems = map["Health"] as? List<*>
        // A missing Health key leaves the stored summary unchanged. An empty list, or one with no
        // string entries, counts as cleared.
        if (problems != null) {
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
        if (tka != null) {
            // A missing Disabled flag counts as enabled. The warning is given once and re-armed
            // only after Disabled is seen as true.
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
            // A non-map entry, such as a null value, forgets the ID, so the message is logged
            // again if it comes back.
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
}
