package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Routes inbound DERP, raw UDP and Geneve relay traffic to peers and keeps STUN, latency and DERP
 * health state; most fields are volatile and change outside the lock.
 */
class KLTailscaleMagicSock : KLNotificationDelegate {
    @Volatile
    private var currentDERPRegion = 10
    @Volatile
    private var derp: KLTailscaleDERPTransport? = null
    @Volatile
    private var rawUDP: KLTailscaleRawUDPTransport? = null
    private var relayAllocator: KLTailscaleRelayAllocator? = null

    @Volatile
    private var endpointsChangedHandler: ((List<String>) -> Unit)? = null
    @Volatile
    private var workingUDPFact: Boolean? = null
    @Volatile
    private var workingIPv6Fact: Boolean? = null
    @Volatile
    private var latencyV6RepliesReceived: Int = 0
    @Volatile
    private var latencyWavesPending: Int = 0

    /**
     * The three latencyTx maps are keyed by the hex STUN transaction ID and are all cleared for an
     * ID once a reply for it parses.
     */
    private val latencyTxRegion = ConcurrentHashMap<String, Int>()
    private val latencyTxSent = ConcurrentHashMap<String, Long>()
    private val latencyTxFamily = ConcurrentHashMap<String, Int>()
    /**
     * Holds the lowest RTT seen per region, in milliseconds.
     */
    private val regionRTT = ConcurrentHashMap<Int, Long>()
    internal val latencyMapped4 = ConcurrentHashMap<Int, String>()
    internal val latencyMapped6 = ConcurrentHashMap<Int, String>()
    /**
     * Keyed by region and family, as "10-v4" or "10-v6".
     */
    private val regionRTTByFamily = ConcurrentHashMap<String, Long>()

    @Volatile
    private var lastDERPPeerGoneNodeKeyHex: String? = null
    @Volatile
    private var lastDERPPeerGoneReason: Int? = null

    @Volatile
    private var stunTxID: ByteArray? = null
    @Volatile
    private var stunTxID6: ByteArray? = null
    @Volatile
    private var derpPingPayload: ByteArray? = null
    @Volatile
    private var derpPingSentNanos: Long = 0L
    @Volatile
    private var homeDERPRTTMillis: Double = 0.0
    @Volatile
    private var lastHomeDERPPongNanos: Long = 0L
    @Volatile
    private var lastSTUNConfirmNanos: Long = 0L
    @Volatile
    private var stunRetryAttempt: Int = 0
    @Volatile
    private var stunGeneration: Int = 0

    @Volatile
    private var lastDERPHealth: String? = null

    private val regionClients = ConcurrentHashMap<Int, KLTailscaleDERPTransport>()
    private val regionClientLastUsed = ConcurrentHashMap<Int, Long>()

    private val mutableEndpoints = CopyOnWriteArrayList<String>()
    private val relayBinders = HashMap<String, KLTailscaleRelayBinder>()
    private val relayPeerByVNI = HashMap<Int, String>()
    private val observedRelayRegion = ConcurrentHashMap<String, Int>()
    private val observedRelaySeenUptime = ConcurrentHashMap<String, Long>()
    private val rejectedRelayRegion = ConcurrentHashMap<String, Int>()
    private val lock = ReentrantLock()
    private val peersByNodeKeyHex = ConcurrentHashMap<String, PeerEntry>()
    private var ourDiscoKey: KLTailscaleKeyPair? = null
    private var scheduler: ScheduledExecutorService? = null

    // Relay region observations older than five minutes are dropped.
    private fun freshObservedRelayRegionForPeer(peerNodeKeyHex: String): Int {
        val staleRegion = observedRelayRegion[peerNodeKeyHex] ?: return 0
        // A missing timestamp counts as uptime zero, so the entry is stale once uptime passes five
        // minutes.
        val observedUptime = observedRelaySeenUptime[peerNodeKeyHex] ?: 0L
        if (nowUptimeMillis() - observedUptime > 300000L) {
            observedRelayRegion.remove(peerNodeKeyHex)
            observedRelaySeenUptime.remove(peerNodeKeyHex)
            // Zero means no fresh observation.
            return 0
        }
        return staleRegion
    }

