package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLOfflineRefusedException
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationCenter
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.max

class KLTailscaleMagicSock : KLNotificationDelegate {
    private val lock: ReentrantLock = ReentrantLock()
    private var scheduler: ScheduledExecutorService? = null

    @Volatile
    private var homeReconnectFuture: ScheduledFuture<*>? = null
    private var homeReconnectAttempt: Int = 0
    private val failedHomeRegions: LinkedHashSet<Int> = LinkedHashSet()

    @Volatile
    private var latencyReprobeFuture: ScheduledFuture<*>? = null
    /** Overrides fixed latency reprobes in tests. `null` uses the production cadence. */
    private var latencyReprobeIntervalMillisForTesting: Long? = null

    @Volatile
    private var latencyProbeToken: Int = 0
    private var ourNodeKey: KLTailscaleKeyPair? = null
    private var ourDiscoKey: KLTailscaleKeyPair? = null
    /** Raw UDP transport factory, kept so rebinds can create a fresh transport object. */
    @Volatile
    private var rawUDPFactory: (() -> KLTailscaleRawUDPTransport)? = null
    @Volatile
    private var rawUDP: KLTailscaleRawUDPTransport? = null
    @Volatile
    private var regionDerpFactory: ((KLTailscaleDERPRegion) -> KLTailscaleDERPTransport?)? = null
    /** Configured home DERP region. */
    @Volatile
    private var configuredHomeDERPRegion: Int = 0
    /** Current home DERP region. */
    @Volatile
    private var currentDERPRegion: Int = 0
    @Volatile
    private var stunGeneration: Int = 0
    @Volatile
    private var stunScheduleToken: Int = 0
    @Volatile
    private var stunRetryAttempt: Int = 0
    @Volatile
    private var stunTxID: ByteArray? = null
    @Volatile
    private var stunTxID6: ByteArray? = null
    @Volatile
    private var stunHost: String? = null
    @Volatile
    private var egressNotificationRegistered: Boolean = false
    @Volatile
    private var derpMapRef: KLTailscaleDERPMap? = null
    @Volatile
    private var derp: KLTailscaleDERPTransport? = null

    /** DERP clients by region. */
    private val regionClients: ConcurrentHashMap<Int, KLTailscaleDERPTransport> = ConcurrentHashMap()
    private val regionClientLastUsed: ConcurrentHashMap<Int, Long> = ConcurrentHashMap()

    /** Endpoints currently advertised. */
    private val mutableEndpoints = CopyOnWriteArrayList<String>()

    /** STUN-discovered endpoints in discovery order. */
    private val stunEndpointOrder = mutableListOf<String>()
    private val stunEndpointSeenNanos = HashMap<String, Long>()

    @Volatile
    private var natClassV4: String? = null
    @Volatile
    private var workingUDPFact: Boolean? = null
    @Volatile
    private var workingIPv6Fact: Boolean? = null
    /** NetInfo measurements; `null` when there are none. */
    @Volatile
    private var netInfoMeasurements: Map<String, Any>? = null

    /**
     * Time of the last active-STUN confirmation in nanoseconds; 0 means none.
     * Tests may override the CallMeMaybe freshness age.
     */
    @Volatile
    private var lastSTUNConfirmNanos: Long = 0
    private var stunFreshForCMMMillisForTesting: Long? = null
    /** DERP region RTTs from the latest probe cycle. */
    @Volatile
    private var lastCycleRegionRTT: Map<Int, Long> = emptyMap()
    @Volatile
    private var lastCycleRegionRTTByFamily: Map<String, Long> = emptyMap()
    @Volatile
    private var peerRelayEnabled: Boolean = false
    /** Peer Relay candidates; empty means no relay allocation is requested. */
    @Volatile
    private var relayCandidates: List<KLTailscaleRelayCandidate> = emptyList()
    private var relayAllocator: KLTailscaleRelayAllocator? = null
    private val relayBinders = HashMap<String, KLTailscaleRelayBinder>()
    private val relayAllocationAttempt = HashMap<String, Long>()

