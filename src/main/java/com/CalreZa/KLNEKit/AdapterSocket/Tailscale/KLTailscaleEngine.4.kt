package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.TUN.Packet.KLIPv6PacketParser
import java.net.InetAddress
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import threading.ThreadFactories

/**
 * Keys load, generate and persist per controlServer, so each control server keeps its own machine,
 * node and disco identity.
 */
class KLTailscaleEngine {
    val controlServer: String

    private val lock: Any
    private val peers: ConcurrentHashMap<String, KLTailscalePeerLike>
    private val tcpSockets: KLTailscaleWeakRegistry<KLTailscaleTCPSocket>
    private val terminalStateObservers: LinkedHashMap<Long, (KLTailscaleEngineState, String?) -> Unit>

    @Volatile private var credentialStore: KLTailscaleCredentialStore? = null

    @Volatile private var machineKey: KLTailscaleKeyPair? = null
    @Volatile private var nodeKey: KLTailscaleKeyPair? = null
    @Volatile private var discoKey: KLTailscaleKeyPair? = null
    @Volatile private var keyPersistenceFailed: Boolean = false
    @Volatile private var pendingOldNodeKeyHex: String? = null

    /**
     * Returns true only when all three keys are set. It returns false if generation throws, or if
     * a new machine or node key fails to save. Keys that loaded or saved earlier stay set.
     */
    private fun ensureKeys(): Boolean {
        if (machineKey == null) {
            val loaded = credentialStore?.load(KLTailscaleKeyType.Machine, controlServer)
            if (loaded != null) {
                machineKey = loaded
            } else {
                // A key already in the store wins over a fresh one, so a restart keeps the same
                // identity.
                val newKey = runCatching { KLTailscaleKey.generate(KLTailscaleKeyType.Machine) }.getOrNull()
                    ?: return false
                // Persist before adopting: an unsaved key would be lost on restart.
                val store = credentialStore
                if (store != null && !store.save(newKey, KLTailscaleKeyType.Machine, controlServer)) {
                    // Set only for machine and node keys. A failed disco save never sets it.
                    keyPersistenceFailed = true
                    val level = KLLogLevel.Warning
                    // The message lambda is built only when Warning passes the file log level and
                    // logging is not switched off.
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
                // Adopted only after a successful save, or when there is no store at all.
                machineKey = newKey
            }
        }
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
            // A stored old key that matches the current node key means the rotation already took
            // effect.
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
        if (discoKey == null) {
            val loaded = credentialStore?.load(KLTailscaleKeyType.Disco, controlServer)
            if (loaded != null) {
                discoKey = loaded
            } else {
                val newKey = runCatching { KLTailscaleKey.generate(KLTailscaleKeyType.Disco) }.getOrNull()
                    ?: return false
                // Unlike the machine and node keys, the disco key is adopted before the save, so a
                // failed save does not stop start-up.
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
        return machineKey != null && nodeKey != null && discoKey != null
    }

    private fun handleTSMPReject(peer: KLTailscalePeerLike, srcPort: Int, dstPort: Int) {
        // Only the first socket that matches is rejected. Iterating a snapshot keeps sockets that
        // register meanwhile out of this pass.
        for (socket in tcpSockets.snapshot()) {
            if (socket.matchesLocalPort(srcPort, dstPort)) {
                socket.rejectTSMP()
                return
            }
        }
    }

    private fun ipTuple(bytes: ByteArray, ipVersion: Int): IpTuple? {
        if (ipVersion == 4) {
            if (bytes.size < 20) return null
            // IHL counts 32-bit words. For example, a first byte of 0x45 gives 5 * 4 = 20 bytes.
            val ihl = (bytes[0].toInt() and 0x0F) * 4
            // Four bytes past the header are needed to read the source and destination ports, even
            // for non-TCP and non-UDP protocols.
            if (ihl < 20 || bytes.size < ihl + 4) return null
            val protocol = bytes[9].toInt() and 0xFF
            val src = bytes.copyOfRange(12, 16)
            val dst = bytes.copyOfRange(16, 20)
            val dstPort = if ((protocol == 6 || protocol == 17) && bytes.size >= ihl + 4) {
                ((bytes[ihl + 2].toInt() and 0xFF) shl 8) or (bytes[ihl + 3].toInt() and 0xFF)
            } else 0
            // Byte 13 of the TCP header holds the flags. A packet too short to reach it yields 0.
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
            // Bounds use packetEnd rather than bytes.size, so trailing bytes past the IPv6 payload
            // are never read as ports.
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
            // An empty part, as in "1..2.3", fails toIntOrNull and is rejected.
            if (octet == null || octet !in 0..255) return false
        }
        return true
    }

    private fun isLiteralIPv6(value: String): Boolean {
        // Without a colon, getByName could treat the value as a hostname and do a DNS lookup.
        if (!value.contains(':')) return false
        val address = kotlin.runCatching { InetAddress.getByName(value) }.getOrNull() ?: return false
        return address.address.size == 16
    }

    private fun peerInfoForTailnetAddress(address: String, snapshot: KLTailscaleNetmapSnapshot): KLTailscalePeerInfo? =
        when {
            isLiteralIPv4(address) -> snapshot.peerForIPv4(address, false, false)
            isLiteralIPv6(address) -> snapshot.peerForIPv6(address, false, false)
            else -> null
        }

    /** Peers whose lowercased name, without trailing dots, starts with [label] as its first DNS label. */
    private fun peersWithFirstLabel(label: String, snapshot: KLTailscaleNetmapSnapshot): List<KLTailscalePeerInfo> {
        // The label is compared as given against lowercased names, so a label with uppercase
        // letters never matches.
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
        target: String,
        snapshot: KLTailscaleNetmapSnapshot,
        strict: Boolean,
    ): KLTailscalePeerLike? {
        val info = exitPeerInfoForTarget(target, snapshot, strict)
        // Peers are keyed by the lowercased node key hex. Lookups must lowercase the key too.
        val peer = info?.let { peers[it.nodeKeyHex.lowercase()] }
        if (peer != null) return peer
        diagnoseUnusableExitNode(target, snapshot, strict)
        return null
    }

    private fun notifyTerminalStateObservers(
        observers: List<(KLTailscaleEngineState, String?) -> Unit>,
        state: KLTailscaleEngineState,
        detail: String?,
    ) {
        for (observer in observers) {
            // A throwing observer is skipped, so the remaining observers are still notified.
            runCatching { observer(state, detail) }
        }
    }

    private fun removeTerminalStateObserver(id: Long) {
        // terminalStateObservers is a plain LinkedHashMap and is only safe to change under lock.
        synchronized(lock) {
            terminalStateObservers.remove(id)
        }
    }

    companion object {
        private fun selectOtherEngine(engine: KLTailscaleEngine, ignoredDefault: String, candidate: KLTailscaleEngine): KLTailscaleEngine? =
            if (candidate === engine) null else candidate

        /** Send ICMPv6 Time Exceeded to the packet's src via its peer; silent-drop if unroutable. */
        private fun sendReassemblyTimeExceeded(engine: KLTailscaleEngine, firstFragmentBytes: ByteArray, peerKey: String?) {
            // Without a peer key there is no route back, so the reply is dropped.
            if (peerKey.isNullOrEmpty()) return
            val reply = KLIPv6PacketParser.buildReassemblyTimeExceededPacket(firstFragmentBytes) ?: return
            // An unknown or removed peer also drops the reply silently.
            val peer = engine.peers[peerKey.lowercase()] ?: return
            peer.writeIPPacket(reply)
        }

        private fun newMapThread(runnable: Runnable): Thread =
            ThreadFactories.newThread(runnable, "KL.Tailscale.Map", true)
    }
}
