package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class KLTailscaleMagicSock : KLNotificationDelegate {

    private val lock: ReentrantLock = ReentrantLock()

    // Identity
    private var ourDiscoKey: KLTailscaleKeyPair? = null

    // Peer view
    private val peersByNodeKeyHex: ConcurrentHashMap<String, PeerEntry> = ConcurrentHashMap()
    fun sendCipher(cipher: ByteArray, peer: KLTailscalePeerLike): Boolean {
        val hex = lock.withLock {
            // The match is by reference, so an equal but different peer object is not found, and
            // the call returns false.
            peersByNodeKeyHex.entries.firstOrNull { it.value.peer === peer }?.key
        } ?: return false
        return sendCipher(cipher, peer, hex)
    }

    // Endpoints
    private val mutableEndpoints: CopyOnWriteArrayList<String> = CopyOnWriteArrayList()
    private val stunEndpointOrder: MutableList<String> = mutableListOf()
    @Volatile
    private var natClassV4: String? = null
    @Volatile
    private var natClassV6: String? = null
    private val latencyMapped4: ConcurrentHashMap<Int, String> = ConcurrentHashMap()
    private val latencyMapped6: ConcurrentHashMap<Int, String> = ConcurrentHashMap()
    private val tcpLatencyFallbackSockets: ConcurrentHashMap<Int, Socket> = ConcurrentHashMap()
    @Volatile
    private var tcpLatencyFallbackExecutor: ExecutorService? = null
    @Volatile
    private var tcpLatencyFallbackFuture: ScheduledFuture<*>? = null
    @Volatile
    private var homeReconnectFuture: ScheduledFuture<*>? = null
    @Volatile
    private var regionSweepFuture: ScheduledFuture<*>? = null
    @Volatile
    private var stunTimeoutFuture: ScheduledFuture<*>? = null
    private val regionClients: ConcurrentHashMap<Int, KLTailscaleDERPTransport> =
        ConcurrentHashMap()
    private val regionClientLastUsed: ConcurrentHashMap<Int, Long> = ConcurrentHashMap()
    private var relayAllocator: KLTailscaleRelayAllocator? = null

    // Keeps at most 16 discovered endpoints, dropping the oldest in iteration order.
    private fun addDiscoveredEndpoint(list: MutableSet<String>, ip: String): Boolean {
        synchronized(list) {
            val added = list.add(ip)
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

    private fun applyRelayCandidates(candidates: List<KLTailscaleRelayCandidate>) {
        // Clearing works even without a disco key. Setting candidates needs one, and otherwise
        // returns without creating an allocator.
        if (candidates.isEmpty()) {
            relayAllocator?.setCandidates(emptyList())
            return
        }
        val discoHex = ourDiscoKey?.publicHex ?: return
        val discoPrivate = ourDiscoKey?.privateRaw ?: return
        // The allocator is created once, and its delegate is set before it is stored.
        val allocator = relayAllocator ?: KLTailscaleRelayAllocator(discoHex, discoPrivate).also {
            it.setDelegate(delegate = object : KLTailscaleRelayAllocatorDelegate {
                override fun sendDiscoPayload(
                    allocator: KLTailscaleRelayAllocator,
                    payload: ByteArray,
                    candidate: KLTailscaleRelayCandidate
                ): Boolean {
                    // Disco traffic goes through the peer's home DERP. Any missing piece reports
                    // failure to the allocator.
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
                    // The relay bind starts before any lookup, so it still runs when
                    // CallMeMaybeVia cannot be sealed or sent.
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
            })
            relayAllocator = it
        }
        allocator.setCandidates(candidates = candidates)
    }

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

    fun start(ourNodeKey: KLTailscaleKeyPair) {
        // The same key pair fills both key roles.
        start(ourNodeKey, ourNodeKey)
    }

    private fun cancelHomeDERPReconnectLocked() {
        // cancel(false) lets a running task finish, and failures are ignored.
        homeReconnectFuture?.apply { runCatching { cancel(false) } }
        homeReconnectFuture = null
    }

    private fun cancelRegionSweep() {
        lock.withLock {
            regionSweepFuture?.apply { runCatching { cancel(false) } }
            regionSweepFuture = null
        }
    }

    private fun cancelSTUNTimeout() {
        stunTimeoutFuture?.apply { runCatching { cancel(false) } }
        stunTimeoutFuture = null
    }

    private fun cancelTCPLatencyFallbackLocked() {
        tcpLatencyFallbackFuture?.apply { runCatching { cancel(false) } }
        tcpLatencyFallbackFuture = null
        // The executor is stopped before the sockets are closed. The values are copied first so
        // that closing works on a stable snapshot.
        tcpLatencyFallbackExecutor?.shutdownNow()
        tcpLatencyFallbackExecutor = null
        for (socket in tcpLatencyFallbackSockets.values.toList()) {
            runCatching { socket.close() }
        }
        tcpLatencyFallbackSockets.clear()
    }

    private fun classifyMappings(mapped: Map<Int, String>): String? {
        if (mapped.size < 2) {
            return null
        }
        // Two or more probes are needed. If all of them report the same mapped endpoint, the NAT
        // is endpoint-independent. For example, {1:"a:41641", 2:"a:41641"} gives EIM, while
        // differing ports give symmetric.
        return if (mapped.values.toSet().size == 1) "EIM" else "symmetric"
    }

    private fun classifyNATFromLatencyProbe() {
        val class4 = classifyMappings(latencyMapped4)
        val class6 = classifyMappings(latencyMapped6)
        var nat6 = class6
        if (nat6 != null) {
            val firstMappedV6 = latencyMapped6.values.firstOrNull()?.let {
                parseEndpoint(it)?.first
            }
            if (firstMappedV6 != null) {
                // Endpoints absent from stunEndpointOrder are treated as locally known addresses
                // to compare against.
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
        // Change is measured before assignment. A null result never clears an earlier class, and
        // it is not logged unless one side is classified.
        val changed = class4 != natClassV4 || nat6 != natClassV6
        if (class4 != null) {
            natClassV4 = class4
        }
        if (nat6 != null) {
            natClassV6 = nat6
        }
        // Measurements are refreshed even when nothing changed.
        refreshNetInfoMeasurements()
        if (changed && (class4 != null || nat6 != null)) {
            val manager = KLLogManager
            val level = KLLogLevel.Info
            // The message is only built when the level and section settings allow it.
            if (level.priority <= manager.fileLogLevel.priority &&
                manager.logSection != KLLogSection.None.mask
            ) {
                manager.logFromCaller({ "NAT classified from latency probe: v4=$class4 v6=$nat6" }, level)
            }
        }
    }

    private fun closeRegionClient(regionID: Int, reason: String) {
        val client = lock.withLock {
            // The client is removed and detached under the lock but closed after it is released,
            // so a slow close does not block other callers.
            val value = regionClients.remove(regionID)
            regionClientLastUsed.remove(regionID)
            value?.apply { detachDERPHandlers(this) }
            // With no region clients left, the periodic sweep has nothing to do.
            if (regionClients.isEmpty()) {
                cancelRegionSweep()
            }
            value
        }
        client?.runCatching { close() }
    }

    private fun copyOfRangeSafe(array: ByteArray, i: Int, limit: Int): ByteArray {
        // Only the upper bound is checked. For size 10, (4, 8) yields 4 bytes and (4, 12) yields
        // an empty array.
        return if (array.size >= limit) array.copyOfRange(i, limit) else ByteArray(0)
    }

    private fun createRawUDPTransport(creator: () -> KLTailscaleRawUDPTransport): KLTailscaleRawUDPTransport? {
        // A failed creator is logged and turned into null instead of propagating.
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

    private fun demuxIncomingUDP(data: ByteArray, fromIP: String, fromPort: Int) {
        // An empty payload or unknown source is dropped silently.
        if (data.isEmpty() || fromIP.isEmpty()) {
            return
        }
        // A STUN header is 20 bytes and 0x0101 is the Binding success response type. This check
        // must run before the first-byte switch, because a response starting with 0x01 would
        // otherwise be routed to WireGuard.
        if (data.size >= 20 && (((data[0].toInt() and 0xFF) shl 8) or (data[1].toInt() and 0xFF)) == 0x0101) {
            handleSTUNResponse(data)
            return
        }
        val b0 = data[0].toInt() and 0xFF
        // WireGuard message types 1 to 4 are the first byte of a WireGuard packet.
        if (b0 in 0x01..0x04) {
            handleDirectWireGuard(data, fromIP, fromPort)
        } else if (b0 == 0x54) {
            handleDiscoPacket(data, fromIP, fromPort, false)
        } else if (b0 == 0x00 && data.size > 8) {
            handleGeneveDatagram(data, fromIP, fromPort)
        }
    }
}