    /** Peers keyed by node key hex. */
    private val peersByNodeKeyHex: ConcurrentHashMap<String, PeerEntry> = ConcurrentHashMap()
    /** Same entries keyed by the hex of the raw node key carried in DERP frames. */
    private val peersByNodeKeyRaw: ConcurrentHashMap<String, PeerEntry> = ConcurrentHashMap()

    private fun rebindRawUDPForEgressChange() {
        val factory =
            rawUDPFactory ?: return
        // Rebinding before the scheduler and node key exist does nothing.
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
            // Bumping the generation and schedule token makes every STUN probe already scheduled
            // for the old socket return without running.
            stunGeneration += 1
            stunScheduleToken += 1
            stunRetryAttempt = 0
            // Clearing the transaction IDs leaves no probe in flight, which lets
            // refreshSTUNForCallMeMaybeIfNeeded start one again.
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
        if (packet.isEmpty()) return
        val peer = peersByNodeKeyRaw[hexKey(sourceNodeKeyRaw)]
        val peerTransport = lock.withLock {
            if (regionID == null) {
                // The identity checks drop frames from a client that has been replaced; this
                // return leaves receiveDERPFrom, not just the lock block.
                if (derp !== transport) return
            } else {
                if (regionClients[regionID] !== transport) return
                regionClientLastUsed[regionID] = System.currentTimeMillis()
            }
            if (peer != null) {
                // Path evidence goes to the client that would carry traffic to the peer: its
                // home-region client when that differs from ours, otherwise the home client. This
                // need not be the client that delivered the frame.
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
            // A null regionID means the home client received the frame, so the current home region
            // is recorded.
            noteObservedRelayRegion(regionID ?: currentDERPRegion, peer.nodeKeyHex)
        }
        peerTransport?.noteSendPathEvidence()
        if (KLTailscaleDisco.isDiscoPacket(packet)) {
            receiveDERPDisco(packet)
            return
        }
        receiveDERPPacket(packet, sourceNodeKeyRaw)
    }

    private fun refreshNetInfoMeasurements() {
        val measurements = mutableMapOf<String, Any>()
        val mapping = natClassV4
        // A mapping class other than "EIM" reports that the mapping varies by destination.
        if (!mapping.isNullOrEmpty()) measurements["MappingVariesByDestIP"] = mapping != "EIM"
        lastCycleRegionRTTByFamily
            .takeUnless { it.isEmpty() }
            ?.let { rtts -> measurements["DERPLatency"] = rtts.mapValues { (_, rtt) -> rtt / 1000.0 } }
        workingUDPFact?.let { measurements["WorkingUDP"] = it }
        workingIPv6Fact?.let { measurements["WorkingIPv6"] = it }
        // An empty map is stored as null.
        netInfoMeasurements = measurements.takeUnless { it.isEmpty() }
    }

    /** Starts a STUN probe when the last confirmation is older than the CallMeMaybe freshness window; never waits for it. */
    private fun refreshSTUNForCallMeMaybeIfNeeded(nowNanos: Long) {
        // Nothing is done without a STUN host or while a probe is already in flight.
        if (stunHost.isNullOrEmpty() || stunTxID != null) return
        val freshMs = stunFreshForCMMMillisForTesting ?: 27_000L
        if (lastSTUNConfirmNanos == 0L ||
            nowNanos - lastSTUNConfirmNanos > max(freshMs, 1L) * 1_000_000L) {
            startSTUNProbe()
        }
    }

    /** Identifies the preferred node a region would be dialed at; empty when there is none. */
    private fun regionDialSignature(region: KLTailscaleDERPRegion?): String {
        val node = region?.preferredDERPNode() ?: return ""
        // Two regions dial the same node only when every field of this signature matches.
        return "${node.hostName}|${node.derpPort}|${node.ipv4.orEmpty()}|${node.ipv6.orEmpty()}|${if (node.insecureForTests) 1 else 0}"
    }

    private fun registerForEgressChanges() {
        val shouldRegister = lock.withLock {
            // Checking and setting the flag under the lock means only one caller registers; the
            // registration itself runs outside the lock.
            if (egressNotificationRegistered) false else {
                egressNotificationRegistered = true
                true
            }
        }
        if (shouldRegister) KLNotificationCenter.register("KLPhysicalEgressChangedNotification", this)
    }

    /** Closes the current raw UDP transport and starts the replacement; returns whether it started. */
    private fun replaceRawUDPTransport(replacement: KLTailscaleRawUDPTransport?): Boolean {
        // The old endpoint list is captured before clearing so listeners can compare it with the
        // new set, even when the replacement fails.
        val previous = mutableEndpoints.toList()
        val oldRawUDP = rawUDP
        // The old transport is closed before the replacement starts, so both are never open at
        // once.
        oldRawUDP?.close()
        rawUDP = null
        lock.withLock {
            // STUN results and the confirmation time belonged to the old socket; resetting the
            // time to 0 makes the next CallMeMaybe refresh probe again.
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
            // rawUDP is only set after start succeeds; on failure it stays null.
            rawUDP = replacement
            publishLocalEndpoints()
        }.onFailure { error ->
            listOf { runCatching { replacement.close() } }.forEach { kotlin.runCatching { it() } }
            // An offline refusal is logged at Developer level; other start failures are logged as
            // warnings.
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
        // No request is made while a binder for this peer exists.
        if (relayCandidates.isEmpty() || relayBinders.containsKey(nodeKeyHex)) return
        if (peer.discoKeyHex.isEmpty()) return
        val lastAttempt = relayAllocationAttempt[nodeKeyHex]
        // The attempt time is recorded before the request, so a request that fails still waits 30
        // seconds before another is made.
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
            // A pending reconnect that has not finished absorbs this call, so simultaneous
            // failures produce one retry and do not advance the backoff.
            if (homeReconnectFuture != null && !homeReconnectFuture!!.isDone) return@withLock
            // Disconnect delays are uniform in [0, windowMillis] with a 250 ms floor and leave
            // homeReconnectAttempt unchanged; for example, a 1000 ms window gives 250..1000 ms.
            val delay = if (immediateDisconnect) {
                kotlin.math.max(
                    250L,
                    if (windowMillis > 0) ThreadLocalRandom.current().nextLong(windowMillis + 1) else 0L,
                )
            } else {
                // Backoff: 250ms on the first attempt, then 2s doubling up to 60s.
                val previousAttempt = homeReconnectAttempt++
                val exponent = minOf(previousAttempt - 1, 5)
                // Nominal delays by attempt are 0→250, 1→2000, 2→4000, 3→8000, 4→16000, 5→32000
                // and 6+→60000, because 2000 shl 5 = 64000 is capped.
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
                    // nextInt(41) - 20 spans -20..20, so the factor is 0.8..1.2; a 4000 ms nominal
                    // becomes 3200..4800 ms.
                    1.0 + (ThreadLocalRandom.current().nextInt(41) - 20) / 100.0
                }
                max(1L, (nominal * jitter).toLong())
            }
            homeReconnectFuture = sched.schedule(Runnable { resetHomeReconnectAndRetry(this) }, delay, TimeUnit.MILLISECONDS)
        }
    }

