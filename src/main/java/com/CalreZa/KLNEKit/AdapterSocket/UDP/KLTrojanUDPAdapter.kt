/*
 * Carries UDP datagrams over Trojan-style TCP connections, which may be plain, uTLS (optionally
 * with ECH) or REALITY. Each outgoing datagram is framed as an address header, a two-byte length,
 * CRLF and the payload. A primary channel opens at construction. Further channels open on demand
 * when every open channel already gives the destination to another flow, up to eight in total.
 * Each flow session in the flow store points at its channel through protocolState, and removing a
 * session frees that channel's destination claim and may close an idle secondary channel. Frames
 * wait on a channel until its handshake write completes, and replies are parsed by a per-channel
 * state machine that reads one field at a time.
 */
package com.CalreZa.KLNEKit.AdapterSocket.UDP

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLUDPRelayBackoff
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLTimerDelegate
import com.CalreZa.KLNEKit.Manager.KLTimerManager
import com.CalreZa.KLNEKit.Network.KLClientFingerprintRefusedException
import com.CalreZa.KLNEKit.Network.KLECHConfig
import com.CalreZa.KLNEKit.Network.KLREALITYTLSSocket
import com.CalreZa.KLNEKit.Network.KLuTLSSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocketDelegate
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowKey
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowRemovalReason
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowSession
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowStore
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPResourceBudget
import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import com.CalreZa.KLNEKit.Utils.KLUtils
import com.CalreZa.KLNEKit.Utils.toHex
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

