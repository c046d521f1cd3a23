package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import com.CalreZa.KLNEKit.Configurations.KLPolicyTransferOptions
import com.CalreZa.KLNEKit.Configurations.Rules.KLHost
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.TUN.Packet.KLIPv6FragmentReassembler
import com.CalreZa.KLNEKit.TUN.Packet.KLIPv6PacketParser
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

class KLTailscaleEngine internal constructor(
    private val engineKey: String
) {
    internal companion object {
        private val engines = ConcurrentHashMap<String, KLTailscaleEngine>()
    }

    @Volatile
    private var state: KLTailscaleEngineState = KLTailscaleEngineState.Uninitialized
    @Volatile
    private var lastError: String? = null
    @Volatile
    private var nodeKey: KLTailscaleKeyPair? = null
    @Volatile
    private var pendingOldNodeKeyHex: String? = null
    @Volatile
    private var pendingSocketRebind: Boolean = false
    @Volatile
    private var keyPersistenceFailed: Boolean = false
    /** Guards [warnedEndpointCollisions]. */
    private val lock: Any = Any()
    private val clientConfigs = ConcurrentHashMap<String, KLPolicyTransferOptions>()
    private val snapshot = AtomicReference<KLTailscaleNetmapSnapshot?>(null)
    private val packetFilterPassCounter = AtomicLong()
    private val packetFilterDropCounter = AtomicLong()
    /** Keyed by lowercase nodeKeyHex. */
    private val peers = ConcurrentHashMap<String, KLTailscalePeerLike>()
    /** Keyed by lowercase nodeKeyHex. */
    private val peerInfos = ConcurrentHashMap<String, KLTailscalePeerInfo>()
    /** IPv6 fragment reassembly for inbound magicsock delivery. */
    private val ipv6FragmentReassembler = KLIPv6FragmentReassembler()
    /** Bound IPv4 → peer. */
    private val boundPeersByIPv4 = ConcurrentHashMap<String, KLTailscalePeerLike>()
    /** EventID dedupe for duplicate public endpoint warnings. Capped growth. */
    private val warnedEndpointCollisions = linkedSetOf<String>()

    private val tcpSockets = KLTailscaleWeakRegistry<KLTailscaleTCPSocket> { it.socketId }
    @Volatile
    private var magicSock: KLTailscaleMagicSock? = null
    @Volatile
    private var magicSockStopped = false
    @Volatile
    private var lastExitNodeDiagnostic: KLTailscaleExitNodeDiagnostic? = null
    /** Ref-counts DERP pins per lowercase peer node key. */
    private val derpPinCounts = mutableMapOf<String, Int>()

    @Suppress("NAME_SHADOWING", "NestedBlockDepth", "ReturnCount")
    private fun syncMagicDNSTable(
        magicDnsExactByName: MutableMap<String, KLHost>,
        control: Map<String, String>,
        removed: MutableList<KLHost>,
        added: MutableList<KLHost>
    ) {
        // Names are lowercased and lose trailing dots, so "Host.Example." and "host.example" share
        // a key and the later entry wins. Empty names are skipped.
        val desired = LinkedHashMap<String, String>()
        control.forEach { (function, host) ->
            val function = function.lowercase(Locale.ROOT).trimEnd('.')
            if (function.isNotEmpty()) desired[function] = host
        }

        val iterator = magicDnsExactByName.entries.iterator()
        while (iterator.hasNext()) {
            val (host, function) = iterator.next()
            val ip = desired[host]
            // An entry stays only while its IP still matches. A changed IP is reported as removed
            // here and re-added below, because the key is gone by then.
            if (ip != null && ip == function.function) continue
            removed.add(function)
            iterator.remove()
        }

        for ((name, ip) in desired) {
            if (magicDnsExactByName.containsKey(name)) continue
            // Unparseable name/IP pairs are skipped silently, leaving that name out of the table.
            val host = runCatching {
                KLHost("$name=$ip")
            }.getOrNull() ?: continue
            magicDnsExactByName[name] = host
            added.add(host)
        }
    }
    private fun syncPeersFromSnapshot(snapshot: KLTailscaleNetmapSnapshot) {
        // Without a magicsock nothing is synced and no stale peers are removed.
        val magicSock = magicSock ?: return
        val staleKeys = peers.keys.toMutableSet()
        for ((_, peerInfo) in snapshot.peers) {
            val nodeKeyHex = peerInfo.nodeKeyHex
            if (nodeKeyHex.isEmpty()) continue
            // Expired peers stay in staleKeys and so are torn down below like missing ones.
            if (peerInfo.isExpiredAtControlTime(snapshot.controlTime)) continue
            staleKeys.remove(nodeKeyHex)
            peerInfos[nodeKeyHex.lowercase(Locale.ROOT)] = peerInfo
            if (peers[nodeKeyHex.lowercase(Locale.ROOT)] == null) {
                // If the key cannot be decoded, peerInfos still holds the info but no peer is
                // created, so the next snapshot tries again.
                val peerNodeKeyHex = KLTailscaleKey.decodeHex(nodeKeyHex) ?: continue
                val peerNodePublicRaw = KLTailscaleKey.encodeBase64(peerNodeKeyHex) ?: continue
                val peer = KLTailscalePeer(
                    peerIndex = allocatePeerIndex(),
                    nodePrivateBase64 = nodeKey!!.privateBase64,
                    peerNodePublicRaw = peerNodePublicRaw
                )
                peer.cipherOutput = { cipher -> magicSock.sendCipher(cipher, peer, nodeKeyHex) }
                peer.ipPacketOutput = { packet -> dispatchInboundPacket(packet, peer) }
                peers[nodeKeyHex.lowercase(Locale.ROOT)] = peer
                magicSock.addPeer(
                    peer = peer,
                    nodeKeyHex = nodeKeyHex,
                    discoKeyHex = peerInfo.discoKeyHex,
                    endpoints = peerInfo.endpoints,
                    derpRegion = peerInfo.homeDERP ?: 0
                )
            } else {
                magicSock.updatePeer(
                    nodeKeyHex = nodeKeyHex,
                    discoKeyHex = peerInfo.discoKeyHex,
                    endpoints = peerInfo.endpoints,
                    derpRegion = peerInfo.homeDERP
                )
            }
        }

        for (nodeKeyHex in staleKeys) {
            magicSock.removePeer(nodeKeyHex)
            peers.remove(nodeKeyHex)?.release()
            peerInfos.remove(nodeKeyHex.lowercase(Locale.ROOT))
        }
        // Rebinding waits until at least one peer exists, and the flag is cleared first so it runs
        // once per pending request.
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
                // At most 64 distinct collisions are ever logged; the set is never trimmed, so
                // later ones stay silent.
                if (warnedEndpointCollisions.contains(eventId) || warnedEndpointCollisions.size >= 64) {
                    false
                } else {
                    warnedEndpointCollisions.add(eventId)
                    true
                }
            }
            if (shouldLog) {
                val level = KLLogLevel.Warning
                // The level and section are checked before the message lambda is built.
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
        if (nodeKeyHex.isEmpty()) return
        // Lowercasing lets case variants of one key share a single count; each call adds one pin.
        val normalizedNodeKeyHex = nodeKeyHex.lowercase(Locale.ROOT)
        synchronized(derpPinCounts) {
            derpPinCounts[normalizedNodeKeyHex] = (derpPinCounts[normalizedNodeKeyHex] ?: 0) + 1
        }
        // Pins are pushed after the lock is released.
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
        // Does nothing unless a rotation is pending and a node key exists; the pending value is
        // left as is.
        val oldNodeKeyHex = pendingOldNodeKeyHex ?: return
        val nodeKey = nodeKey ?: return
        client.applyEngineNodeKeyRotation(
            nodePair = nodeKey,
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
        refreshClientAggregates()
        // Once the last client detaches, the engine unregisters itself, but only if the registry
        // still maps its key to this instance, so a newer engine under the same key stays.
        if (!clientConfigs.isEmpty()) return
        engines.compute(engineKey) { _, engine ->
            if (engine === this) null else engine
        }
    }

    /**
     * Fields are read without a shared lock, so counts may come from slightly different moments.
     */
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
        // Empty packets are dropped before the peer lookup, which scans every entry in peers by
        // identity.
        if (packet.isEmpty()) return
        // A packet is dropped when its peer has been removed from peers or has no matching
        // peerInfos entry.
        val peerInfo = peers.entries.firstOrNull { it.value === peer }?.key?.let { hex ->
            peerInfos[hex.lowercase(Locale.ROOT)]
        } ?: return
        // 20 bytes is the minimum IPv4 header; IPv6 packets below 40 bytes are rejected in the
        // version check.
        if (packet.size < 20) return
        val ipVersion = (packet[0].toInt() and 0xFF) shr 4
        val inboundAllowed = when (ipVersion) {
            // The source address is bytes 12..15 for IPv4 and bytes 8..23 for IPv6, and it is
            // checked before any reassembly.
            4 -> packet.size >= 20 && peerInfo.allowsSourceIPv4(packet.copyOfRange(12, 16))
            6 -> packet.size >= 40 &&
                peerInfo.allowsSourceIPv6(packet.copyOfRange(8, 24))
            else -> false
        }
        if (!inboundAllowed) return

        val packetToRoute = if (ipVersion == 6) {
            // Returns null while fragments are still outstanding, so nothing is routed until the
            // datagram is complete; fragments are grouped per peer node key.
            ipv6FragmentReassembler.processPacket(packet, peerInfo.nodeKeyHex) ?: return
        } else {
            packet
        }

        val transportOffset =
            if (ipVersion == 4 && packetToRoute.size >= 20) {
                // Header length is the low nibble times 4, so a first byte of 0x45 gives 20.
                // Offset + 7 covers the bytes read up to transportOffset + 6.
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
            // Both fields are big-endian, so bytes 0x01 0x02 give 258.
            val error =
                ((packetToRoute[transportOffset + 3].toInt() and 0xFF) shl 8) or
                    (packetToRoute[transportOffset + 4].toInt() and 0xFF)
            val sendUpdate =
                ((packetToRoute[transportOffset + 5].toInt() and 0xFF) shl 8) or
                    (packetToRoute[transportOffset + 6].toInt() and 0xFF)
            handleTSMPReject(peer, error, sendUpdate)
            return
        }

        val snapshot = snapshot.get()
        val packetFilter = snapshot?.packetFilter
        val tuple = ipTuple(packetToRoute, ipVersion)
        // Only unsolicited TCP SYNs are checked against the packet filter and counted; all other
        // traffic passes without a count.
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

        deliverToTCPSockets(packetToRoute)
        deliverToUDPSockets(packetToRoute, peerInfo.nodeKeyHex)
    }

    @Suppress("NAME_SHADOWING", "CyclomaticComplexity", "ReturnCount", "SwallowedException")
    internal fun ensureKeysForTesting(controlServer: String): Boolean = ensureKeys()

}