    // MARK: - RTT Reprobe

    private fun scheduleNextLatencyProbeLocked() {
        val sched = scheduler ?: return
        val token = latencyProbeToken
        val intervalMs = latencyReprobeIntervalMillisForTesting
            ?: 300_000L
        // The default interval is 300 000 ms, which is 5 minutes; zero or negative intervals
        // become 1 ms.
        val delay = max(intervalMs, 1L)
        // Cancelling the previous future keeps at most one reprobe pending.
        latencyReprobeFuture?.cancel(false)
        latencyReprobeFuture = sched.schedule(Runnable { runLatencyProbeIfCurrent(token, this) }, delay, TimeUnit.MILLISECONDS)
    }

    // MARK: - STUN scheduling

    /** Schedules a STUN probe that runs only if the generation and schedule token are still current. */
    private fun scheduleSTUNProbeAfter(delaySecs: Long, generation: Int) {
        val sched = scheduler ?: return
        // Only the most recently scheduled probe stays current; earlier ones find a stale token
        // and skip.
        stunScheduleToken += 1
        val token = stunScheduleToken
        sched.schedule(Runnable { runSTUNProbeIfCurrent(generation, this, token) }, delaySecs, TimeUnit.SECONDS)
    }

    // MARK: - Home DERP Fallback