class KLTrojanUDPAdapter(
    private val host: String,
    private val port: Int,
    private val passwordHash: String,
    private val peerName: String?,
    private val skipVerify: Boolean,
    private val alpn: List<String>,
    private val factoryDelegate: WeakReference<KLUDPAdapterFactoryDelegate>,
    private val socketFactory: () -> KLTCPBaseSocket = { KLTCPSocket() },
    private val tlsFingerprint: String = "",
    private val ech: Boolean = false,
    private val echConfig: String = "",
    private val echPublicName: String = "",
    private val reality: Boolean = false,
    private val realityServerName: String = "",
    private val realityShortId: String = "",
    private val realityPublicKey: String = "",
    private val realitySpiderX: String = "",
    private val realityFingerprint: String = ""
): KLBaseUDPAdapter(), KLTCPSocketDelegate, KLTimerDelegate {
    companion object {
        /**
         * Negative, so the positive-only tag reporting in reportUnsentTag and tcpSocketDidWrite
         * never passes it to the delegate; tcpSocketDidWrite uses it to spot handshake completion.
         */
        private const val HANDSHAKE_TAG = -1001
        /**
         * Consecutive primary closes that stop redialing; a refused client fingerprint jumps
         * straight to this count.
         */
        private const val MAX_FAIL_COUNT = 5
        private val CRLF = "\r\n".toByteArray()
        /**
         * Per-channel queue limits that apply only before the handshake completes: 64 frames and
         * 256 KiB in total.
         */
        private const val KLTrojanUDPChannelPendingCount = 64
        private const val KLTrojanUDPChannelPendingBytes = 256 * 1024
        /**
         * Includes the primary, because it sits in the same channels list.
         */
        private const val KLTrojanUDP_MAXIMUM_CHANNELS = 8
        private const val KLTrojanUDP_MAXIMUM_FLOWS = 256
        private const val KLTrojanUDP_FLOW_IDLE_TIMEOUT = 60L
    }

    enum class KLTrojanUDPAdapterStatus {
        Invalid,
        Connecting,
        Forwarding,
    }

    enum class KLTrojanUDPChannelWriteDisposition {
        WriteNow,
        Queued,
        Rejected,
    }

    enum class KLTrojanUDPAdapterReadStatus {
        New,
        IPv4Address,
        DomainLength,
        Domain,
        IPv6Address,
        Port,
        Length,
        Data,
    }

    data class PendingFrame(
        val frame: ByteArray,
        val tag: Int,
    )

    // One TCP connection. claimed maps a "host:port" destination to the single flow key allowed to
    // use it here. Replies carry only the remote address, so two local sources talking to the same
    // destination need different channels.
    class KLTrojanUDPChannel(
        val socket: KLTCPBaseSocket,
        var primary: Boolean,
        val tlsByLayer: Boolean = false
    ) {
        /**
         * Volatile because closeChannelIfSpent and channelForFlowKey read it without holding the
         * channel monitor.
         */
        @Volatile
        var retired = false
        var status = KLTrojanUDPAdapterStatus.Connecting
        private val claimed = mutableMapOf<String, KLUDPFlowKey>()
        private val pending = mutableListOf<PendingFrame>()
        private var pendingBytes = 0
        var readStatus = KLTrojanUDPAdapterReadStatus.New
        /**
         * Fields of the reply frame being parsed; set and read only by tcpSocketDidRead.
         */
        var tmpHost: String = ""
        var tmpPort: Int = -1
        var tmpLength: Int = -1

        /**
         * Succeeds when the destination is free or already held by the same key, so repeating a
         * claim is harmless; fails once the channel is retired.
         */
        @Synchronized
        fun claimDestination(destination: String, key: KLUDPFlowKey): Boolean {
            if (retired) return false
            val existing = claimed[destination]
            if (existing != null && existing != key) return false
            claimed[destination] = key
            return true
        }

        @Synchronized
        fun keyForDestination(destination: String): KLUDPFlowKey? = claimed[destination]

        /**
         * Frees the destination only if the given key still holds it, so a stale removal cannot
         * evict a newer claim.
         */
        @Synchronized
        fun releaseDestination(destination: String, key: KLUDPFlowKey) {
            if (claimed[destination] == key) claimed.remove(destination)
        }

        @Synchronized
        fun allKeys(): List<KLUDPFlowKey> = claimed.values.toList()

        @Synchronized
        fun isIdle(): Boolean = claimed.isEmpty()

        /**
         * Runs under the channel monitor, as does the handshake flush in tcpSocketDidWrite, so a
         * frame is either queued before the drain or answered WriteNow after it. The overflow test
         * is written as a subtraction to avoid int overflow: with 200000 bytes pending and a
         * 70000-byte frame, 262144 - 70000 = 192144 < 200000, so the frame is Rejected.
         */
        @Synchronized
        fun holdFrame(frame: ByteArray, tag: Int): KLTrojanUDPChannelWriteDisposition {
            if (retired) return KLTrojanUDPChannelWriteDisposition.Rejected
            if (status == KLTrojanUDPAdapterStatus.Forwarding) {
                return KLTrojanUDPChannelWriteDisposition.WriteNow
            }
            if (pending.size >= KLTrojanUDPChannelPendingCount ||
                frame.size > KLTrojanUDPChannelPendingBytes ||
                pendingBytes > KLTrojanUDPChannelPendingBytes - frame.size
            ) {
                return KLTrojanUDPChannelWriteDisposition.Rejected
            }
            pending.add(PendingFrame(frame, tag))
            pendingBytes += frame.size
            return KLTrojanUDPChannelWriteDisposition.Queued
        }

        /**
         * Returns a snapshot and resets the count; callers either write the frames or report their
         * tags as unsent.
         */
        @Synchronized
        fun takePending(): List<PendingFrame> {
            val frames = pending.toList()
            pending.clear()
            pendingBytes = 0
            return frames
        }
    }

    // Reset when the primary connects and when its handshake write completes.
    private var failCount = 0
    // Once set, internalWrite rejects writes and redialPrimary does nothing.
    @Volatile
    private var terminal = false

    // Null when ECH is off or no config is given. A config that fails to parse only logs a warning
    // and also yields null, which is handed to socketWrapping together with the ech flag.
    private val manualECHConfig: KLECHConfig? by lazy {
        if (!ech || echConfig.isEmpty()) return@lazy null
        val parsed = KLuTLSSocket.echConfigFromBase64(echConfig)
        if (parsed == null) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                KLLogManager.logFromCaller({ "uTLS: manual ech-config could not be parsed for $peerName; falling back to DNS discovery" }, level)
            }
        }
        parsed
    }

    private val flowStore = KLUDPFlowStore("trojan.udp", KLUDPResourceBudget.sharedBudget()).apply {
        idleTimeoutSec = KLTrojanUDP_FLOW_IDLE_TIMEOUT
        maximumSessions = KLTrojanUDP_MAXIMUM_FLOWS
    }

    // Routes socket callbacks to channels. For REALITY the key is the framed wrapper, because that
    // is the socket given this adapter as delegate. channels itself is guarded by channelsLock.
    private val channelsBySocket = ConcurrentHashMap<KLTCPBaseSocket, KLTrojanUDPChannel>()
    private val channels = mutableListOf<KLTrojanUDPChannel>()
    private val channelsLock = Any()

    init {
        // Fires on every session removal, whether idle, explicit or through removeAllFlows. It
        // must be installed before the primary opens so that no session escapes the claim cleanup.
        flowStore.onRemoval = { session, _ ->
            (session.protocolState as? KLTrojanUDPChannel)?.let { channel ->
                channel.releaseDestination(destinationKeyForFlowKey(session.key), session.key)
                closeChannelIfSpent(channel)
            }
        }
        KLTimerManager.register(this)
        openChannelAsPrimary(true)
    }

    internal val liveChannelCount: Int
        get() = synchronized(channelsLock) { channels.size }

    internal val liveFlowCount: Int
        get() = flowStore.count

    private fun destinationKeyForFlowKey(key: KLUDPFlowKey) = "${key.destinationHost}:${key.destinationPort}"

    private fun channelForSocket(socket: KLTCPBaseSocket): KLTrojanUDPChannel? = channelsBySocket[socket]

    // Reuses the channel of a live session when that channel is not retired, and refreshes the
    // session. Otherwise it drops the stale session, which fires onRemoval, then claims on the
    // first open channel that accepts. Failing that it opens a new secondary channel, unless the
    // cap is reached. If the flow budget then refuses a session, the claim is undone and the
    // channel may close.
    private fun channelForFlowKey(key: KLUDPFlowKey): KLTrojanUDPChannel? {
        val destination = destinationKeyForFlowKey(key)
        val now = KLTimerManager.time.toLong()
        flowStore.existingSessionForKey(key)?.let { existing ->
            (existing.protocolState as? KLTrojanUDPChannel)?.let { channel ->
                if (!channel.retired) {
                    flowStore.touchSession(existing, now)
                    return channel
                }
            }
            flowStore.removeSession(existing, KLUDPFlowRemovalReason.Explicit)
        }
        var createdChannel: KLTrojanUDPChannel? = null
        val channel = synchronized(channelsLock) {
            // claimDestination has a side effect, so the first channel that accepts keeps the
            // claim.
            val existing = channels.firstOrNull { candidate -> !candidate.retired && candidate.claimDestination(destination, key) }
            if (existing != null) return@synchronized existing
            if (channels.size >= KLTrojanUDP_MAXIMUM_CHANNELS) {
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                    KLLogManager.logFromCaller({ "[UDP]Trojan UDP channel limit reached, dropping datagram" }, level)
                }
                return null
            }
            val created = makeChannelLocked(false)
            created.claimDestination(destination, key)
            createdChannel = created
            created
        }
        // Started after channelsLock is released, so the lock is not held during connect.
        if (createdChannel != null) startChannel(channel)
        val session = flowStore.sessionForKey(key, 0, now)
        if (session == null) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                KLLogManager.logFromCaller({ "[UDP]Trojan UDP flow budget exhausted, dropping datagram" }, level)
            }
            channel.releaseDestination(destination, key)
            closeChannelIfSpent(channel)
            return null
        }
        // Links the session to its channel; onRemoval and retireFlowsOfChannel both depend on this
        // link.
        session.protocolState = channel
        return channel
    }

    // Used for malformed replies. A failing primary brings down the whole adapter and notifies the
    // factory, while a secondary is dropped alone.
    private fun failChannel(channel: KLTrojanUDPChannel) {
        if (channel.primary) {
            factoryDelegate.get()?.didDisconnect(this)
            disconnect()
            return
        }
        retireFlowsOfChannel(channel)
        synchronized(channelsLock) { channels.remove(channel) }
        tearDownChannel(channel)
    }

    private fun handshakeData(): ByteArray {
        return byteArrayOf() + passwordHash.toByteArray() + CRLF + byteArrayOf(0x03) + KLNetworkUtils.socks5PacketHeader("0.0.0.0", 0) + CRLF
    }

    // Checks once without the lock and again under channelsLock. It tears down only if it removed
    // the channel from the list itself, so concurrent callers cannot both tear it down. The
    // primary is never closed here.
    private fun closeChannelIfSpent(channel: KLTrojanUDPChannel) {
        if (channel.primary || channel.retired || !channel.isIdle()) return
        val removed = synchronized(channelsLock) {
            if (channel.retired || !channel.isIdle() || !channels.remove(channel)) return
            true
        }
        if (removed) tearDownChannel(channel)
    }

    // Caller must hold channelsLock. REALITY takes its server name from realityServerName, then
    // peerName, then host, and marks the channel tlsByLayer. Otherwise uTLS wraps the raw socket
    // only when a fingerprint is set. startChannel passes the inverse of tlsByLayer to connect.
    private fun makeChannelLocked(primary: Boolean): KLTrojanUDPChannel {
        val rawSocket = socketFactory()
        if (reality) {
            val name = realityServerName.ifBlank { if (!peerName.isNullOrEmpty()) peerName else host }
            val socket = KLREALITYTLSSocket(
                rawSocket,
                name,
                realityShortId,
                realityPublicKey,
                realityFingerprint,
                realitySpiderX
            )
            val frameSocket = KLTrojanUDPFramedSocket(socket)
            val channel = KLTrojanUDPChannel(frameSocket, primary, tlsByLayer = true)
            channel.status = KLTrojanUDPAdapterStatus.Connecting
            channels.add(channel)
            channelsBySocket[frameSocket] = channel
            return channel
        }

        val tlsSocket = if (tlsFingerprint.isNotEmpty()) {
            val manualEchPublicName = echPublicName.takeIf { it.isNotEmpty() }
            KLuTLSSocket.socketWrapping(rawSocket, peerName, skipVerify, tlsFingerprint, alpn, manualECHConfig, manualEchPublicName, ech)
        } else {
            null
        }
        val socket: KLTCPBaseSocket = tlsSocket ?: rawSocket
        val channel = KLTrojanUDPChannel(socket, primary, tlsByLayer = tlsSocket != null)
        channel.status = KLTrojanUDPAdapterStatus.Connecting
        channels.add(channel)
        channelsBySocket[socket] = channel
        return channel
    }

    private fun openChannelAsPrimary(primary: Boolean) {
        val channel = synchronized(channelsLock) { makeChannelLocked(primary) }
        startChannel(channel)
    }

    // terminal is checked inside the lock, and disconnect clears the list under the same lock, so
    // a redial due after disconnect creates no channel.
    private fun redialPrimary() {
        val channel = synchronized(channelsLock) {
            if (terminal) return
            makeChannelLocked(primary = true)
        }
        startChannel(channel)
    }

    // Only positive tags reach the delegate; the handshake tag and -1 are filtered out.
    private fun reportUnsentTag(tag: Int) {
        if (tag > 0) delegate.didNotSendUDPTag(tag)
    }

    // Removes only sessions still pointing at this channel. Each removal runs onRemoval, which
    // frees the claim and may close the channel.
    private fun retireFlowsOfChannel(channel: KLTrojanUDPChannel) {
        channel.allKeys().forEach { key ->
            flowStore.existingSessionForKey(key)?.takeIf { it.protocolState === channel }?.let {
                flowStore.removeSession(it, KLUDPFlowRemovalReason.Explicit)
            }
        }
    }

    private fun startChannel(channel: KLTrojanUDPChannel) {
        val socket = channel.socket
        socket.delegate = this
        socket.connect(host, port, !channel.tlsByLayer, peerName, skipVerify, alpn)
    }

    // Idempotent through retired, which is set under the channel monitor, so holdFrame rejects
    // every later frame. The channel is unmapped and its delegate cleared before close, so later
    // callbacks from this socket are ignored. Queued frames are reported as unsent.
    private fun tearDownChannel(channel: KLTrojanUDPChannel) {
        synchronized(channel) {
            if (channel.retired) return
            channel.retired = true
            channel.status = KLTrojanUDPAdapterStatus.Invalid
        }
        val socket = channel.socket
        channelsBySocket.remove(socket)
        socket.delegate = null
        socket.close()
        channel.takePending().forEach { frame -> if (frame.tag != -1) reportUnsentTag(frame.tag) }
    }

    // Looks up an existing session only and never creates one.
    internal fun flowAssociationFor(fromHost: String, fromPort: Int, toHost: String, toPort: Int): Long? {
        return flowStore.existingSessionForKey(
            KLUDPFlowKey(fromHost, fromPort, toHost, toPort, "trojan-udp")
        )?.associationID
    }

    // Sets terminal first so that writes and redials stop. The channel list is cleared under the
    // lock and torn down outside it. Flows are removed last: their onRemoval sees retired
    // channels, so closeChannelIfSpent returns early.
    override fun disconnect() {
        terminal = true
        KLTimerManager.unregister(this)
        val toTear: List<KLTrojanUDPChannel>
        synchronized(channelsLock) {
            toTear = channels.toList()
            channels.clear()
        }
        for (ch in toTear) tearDownChannel(ch)
        flowStore.removeAllFlows()
        super.disconnect()
    }

    override fun onSecondPassed(seconds: Float) {
        // The value passed in is used as the current time when expiring idle flows.
        flowStore.removeIdleFlowsAsOf(seconds.toLong())
    }

    // Frame sent: the address header for toHost:toPort, the payload length as two bytes from
    // byteFromUint16 (e.g. 1500 for a 1500-byte payload), CRLF, then the payload. A null channel
    // means the channel cap or the flow budget was hit, and the tag is reported unsent.
    override fun internalWrite(data: ByteArray, fromHost: String, fromPort: Int, toHost: String, toPort: Int, tag: Int) {
        if (terminal) {
            reportUnsentTag(tag)
            return
        }
        val channel = channelForFlowKey(
            KLUDPFlowKey(fromHost, fromPort, toHost, toPort, "trojan-udp")
        )
        if (channel == null) {
            reportUnsentTag(tag)
            return
        }
        val header = KLNetworkUtils.socks5PacketHeader(toHost, toPort)
        val length = KLUtils.byteFromUint16(data.size)
        val sendData = byteArrayOf() + header + length + CRLF + data
        val level = KLLogLevel.Developing
        if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
            KLLogManager.logFromCaller({ "[UDP][SED] " + sendData.toHex() }, level)
        }
        // WriteNow means the handshake is done, so the frame goes straight to the socket; Queued
        // frames go out in the handshake flush.
        when (channel.holdFrame(sendData, tag)) {
            KLTrojanUDPChannelWriteDisposition.WriteNow -> channel.socket.write(sendData, tag)
            KLTrojanUDPChannelWriteDisposition.Queued -> Unit
            KLTrojanUDPChannelWriteDisposition.Rejected -> reportUnsentTag(tag)
        }
    }

    // A secondary close only drops that channel. A primary close retires the channel in place
    // instead of calling tearDownChannel, which would close the socket again. It then reports
    // queued tags and counts the failure. Below five failures it redials with backoff; the fifth
    // consecutive failure makes the adapter terminal and disconnects it.
    override fun tcpSocketDidClose(socket: KLTCPBaseSocket, e: Exception?) {
        val channel = channelForSocket(socket) ?: return

        retireFlowsOfChannel(channel)
        if (!channel.primary) {
            synchronized(channelsLock) { channels.remove(channel) }
            tearDownChannel(channel)
            return
        }

        isReady = false
        synchronized(channel) {
            channel.retired = true
            channel.status = KLTrojanUDPAdapterStatus.Invalid
        }
        channel.takePending().forEach { frame ->
            if (frame.tag != -1) reportUnsentTag(frame.tag)
        }
        channelsBySocket.remove(socket)
        socket.delegate = null
        synchronized(channelsLock) { channels.remove(channel) }

        failCount++
        if (e is KLClientFingerprintRefusedException) {
            failCount = MAX_FAIL_COUNT
        }
        val level = KLLogLevel.Warning
        if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
            KLLogManager.logFromCaller({ "[UDP]Trojan TCP relay closed: ${e?.message}" }, level)
        }

        if (failCount < MAX_FAIL_COUNT) {
            KLUDPRelayBackoff.scheduleRedial(failCount) { redialPrimary() }
        } else {
            terminal = true
            isReady = true
            factoryDelegate.get()?.didDisconnect(this)
            disconnect()
        }
    }

    override fun tcpSocketDidConnect(socket: KLTCPBaseSocket) {
        val channel = channelForSocket(socket) ?: return
        if (channel.primary) failCount = 0
        // Queued frames stay held until this handshake write is confirmed in tcpSocketDidWrite.
        socket.write(handshakeData(), HANDSHAKE_TAG)
    }

    // Each state requests exactly the byte count of the next field with socket.read, and the next
    // callback delivers those bytes. The order is address type, address (4, 16, or a length byte
    // then the name), a 2-byte port, 2 length bytes plus CRLF, then the payload. A zero domain
    // length or zero payload length fails the channel.
    override fun tcpSocketDidRead(socket: KLTCPBaseSocket, data: ByteArray) {
        val channel = channelForSocket(socket) ?: return

        val level = KLLogLevel.Developing
        if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
            KLLogManager.logFromCaller({ "[UDP][REV] " + data.toHex() }, level)
        }

        when (channel.readStatus) {
            KLTrojanUDPAdapterReadStatus.New -> {
                if (data.size != 1) return
                val addressType = KLUtils.byteToUint8(data)
                when (addressType) {
                    0x01 -> { // IPv4
                        channel.readStatus = KLTrojanUDPAdapterReadStatus.IPv4Address
                        socket.read(4)
                    }
                    0x03 -> { // Domain
                        channel.readStatus = KLTrojanUDPAdapterReadStatus.DomainLength
                        socket.read(1)
                    }
                    0x04 -> { // IPv6
                        channel.readStatus = KLTrojanUDPAdapterReadStatus.IPv6Address
                        socket.read(16)
                    }
                    else -> failChannel(channel)
                }
            }
            KLTrojanUDPAdapterReadStatus.DomainLength -> {
                val length = KLUtils.byteToUint8(data)
                if (length == 0) {
                    failChannel(channel)
                    return
                }
                channel.readStatus = KLTrojanUDPAdapterReadStatus.Domain
                socket.read(length.toLong())
            }
            KLTrojanUDPAdapterReadStatus.Domain -> {
                channel.tmpHost = data.toString(Charsets.UTF_8)
                channel.readStatus = KLTrojanUDPAdapterReadStatus.Port
                socket.read(2)
            }
            KLTrojanUDPAdapterReadStatus.IPv4Address -> {
                channel.tmpHost = KLNetworkUtils.formatIPv4(data)
                channel.readStatus = KLTrojanUDPAdapterReadStatus.Port
                socket.read(2)
            }
            KLTrojanUDPAdapterReadStatus.IPv6Address -> {
                channel.tmpHost = KLNetworkUtils.formatIPv6(data)
                channel.readStatus = KLTrojanUDPAdapterReadStatus.Port
                socket.read(2)
            }
            KLTrojanUDPAdapterReadStatus.Port -> {
                channel.tmpPort = KLUtils.byteToUint16(data)
                channel.readStatus = KLTrojanUDPAdapterReadStatus.Length
                // Reads the length together with the CRLF that follows it; the Length state uses
                // only the first two bytes.
                socket.read(4) // 2 len + 2 CRLF
            }
            KLTrojanUDPAdapterReadStatus.Length -> {
                val length = KLUtils.byteToUint16(data.copyOfRange(0, 2))
                if (length == 0) {
                    failChannel(channel)
                    return
                }
                channel.tmpLength = length
                channel.readStatus = KLTrojanUDPAdapterReadStatus.Data
                socket.read(length.toLong())
            }
            KLTrojanUDPAdapterReadStatus.Data -> {
                // Builds the reply source with canonicalHost so it matches the destination string
                // claimed for this channel. The payload goes to the claiming flow's local source,
                // and that session is refreshed so it does not expire while replies arrive.
                val from = "${KLUDPFlowKey.canonicalHost(channel.tmpHost)}:${channel.tmpPort}"
                val key = channel.keyForDestination(from)
                if (key != null) {
                    flowStore.existingSessionForKey(key)?.let {
                        flowStore.touchSession(it, KLTimerManager.time.toLong())
                    }
                    delegate.didReceive(data, channel.tmpHost, channel.tmpPort, key.sourceHost, key.sourcePort, this)
                } else {
                    val verboseLevel = KLLogLevel.Verbose
                    if (verboseLevel.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                        KLLogManager.logFromCaller({ "[UDP]Trojan UDP reply for an unknown destination, dropped" }, verboseLevel)
                    }
                }
                // Returns to New and asks for the next frame's type byte.
                channel.readStatus = KLTrojanUDPAdapterReadStatus.New
                socket.read(1)
            }
        }
    }

    override fun tcpSocketDidWrite(socket: KLTCPBaseSocket, bytesWritten: Int, tag: Int?) {
        val channel = channelForSocket(socket) ?: return

        // Completion of the handshake write switches the channel to Forwarding and starts reading
        // replies. It flushes queued frames in order under the channel monitor, so holdFrame
        // cannot slip a frame in between. Only the primary reports connected(); later positive
        // tags are reported as sent.
        if (channel.status == KLTrojanUDPAdapterStatus.Connecting && tag == HANDSHAKE_TAG) {
            synchronized(channel) {
                channel.status = KLTrojanUDPAdapterStatus.Forwarding
                channel.readStatus = KLTrojanUDPAdapterReadStatus.New
                if (channel.primary) failCount = 0
                socket.read(1)
                channel.takePending().forEach { queued ->
                    socket.write(queued.frame, queued.tag)
                }
            }
            if (channel.primary) connected()
            return
        } else if (channel.status == KLTrojanUDPAdapterStatus.Forwarding) {
            val unwrappedTag = tag
            if (unwrappedTag != null && unwrappedTag > 0) {
                delegate.didSendUDPTag(unwrappedTag)
            }
        }
    }
}
