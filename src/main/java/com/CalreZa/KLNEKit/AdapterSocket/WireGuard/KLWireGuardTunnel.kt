/*
 * Runs one WireGuard peer over UDP. start decodes the keys, builds a NoiseTunnel, connects a
 * policy-routed UDP socket, starts a 250 ms timer thread and sends a first handshake. Outbound
 * packets go writePacket → encapsulate → handleResult → socket, and inbound datagrams go
 * udpSocketDidReceiveData → decapsulate → handleResult → delegate. The socket, tunnel, scheduler,
 * pending queue and handshake flag are shared under lock, while the crypto calls run outside it.
 * Egress changes and endpoint updates rebind the socket on the timer thread, then force a new
 * handshake.
 */
package com.CalreZa.KLNEKit.AdapterSocket.WireGuard

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleMemoryLimits
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.amnezia.AmneziaConfig
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.crypto.SecureBuffer
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.crypto.X25519
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.noise.DataExtensions
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.noise.NoiseTunnel
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.noise.TunnelResult
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLOfflineGuard
import com.CalreZa.KLNEKit.Manager.KLOfflineRefusedException
import com.CalreZa.KLNEKit.RawSocket.UDP.KLPolicyUDPSocket
import com.CalreZa.KLNEKit.RawSocket.UDP.KLPolicyUDPSocketRouteChange
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPSocket
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPSocketDelegate
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationCenter
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate

import datagram.ReceivedDatagram

import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * UDP lifecycle wrapper around [NoiseTunnel].
 * Outbound packets are queued until the first datagram from the peer has been processed.
 */