    /** Programmatic fallback among selectable regions with endpoints, preferring the lowest known RTT. */
    private fun selectFallbackHomeRegionLocked(): Int? {
        val map = derpMapRef ?: return null
        // Regions are sorted by known RTT, with unknown RTTs last and ties broken by region ID.
        // For example, RTTs {2:40, 5:20} over regions 1, 2 and 5 give the order 5, 2, 1.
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
                // A region other than the configured home can only be chosen when a region client
                // can be created for it.
                if (node == null || (rid != configuredHomeDERPRegion && regionDerpFactory == null)) continue
                return rid
            }
        }
        return null
    }

    // MARK: - Peer Relay

    private fun sendCipherOverRelay(cipher: ByteArray, nodeKeyHex: String): Boolean {
        if (!peerRelayEnabled || nodeKeyHex.isEmpty()) return false
        val binder = relayBinders[nodeKeyHex] ?: return false
        // Without a bound host the relay cannot be addressed and the caller must use another path.
        val boundHost = binder.boundHost ?: return false
        // The relay channel must have sent its answer or be bound.
        val binderState = binder.state
        val channelReady =
            binderState == KLTailscaleRelayBindState.AnswerSent || binderState == KLTailscaleRelayBindState.Bound
        if (!channelReady) {
            return false
        }
        val packet = binder.encapsulate(cipher, 31250) ?: return false
        val raw = rawUDP ?: return false
        raw.send(packet, boundHost, binder.boundPort)
        // True means the packet was handed to the raw transport, not that it was delivered.
        return true
    }

    // MARK: - Direct heartbeat and live endpoint probing

    private fun sendDirectHeartbeat(peer: PeerEntry, path: KLTailscalePeerPath) {
        val host = path.directHost ?: return
        // A zero or negative port means there is no direct path to probe.
        val port = path.directPort.takeIf { it > 0 } ?: return
        val ourPublicNodeKey = ourNodeKey?.publicRaw ?: return
        val ourPrivateDiscoKey = ourDiscoKey?.privateRaw ?: return
        val peerDiscoPublicKey = KLTailscaleKey.decodeHex(peer.discoKeyHex) ?: return
        // Each heartbeat uses a fresh random 12-byte transaction ID.
        val txID = ByteArray(12)
        ThreadLocalRandom.current().nextBytes(txID)
        val ping = KLTailscaleDiscoPing(txID, ourPublicNodeKey)
        val raw = rawUDP ?: return
        val packet = KLTailscaleDisco.encode(ping, ourPrivateDiscoKey, peerDiscoPublicKey)
        raw.send(packet, host, port)
    }

    companion object {
        /**
         * Drops an IPv6 zone suffix; for example, "fe80::1%wlan0" becomes "fe80::1".
         */
        private fun stripEndpointScope(it: String): String =
            it.substringBefore('%')

        private fun formatLocalEndpoint(
            it: String,
            port: Int,
            gateway: KLTailscaleMagicSock,
        ): String =
            gateway.formatEndpoint(it, port)

        private fun resetHomeReconnectAndRetry(gateway: KLTailscaleMagicSock) {
            // The future is cleared before retrying because it is still running and not done here,
            // so scheduleHomeDERPReconnect would otherwise see it as pending and never reschedule.
            gateway.lock.withLock { gateway.homeReconnectFuture = null }
            if (gateway.ensureDERP() == null) {
                gateway.scheduleHomeDERPReconnect()
            }
        }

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

        private fun runLatencyProbeIfCurrent(
            token: Int,
            gateway: KLTailscaleMagicSock,
        ) {
            // A probe whose token was replaced, or one firing after the scheduler was cleared,
            // does nothing.
            if (token != gateway.latencyProbeToken || gateway.scheduler == null) {
                return
            }
            gateway.probeDERPLatencies()
        }
    }
}