    // A null region means the home DERP client; otherwise a per-region client.
    private fun handleDERPDisconnect(transport: KLTailscaleDERPTransport, region: Int?) {
        if (region == null) {
            // These are read before the lock, and the values stay in use after the transport is
            // detached.
            val countsAsFailure = transport.disconnectCountsAsFailure
            val reconnectSmearMillis = transport.reconnectSmearMillis
            val shouldReconnect = lock.withLock {
                // A disconnect from a transport that is no longer the home client is ignored; this
                // return leaves the whole function.
                if (derp !== transport) {
                    return
                }
                derp = null
                detachDERPHandlers(transport)
                if (countsAsFailure) {
                    noteHomeFailureLocked()
                }
                // Reconnects only while a scheduler exists.
                scheduler != null
            }
            // Closing happens outside the lock; a failure in close is swallowed.
            runCatching { transport.close() }
            if (shouldReconnect) {
                scheduleHomeDERPReconnect(reconnectSmearMillis, !countsAsFailure)
            }
            return
        }
        lock.withLock {
            // Removes only if this exact transport is still mapped to the region, so a replaced
            // client's late disconnect does nothing.
            if (!regionClients.remove(region, transport)) {
                return
            }
            regionClientLastUsed.remove(region)
            detachDERPHandlers(transport)
            // The idle sweep is stopped once no region clients remain.
            if (regionClients.isEmpty()) {
                cancelRegionSweep()
            }
        }
        runCatching { transport.close() }
    }