class KLWireGuardTunnel(
    @Volatile private var host: String,
    private val port: Int,
    private val privateKey: String,
    private val peerPublicKey: String,
    private val presharedKey: String?,
    private val keepalive: Int = DEFAULT_KEEPALIVE_SECONDS,
    private val amnezia: AmneziaConfig? = null,
    private val index: Int = 0,
    private val underlyingProxyFactory: KLAdapterFactory? = null,
    reserved: ByteArray? = null,
) : KLUDPSocketDelegate, KLWireGuardPacketTunnel, KLNotificationDelegate {

    /**
     * Exposes the upstream adapter factory the UDP socket is routed through, or null when the
     * socket goes out directly.
     */
    internal val transportUpstream: KLAdapterFactory?
        get() = underlyingProxyFactory

    /**
     * Reserved bytes are kept only without an Amnezia config, at exactly three bytes, and when at
     * least one byte is nonzero. Otherwise the value is null, and both stamping and clearing turn
     * into no-ops. The copy keeps later changes to the caller's array out.
     */
    private val reservedBytes = reserved?.copyOf()
        ?.takeIf { amnezia == null && it.size == RESERVED_LENGTH }
        ?.takeIf { bytes -> bytes.any { it != 0.toByte() } }

    /**
     * Zeroes bytes 1..3 of an inbound datagram before decapsulation. For example, [4, 9, 8, 7, …]
     * becomes [4, 0, 0, 0, …]. The same array is returned when reserved bytes are off, when the
     * datagram is three bytes or shorter, or when the bytes are already zero. Otherwise a copy is
     * edited, so the socket's array is never changed.
     */
    private fun clearReserved(data: ByteArray): ByteArray {
        if (reservedBytes == null || data.size <= RESERVED_LENGTH) return data
        // Byte 0 is the WireGuard message type, and the three reserved bytes follow it.
        val header = 1
        if (data[header] == 0.toByte() &&
            data[header + 1] == 0.toByte() &&
            data[header + 2] == 0.toByte()
        ) {
            return data
        }
        val copy = data.copyOf()
        copy.fill(0, fromIndex = header, toIndex = header + RESERVED_LENGTH)
        return copy
    }

    /**
     * Receives decrypted packets and errors. handleResult reads it under lock, but notifyError
     * reads it without the lock.
     */
    var delegate: KLWireGuardTunnelDelegate? = null
    @Volatile
    private var running: Boolean = false

    override fun isRunning(): Boolean = running

    private var udpSocket: KLUDPSocket? = null
    private var tunnel: NoiseTunnel? = null
    private var scheduler: ScheduledExecutorService? = null
    private val lock = Any()
    /**
     * Shared byte budget. Every reservePeerQueuedPacketBytes taken in this class must be matched
     * by exactly one release on each path.
     */
    private val memoryLimits = KLTailscaleMemoryLimits.current
    /**
     * FIFO of packets written before the handshake. pendingPacketBytes is the sum of their costs,
     * and each entry still holds its reservation in memoryLimits.
     */
    private val pendingPackets = ArrayDeque<PendingPacket>()
    private var pendingPacketBytes = 0L

    /** Set once a datagram from the peer has been processed; packets written before that are queued. */
    private var handshakeComplete = false

    /**
     * Does nothing while already running. Every failure path reports through notifyError and
     * returns with running still false, so start can be called again.
     */
    override fun start() {
        synchronized(lock) {
            if (running) return
            if (KLOfflineGuard.shouldRefuseOutboundToHost(
                    host = host,
                    port = port,
                    kind = "WireGuard",
                )
            ) {
                notifyError(
                    KLOfflineRefusedException(
                        protocol = "WireGuard",
                        host = host,
                        port = port,
                    ),
                )
                return
            }
            val priv = decodeKey(privateKey) ?: run {
                notifyError(IllegalArgumentException("WireGuard private-key is invalid"))
                return
            }
            val pub = decodeKey(peerPublicKey) ?: run {
                notifyError(IllegalArgumentException("WireGuard peer-public-key is invalid"))
                return
            }
            // A blank preshared key counts as absent. A non-blank key that fails to decode is an
            // error.
            val psk = presharedKey?.takeUnless { it.isBlank() }?.let { decodeKey(it) }
            if (presharedKey?.takeUnless { it.isBlank() } != null && psk == null) {
                notifyError(IllegalArgumentException("WireGuard preshared-key is invalid"))
                return
            }
            // Resets the handshake state and releases reservations still held by packets queued in
            // an earlier run.
            handshakeComplete = false
            releasePendingPackets()
            val privateKeyBuffer = SecureBuffer.copy(priv)
            val publicKey = X25519.publicKey(priv)
            val pskBuffer = psk?.let { SecureBuffer.copy(it) }

            tunnel = NoiseTunnel(
                privateKeyBuffer,
                publicKey,
                pub,
                pskBuffer,
                keepalive.coerceIn(0, 65535),
                (index and 0x00FFFFFF).toUInt(),
                null,
                amnezia,
            )

            val socket = KLPolicyUDPSocket.socketThroughPolicy(
                underlyingProxyFactory,
                KLPolicyUDPSocketRouteChange.Rebind,
            )
            socket.delegate = this
            socket.connectTo(host, port)
            // On a failed connect, the socket is disposed and the tunnel dropped, so the next
            // start builds both fresh.
            if (!socket.isConnected) {
                socket.dispose()
                tunnel = null
                notifyError(IllegalStateException("Failed to connect WireGuard UDP socket"))
                return
            }

            udpSocket = socket
            running = true

            // A single daemon thread runs the timer ticks and, later, every socket rebind, so
            // these never overlap one another.
            val tick = Executors.newSingleThreadScheduledExecutor { target -> newTickThread(target) }
            tick.scheduleAtFixedRate(
                { tickSafely() },
                TICK_INTERVAL_MILLIS,
                TICK_INTERVAL_MILLIS,
                TimeUnit.MILLISECONDS,
            )
            scheduler = tick
            // Egress-change rebinds are only set up for direct sockets, because the rebind path
            // opens a plain KLUDPSocket.
            if (underlyingProxyFactory == null) {
                KLNotificationCenter.register("KLPhysicalEgressChangedNotification", this)
            }

            // Called while holding lock. JVM monitors are reentrant, so the synchronized inside
            // forceHandshake does not block.
            forceHandshake()
        }
    }

    /**
     * Clears running and scheduler under lock, then shuts the executor down outside the lock, so a
     * tick waiting on lock can finish. It waits up to 500 ms before shutdownNow, then disposes the
     * socket and drops the tunnel and queue. Each step tolerates null, so stop can run when the
     * tunnel was never started.
     */
    fun stop() {
        KLNotificationCenter.unregister("KLPhysicalEgressChangedNotification", this)
        val tick = synchronized(lock) {
            running = false
            val tick = scheduler
            scheduler = null
            tick
        }
        tick?.shutdown()
        try {
            tick?.awaitTermination(500, TimeUnit.MILLISECONDS)
        } catch (_: Throwable) {}
        tick?.shutdownNow()
        synchronized(lock) {
            val socket = udpSocket
            udpSocket = null
            socket?.dispose()
            tunnel = null
            handshakeComplete = false
            releasePendingPackets()
        }
    }

    /**
     * Rejects packets larger than readBuffer (65600 bytes), then reserves the accounted cost
     * before taking the lock, and every early return releases it. Before the handshake the packet
     * is queued and true is returned, even if queuePending then drops it, because queuePending
     * releases the cost itself. Encryption runs outside the lock.
     */
    override fun writePacket(packet: ByteArray): Boolean {
        if (packet.size > readBuffer.size) return false
        val cost = memoryLimits.accountedQueuedBytesForLength(packet.size)
        if (!memoryLimits.reservePeerQueuedPacketBytes(cost)) return false
        val tunnelRef = synchronized(lock) {
            if (!running) {
                memoryLimits.releasePeerQueuedPacketBytes(cost)
                return false
            }
            val t = tunnel ?: run {
                memoryLimits.releasePeerQueuedPacketBytes(cost)
                return false
            }
            if (!handshakeComplete) {
                queuePending(packet, cost)
                return true
            }
            t
        }
        return try {
            writePacketToNative(tunnelRef, packet)
            memoryLimits.releasePeerQueuedPacketBytes(cost)
            true
        } catch (e: Exception) {
            memoryLimits.releasePeerQueuedPacketBytes(cost)
            notifyError(e)
            false
        }
    }

    private fun writePacketToNative(tunnel: NoiseTunnel, packet: ByteArray) {
        // Allocates a new output array for each packet, so writePacket calls on different threads
        // do not share the output buffer.
        val result = tunnel.encapsulate(packet, ByteArray(writeBuffer.size))
        handleResult(result)
    }

    /**
     * Drops a packet whose cost alone exceeds the byte limit. Otherwise it evicts the oldest
     * entries until the count is under the limit and the total plus cost fits. For example, with a
     * limit of 1000, 900 queued and a cost of 200, 900 > 800, so the oldest entries go first.
     */
    private fun queuePending(packet: ByteArray, cost: Long) {
        if (cost > memoryLimits.peerPendingPacketBytes) {
            memoryLimits.releasePeerQueuedPacketBytes(cost)
            return
        }
        while (pendingPackets.size >= memoryLimits.peerPendingPacketCount ||
            pendingPacketBytes > memoryLimits.peerPendingPacketBytes - cost
        ) {
            val dropped = pendingPackets.removeFirstOrNull() ?: break
            pendingPacketBytes -= dropped.cost
            memoryLimits.releasePeerQueuedPacketBytes(dropped.cost)
        }
        // Reached only when the count limit still blocks on an empty queue, for example with a
        // count limit of 0, and then the new packet is dropped.
        if (pendingPackets.size >= memoryLimits.peerPendingPacketCount) {
            memoryLimits.releasePeerQueuedPacketBytes(cost)
            return
        }
        // Copied because the caller may reuse its array after writePacket returns.
        pendingPackets.addLast(PendingPacket(packet.copyOf(), cost))
        pendingPacketBytes += cost
    }

    private fun forceHandshake() {
        // The lock is held only to read the tunnel, and the call returns silently when it is null.
        // The handshake is built into the shared writeBuffer.
        val result = synchronized(lock) { tunnel ?: return }.forceHandshake(writeBuffer)
        handleResult(result)
    }

    /** Marks the handshake complete and sends the packets queued before it. */
    private fun flushPendingPacketsAfterHandshake() {
        // Sets handshakeComplete under lock, so later writes go straight to encapsulation. The
        // queued packets are then sent outside the lock, oldest first, and each reservation is
        // released after its send. It returns at once when the handshake is already complete and
        // nothing is queued.
        val (t, packets) = synchronized(lock) {
            if (handshakeComplete && pendingPackets.isEmpty()) return
            val t = tunnel ?: return
            handshakeComplete = true
            val packets = pendingPackets.toList()
            pendingPackets.clear()
            pendingPacketBytes = 0L
            t to packets
        }
        for (packet in packets) {
            writePacketToNative(t, packet.packet)
            memoryLimits.releasePeerQueuedPacketBytes(packet.cost)
        }
    }

    /**
     * Calls decapsulate with an empty datagram to pull out packets the NoiseTunnel holds
     * internally. It stops on Done or after 16 rounds.
     */
    private fun drainQueuedPackets(tunnel: NoiseTunnel) {
        var loop = 0
        while (loop++ < MAX_DRAIN_ITERATIONS) {
            val drained = tunnel.decapsulate(null, EMPTY_PACKET, writeBuffer)
            if (drained is TunnelResult.Done) return
            handleResult(drained)
        }
    }

    private fun tickSafely() {
        try {
            tick()
        } catch (e: Exception) {
            notifyError(e)
        }
    }

    /**
     * Every 250 ms, updateTimers may yield keepalives or handshake retries, which go through
     * handleResult like any other output.
     */
    private fun tick() {
        val t = synchronized(lock) {
            if (!running) return
            tunnel ?: return
        }
        val result = t.updateTimers(writeBuffer)
        handleResult(result)
    }

    /**
     * Callers hold lock, since start and stop call this inside their synchronized blocks.
     */
    private fun releasePendingPackets() {
        if (pendingPackets.isEmpty()) return
        pendingPackets.forEach { memoryLimits.releasePeerQueuedPacketBytes(it.cost) }
        pendingPackets.clear()
        pendingPacketBytes = 0L
    }

    private fun handleResult(result: TunnelResult) {
        when (result) {
            is TunnelResult.WriteToNetwork -> {
                val socket = synchronized(lock) { udpSocket } ?: return
                val t = synchronized(lock) { tunnel }
                if (t != null) {
                    while (true) {
                        val obfuscation = t.takePendingObfuscationDatagram() ?: break
                        socket.write(obfuscation, null)
                    }
                }
                if (result.data.isEmpty()) return
                socket.write(stampReserved(result.data), null)
            }
            is TunnelResult.WriteToTunnelV4 -> {
                val del = synchronized(lock) { delegate } ?: return
                if (result.data.isNotEmpty()) {
                    del.wireGuardTunnelDidReceivePacket(this, result.data)
                }
            }
            is TunnelResult.WriteToTunnelV6 -> {
                val del = synchronized(lock) { delegate } ?: return
                if (result.data.isNotEmpty()) {
                    del.wireGuardTunnelDidReceivePacket(this, result.data)
                }
            }
            is TunnelResult.Err ->
                notifyError(IllegalStateException("WireGuard tunnel error: ${result.message.ifEmpty { "code ${result.code}" }}"))
            is TunnelResult.Done -> Unit
        }
    }

    /**
     * Offline refusals are logged at Developer level, and other errors at Warning level with the
     * class name. Logging happens only when the level passes fileLogLevel and log sections are not
     * None, and the delegate is told either way.
     */
    private fun notifyError(error: Exception) {
        if (KLOfflineRefusedException.isOfflineRefusal(error)) {
            val level = KLLogLevel.Developer
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ "WireGuard tunnel error: ${error.message ?: ""}" }, level)
            }
        } else {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "WireGuard tunnel error: ${error.javaClass.simpleName}: ${error.message ?: ""}" },
                    level,
                )
            }
        }
        delegate?.wireGuardTunnelDidEncounterError(this, error)
    }

    /**
     * Acts only for the current socket while running, so disposing a replaced socket during a
     * rebind, or any socket during stop, is ignored. stop runs before the delegate is notified.
     */
    override fun udpSocketDidClose(socket: KLUDPSocket, error: Error?) {
        val isCurrentSocket = synchronized(lock) { running && socket === udpSocket }
        if (isCurrentSocket) {
            val err = error?.let { Exception(it) } ?: Exception("UDP socket disconnected")
            stop()
            delegate?.wireGuardTunnelDidEncounterError(this, err)
        }
    }

    /**
     * Drops datagrams from a socket that has already been replaced, null data, and datagrams
     * larger than readBuffer.
     */
    override fun udpSocketDidReceiveData(socket: KLUDPSocket, data: ByteArray?, datagram: ReceivedDatagram) {
        if (synchronized(lock) { socket !== udpSocket }) return
        if (data == null || data.size > readBuffer.size) return
        val t = synchronized(lock) {
            if (!running) return
            tunnel ?: return
        }
        val result = t.decapsulate(null, clearReserved(data), readBuffer)
        handleResult(result)
        // The first inbound datagram that decapsulates without Err counts as the finished
        // handshake and releases the pending queue. Packets the tunnel buffered are drained after
        // that.
        if (result !is TunnelResult.Err) {
            flushPendingPacketsAfterHandshake()
            drainQueuedPackets(t)
        }
    }

    override fun receiveNotification(key: String, info: Map<String, Any?>) {
        when (key) {
            "KLPhysicalEgressChangedNotification" -> {
                // The rebind is handed to the tick thread so it never runs alongside a timer tick.
                // RejectedExecutionException after shutdown is swallowed.
                val tick = synchronized(lock) {
                    if (!running) return
                    scheduler
                } ?: return
                try {
                    tick.execute { rebindSocketAfterNetworkChange() }
                } catch (_: Throwable) {
                }
            }
        }
    }

    /**
     * The new host is stored even when the tunnel is stopped or proxied, so the next start uses
     * it. A rebind is only queued for a running direct socket, and an empty or unchanged host is
     * ignored.
     */
    fun updatePeerEndpoint(newHost: String) {
        if (newHost.isEmpty()) return
        val tick = synchronized(lock) {
            if (host == newHost) return
            host = newHost
            if (!running || underlyingProxyFactory != null) return
            scheduler
        } ?: return
        val level = KLLogLevel.Warning
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller(
                { "WireGuard peer moved to $newHost:$port; rebinding the tunnel's socket" },
                level,
            )
        }
        try {
            tick.execute { rebindSocketAfterNetworkChange() }
        } catch (_: Throwable) {
        }
    }

    /**
     * Opens a plain KLUDPSocket to the current host. On a failed connect it retries every second
     * until connected or stopped. The swap happens under lock, the old socket is disposed outside
     * it, and then a fresh handshake goes out on the new socket.
     */
    private fun rebindSocketAfterNetworkChange() {
        if (!synchronized(lock) { running }) return

        // Read once so that the connect and the log messages use the same host even if
        // updatePeerEndpoint changes it meanwhile.
        val destinationHost = host
        val replacement = KLUDPSocket()
        replacement.connectTo(destinationHost, port)
        if (!replacement.isConnected) {
            replacement.dispose()
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "WireGuard UDP rebind failed for $destinationHost:$port; retrying in 1s" },
                    level,
                )
            }
            scheduleRebindRetry()
            return
        }
        replacement.delegate = this

        // Returns null when stop has run meanwhile, and also when running is true but there was no
        // socket to replace.
        val previous = synchronized(lock) {
            if (!running) return@synchronized null
            val old = udpSocket
            udpSocket = replacement
            old
        }
        if (previous == null) {
            // stop() ran meanwhile; dispose the fresh socket instead of keeping it.
            replacement.dispose()
            return
        }
        previous.dispose()
        val level = KLLogLevel.Warning
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller(
                { "WireGuard rebound its UDP socket for $destinationHost:$port" },
                level,
            )
        }
        forceHandshake()
    }

    /**
     * runCatching swallows the rejection thrown once the executor is shut down, so a retry racing
     * stop just ends.
     */
    private fun scheduleRebindRetry() {
        val tick = synchronized(lock) {
            if (!running) return
            scheduler
        } ?: return
        runCatching {
            tick.schedule(
                Runnable { rebindSocketAfterNetworkChange() },
                REBIND_RETRY_MILLIS,
                TimeUnit.MILLISECONDS,
            )
        }
    }

    /**
     * The thread name records host and port at start time. It is a daemon thread, so it does not
     * keep the JVM alive.
     */
    private fun newTickThread(target: Runnable): Thread = Thread(
        target,
        "KL.WireGuard.Tick.$host:$port",
    ).apply {
        isDaemon = true
    }

    class PendingPacket(
        val packet: ByteArray,
        val cost: Long,
    )
    /**
     * readBuffer bounds both inbound datagrams and outbound packet sizes. writeBuffer is shared by
     * forceHandshake, tick and drainQueuedPackets.
     */
    private val readBuffer = ByteArray(65600)
    private val writeBuffer = ByteArray(65600)

    /**
     * The outbound counterpart of clearReserved: it writes the reserved bytes over bytes 1..3 of a
     * copy. With reserved bytes [1, 2, 3], [1, 0, 0, 0, …] becomes [1, 1, 2, 3, …].
     */
    private fun stampReserved(packet: ByteArray): ByteArray {
        val reserved = reservedBytes ?: return packet
        if (packet.size <= RESERVED_LENGTH) return packet
        val out = packet.copyOf()
        System.arraycopy(reserved, 0, out, 1, RESERVED_LENGTH)
        return out
    }

    /**
     * Trims the value and decodes it as standard Base64. Malformed input, a length other than 32
     * bytes, or an all-zero key all give null.
     */
    private fun decodeKey(value: String): ByteArray? = runCatching {
        val decoded = Base64.getDecoder().decode(value.trim())
        decoded.takeIf { it.size == 32 && !DataExtensions.isAllZero(it) }
    }.getOrNull()

    companion object {
        const val DEFAULT_KEEPALIVE_SECONDS = 25

        // Builds a tunnel with no Amnezia config, no upstream factory and no reserved bytes.
        fun create(
            host: String,
            port: Int,
            privateKey: String,
            peerPublicKey: String,
            presharedKey: String? = null,
            keepalive: Int = DEFAULT_KEEPALIVE_SECONDS,
            index: Int = 0,
        ): KLWireGuardTunnel = KLWireGuardTunnel(
            host,
            port,
            privateKey,
            peerPublicKey,
            presharedKey,
            keepalive,
            null,
            index,
            null,
            null,
        )

        /** Parses a `reserved` option: three bytes 0–255, as Base64 or separated by ',' or '/'. */
        fun reservedBytesFromOption(raw: String?): ByteArray? {
            // Null, empty or whitespace-only input gives null. A single pair of surrounding square
            // brackets is removed.
            val trimmed = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            val inner = if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                trimmed.substring(1, trimmed.length - 1)
            } else {
                trimmed
            }
            // Four Base64 characters encode exactly three bytes, so only that length is tried as
            // Base64. A decode failure or any other size falls through to delimiter parsing.
            if (inner.length == 4) {
                runCatching {
                    val decoded = Base64.getDecoder().decode(inner)
                    if (decoded.size == RESERVED_LENGTH) return decoded
                }
            }
            // A comma takes precedence over a slash. Input with neither, and not accepted as
            // Base64, is rejected.
            val parts = when {
                ',' in inner -> inner.split(',')
                '/' in inner -> inner.split('/')
                else -> return null
            }
            if (parts.size != RESERVED_LENGTH) return null
            return ByteArray(RESERVED_LENGTH) { i ->
                val part = parts[i].trim { it == ' ' || it == '\t' }
                // Each part, after trimming spaces and tabs, must be one to three digits with a
                // value of at most 255. For example, "[1, 2, 255]" becomes the bytes 1, 2 and 255,
                // where 255 is stored as the signed byte -1.
                if (part.isEmpty() || part.length > 3 || part.any { it !in '0'..'9' }) return null
                val value = part.toInt()
                if (value > 0xFF) return null
                value.toByte()
            }
        }

        private const val RESERVED_LENGTH = 3
        // The timer interval for updateTimers calls.
        private const val TICK_INTERVAL_MILLIS = 250L
        private const val REBIND_RETRY_MILLIS = 1_000L
        // Caps the number of empty decapsulate calls made per inbound datagram.
        private const val MAX_DRAIN_ITERATIONS = 16
        private val EMPTY_PACKET = ByteArray(0)
    }
}