    private fun handleDERPHealth(transport: KLTailscaleDERPTransport, region: Int?, health: String) {
        if (ownsDERPClient(transport, region)) {
            // An empty health string is still stored but logs nothing.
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
        // Only 32-byte keys from a client we still own are recorded.
        if (peerKey.size == 32 && ownsDERPClient(transport, region)) {
            val nodeKeyHex = hexKey(peerKey)
            lastDERPPeerGoneNodeKeyHex = nodeKeyHex
            lastDERPPeerGoneReason = reason
            val logRegion = region ?: currentDERPRegion
            // Reason 1 records the region as rejected for this peer.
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
        // Only pongs on the current home client count, and they need a payload of at least 8
        // bytes.
        if (region != null || derp !== transport || payload.size < 8) {
            return
        }
        // Any such pong refreshes liveness, even one that does not match the outstanding ping.
        lastHomeDERPPongNanos = System.nanoTime()
        val expectedPayload = derpPingPayload
        if (expectedPayload == null || !expectedPayload.contentEquals(payload)) {
            return
        }
        val elapsedNanos = System.nanoTime() - derpPingSentNanos
        // Negative elapsed time is clamped to zero; 250,000,000 ns gives 250.0 ms.
        val rttMillis = (if (elapsedNanos < 0L) 0L else elapsedNanos) / 1e6
        val previousRTTMillis = homeDERPRTTMillis
        // Clearing the payload means a duplicate pong does not recompute the RTT.
        derpPingPayload = null
        homeDERPRTTMillis = rttMillis
        val manager = KLLogManager
        // Logs at Info only on a jump, such as 600 ms after 250 ms; otherwise Verbose.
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
        for (entry in peersByNodeKeyHex.values) {
            if (!entry.endpoints.contains(endpoint) && !entry.discoveredEndpoints.contains(endpoint)) {
                continue
            }
            entry.path.noteDirectInbound(now)
            entry.peer.receiveCipher(packet)
            return
        }
        val receiverIndex = wireGuardReceiverIndex(packet) ?: return
        val peerIndex = peerIndexOf(receiverIndex)
        // A zero index is treated as no match.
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

    private fun handleDiscoPacket(packet: ByteArray, sourceAddress: String, sourcePort: Int, isRelay: Boolean) {
        val key = ourDiscoKey?.privateRaw ?: return
        val decoded = KLTailscaleDisco.decode(packet, key, null, null) ?: return
        val senderDiscoKeyHex = hexKey(decoded.senderDiscoPub)
        val peer = peersByNodeKeyHex.values.firstOrNull {
            // Peers without a disco key never match.
            it.discoKeyHex.isNotEmpty() && it.discoKeyHex == senderDiscoKeyHex
        } ?: return

        val path = peer.path
        // Relayed packets have no usable source address.
        val normalizedSource = if (isRelay) "" else normalizeIPAddress(sourceAddress)
        if (!isRelay && path.isDirectEndpoint(normalizedSource, sourcePort)) {
            // Disco traffic from the direct endpoint also counts as inbound
            // activity on the path.
            path.noteDirectInbound()
        }
        // Probe rounds reset only on direct traffic.
        if (!isRelay) path.resetProbeRounds()

        when (val msg = decoded.message) {
            is KLTailscaleDiscoPing -> handlePing(peer, path, msg, sourceAddress, sourcePort, isRelay)
            is KLTailscaleDiscoPong -> {
                if (!isRelay && path.receivePong(msg.txID, normalizedSource, sourcePort)) {
                    // A pong accepted by the path triggers a fresh WireGuard handshake.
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
                    // Once any endpoint is new, the flag stays true for the rest of the loop.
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
                // Allocation responses are accepted only over a relay.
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

    private fun handleGeneveDatagram(packet: ByteArray, host: String, port: Int) {
        val header = KLTailscaleGeneveHeader.parseHeader(packet) ?: return
        val peerNodeKeyHex = relayPeerByVNI[header.vni] ?: return
        val binder = relayBinders[peerNodeKeyHex] ?: return
        // The binder gets the datagram first; if it consumes it, nothing else happens.
        if (binder.handleInboundDatagram(packet, host, port)) {
            return
        }
        // Drops the 8-byte Geneve header.
        val payload = packet.copyOfRange(8, packet.size)
        if (payload.isEmpty()) {
            return
        }
        // The Geneve protocol field tells a disco payload from a WireGuard one.
        when (header.protocol) {
            // Protocol 31249 goes to the disco handler and 31250 to the peer; any other value is
            // dropped.
            31249 -> handleDiscoPacket(payload, "", 0, true)
            31250 -> {
                val entry = peersByNodeKeyHex[peerNodeKeyHex] ?: return
                entry.path.noteRelayInbound()
                entry.peer.receiveCipher(payload)
            }
        }
    }

    private fun handlePing(peer: PeerEntry, path: KLTailscalePeerPath, ping: KLTailscaleDiscoPing, sourceAddress: String, sourcePort: Int, isRelay: Boolean) {
        val now = System.nanoTime()

        val srcHost: String
        val validSrcAddr: Int

        if (isRelay) {
            // Relayed pings are answered with the DERP magic address and the
            // current DERP region in place of a port.
            srcHost = "127.3.3.40"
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

        // The pong reports the source host in IPv6-mapped form.
        val fallbackIp = toV6Mapped(srcHost)

        val pong = KLTailscaleDiscoPong(ping.txID, fallbackIp, validSrcAddr)

        val peerKeyBytes = KLTailscaleKey.decodeHex(peer.discoKeyHex) ?: return
        val ourPrivate = ourDiscoKey?.privateRaw ?: return

        val packet = KLTailscaleDisco.encode(pong, ourPrivate, peerKeyBytes)

        if (isRelay) {
            val nodeBytes = KLTailscaleKey.decodeHex(peer.nodeKeyHex) ?: return
            // Relayed pongs go through the DERP client for the peer's home region.
            val client = derpClientForPeer(peer.homeDERP) ?: return
            client.sendPacket(nodeBytes, packet)
        } else {
            // The reply goes to the raw source address, not the normalized one.
            rawUDP?.send(packet, sourceAddress, sourcePort)
        }
    }

    private fun handleSTUNResponse(packet: ByteArray) {
        val respTxId = txIDHex(packet)
        val probeRegion = latencyTxRegion[respTxId]
        if (probeRegion != null) {
            // Bytes 8 to 20 are the 12-byte STUN transaction ID.
            val txIDSlice = copyOfRangeSafe(packet, 8, 20)
            val response = KLTailscaleSTUNClient.parseResponse(packet, txIDSlice)

            // An unparsable reply leaves the transaction pending.
            if (response == null) {
                return
            }

            // Removing the entries means a duplicate reply is not counted again by this branch.
            val sendTimestamp = latencyTxSent.remove(respTxId)
            val txFamily = latencyTxFamily.remove(respTxId)
            latencyTxRegion.remove(respTxId)
            if (sendTimestamp != null) {
                // Nanoseconds to whole milliseconds; 35,400,000 ns gives 35 ms.
                val rtt = (System.nanoTime() - sendTimestamp) / 1_000_000
                val existing = regionRTT[probeRegion]
                if (existing == null || rtt < existing) {
                    regionRTT[probeRegion] = rtt
                }
                // A missing family is treated as IPv4.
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

            // The latency probe finishes only when no transactions are outstanding and no waves
            // remain.
            if (latencyTxRegion.isEmpty() && latencyWavesPending == 0) {
                finishLatencyProbe()
            }
            return
        }

        val txId6 = stunTxID6
        // Replies to the IPv6 home STUN transaction are handled separately.
        if (txId6 != null && txId6.contentEquals(copyOfRangeSafe(packet, 8, 20))) {
            handleSTUNResponseV6(packet); return
        }

        val txId = stunTxID ?: return
        val response = KLTailscaleSTUNClient.parseResponse(packet, txId)
        // The transaction must still be the current one; a newer probe replacing it makes this
        // reply stale.
        if (response != null && txId.contentEquals(stunTxID ?: ByteArray(0))) {
            cancelSTUNTimeout()
            // Clearing the ID stops a late duplicate from being handled twice.
            stunTxID = null
            stunRetryAttempt = 0
            lastSTUNConfirmNanos = System.nanoTime()

            val endpoint = formatEndpoint(response.address, response.port)

            val inserted = addSTUNEndpoint(endpoint)

            if (inserted) {
                // Listeners hear of a change only when the endpoint was new, and get a snapshot
                // copy.
                endpointsChangedHandler?.invoke(mutableEndpoints.toList())
            }

            // The next probe carries the current generation.
            scheduleSTUNProbeAfter(120, stunGeneration)
        }
    }

}
