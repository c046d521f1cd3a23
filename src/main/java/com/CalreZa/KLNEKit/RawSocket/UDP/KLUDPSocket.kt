/*
 * Wraps one UDP association to a single remote host behind a coroutine scope, over either a
 * non-blocking NIO DatagramChannel or a blocking DatagramSocket. connectTo resolves the remote,
 * opens a transport and launches one reader and one writer coroutine per association. write and
 * writeTo only enqueue requests, which the writer loop sends later. Received datagrams, completed
 * sends and closes are reported to the delegate. Each loop compares its own association against
 * the current field by identity, so loops left over from a replaced or closed association stop
 * without touching the new one.
 */
package com.CalreZa.KLNEKit.RawSocket.UDP

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLNetworkProtectManager
import com.CalreZa.KLNEKit.Manager.KLOfflineGuard
import com.CalreZa.KLNEKit.Manager.KLOfflineRefusedException
import com.CalreZa.KLNEKit.Manager.KLProtectRefusedException
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSelector
import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import com.CalreZa.KLNEKit.Utils.KLServerInfoRedactor
import com.CalreZa.KLNEKit.Utils.KLUtils
import datagram.ReceivedDatagram
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.PortUnreachableException
import java.net.SocketAddress
import java.net.SocketTimeoutException
import java.net.StandardProtocolFamily
import java.net.StandardSocketOptions
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

/**
 * Public calls may come from any thread; stateLock serialises connect, close and dispose, while
 * the worker coroutines run on Dispatchers.Default or Dispatchers.IO under a single parent job
 * that dispose cancels.
 */
open class KLUDPSocket : CoroutineScope {
    /**
     * State for one open transport: the remote it talks to, its two worker jobs and a bounded
     * queue of pending sends that only the writer job drains.
     */
    abstract class Association {
        abstract val remote: InetSocketAddress
        abstract fun isOpen(): Boolean
        abstract fun closeTransport()
        abstract val localHost: String?
        abstract val localPort: Int?
        var reader: Job? = null
        var writer: Job? = null
        val writes: Channel<UDPWriteRequest> = Channel(MAX_BUFFERED_DATAGRAMS)
    }

    /**
     * Selector-backed association; closing goes through KLTCPSelector so the channel is released
     * there too.
     */
    class Connection(val channel: DatagramChannel, override val remote: InetSocketAddress) : Association() {
        override fun isOpen(): Boolean = channel.isOpen
        override fun closeTransport() = KLTCPSelector.close(channel)
        override val localHost: String?
            get() = runCatching { (channel.localAddress as? InetSocketAddress)?.address?.hostAddress }.getOrNull()
        override val localPort: Int?
            get() = runCatching { (channel.localAddress as? InetSocketAddress)?.port?.takeIf { it >= 0 } }.getOrNull()
    }

    /**
     * Blocking association; fullCone is a copy of acceptAnyPeer taken when the socket was opened
     * and decides whether the read loop accepts datagrams from any sender.
     */
    class BlockingConnection(val socket: DatagramSocket, override val remote: InetSocketAddress, val fullCone: Boolean) : Association() {
        /**
         * The blocking socket counts as open until it is closed.
         */
        override fun isOpen(): Boolean = !socket.isClosed
        override fun closeTransport() = runCatching { socket.close() }.let { }
        override val localHost: String?
            get() = runCatching { socket.localAddress?.hostAddress }.getOrNull()
        override val localPort: Int?
            get() = runCatching { socket.localPort.takeIf { it >= 0 } }.getOrNull()
    }

    /**
     * A null destination means the association's remote; tag is passed back untouched in
     * udpSocketDidSendData.
     */
    data class UDPWriteRequest(val data: ByteArray, val tag: Int?, val destination: InetSocketAddress? = null)

    private val job = Job()
    override val coroutineContext: CoroutineContext = job + Dispatchers.Default
    private val stateLock = Any()
    @Volatile private var association: Association? = null  // written under stateLock; reads are lock-free

    /**
     * Set once and never cleared, so only the first out-of-range writeTo on this instance logs a
     * warning.
     */
    @Volatile private var warnedPortOutOfRange = false

    @Volatile var delegate: KLUDPSocketDelegate? = null
    /**
     * Опциональный идентификатор сессии.
     */
    var sessionTag: String? = null
    /**
     * Holds the exception of the last failed connectTo; it is cleared at the start of each
     * connectTo and is what refusedByProtect and refusedByOffline inspect.
     */
    @Volatile var connectFailure: Exception? = null
        private set
    @Volatile private var internalHost = ""   // remote host, as requested
    @Volatile private var internalPort = -1   // remote port, as requested; -1 = unset

    var fromHost = ""; var fromPort = -1;

    /**
     * The selector read loop reads this on every datagram, so changing it takes effect at once;
     * the blocking transport reads it only when it opens.
     */
    @Volatile var acceptAnyPeer = false
    /**
     * Once set by dispose, connectTo returns at once without opening anything.
     */
    private var disposed = false

    // Two transports behind the association: the NIO selector transport
    // (workers park on the channel via KLTCPSelector) and a blocking
    // java.net DatagramSocket (workers on Dispatchers.IO), used when opening
    // the selector transport fails.
    enum class Transport { Selector, Blocking }
    companion object {
        /**
         * Test hook that forces a transport. Selector turns off the fallback to the blocking
         * socket; Blocking skips the selector entirely.
         */
        @Volatile
        internal var transportOverride: Transport? = null
        @Volatile
        internal var sendOverrideForTesting: ((DatagramChannel, ByteBuffer, InetSocketAddress) -> Int)? = null  // replaces channel.send when set

        /**
         * Largest possible UDP datagram; the read buffers are this size so no datagram is
         * truncated.
         */
        private const val MAX_DATAGRAM_SIZE = 65535
        private const val BLOCKING_READ_TIMEOUT_MS = 30000
        /**
         * Capacity of each association's write queue; once 256 sends are pending, further writes
         * are dropped instead of waiting.
         */
        private const val MAX_BUFFERED_DATAGRAMS = 256
    }

    fun write(data: ByteArray) {
        write(data, tag = null)
    }
    /**
     * trySend never suspends or blocks the caller. With no association, or with a full or
     * cancelled queue, the data is dropped and a warning is logged, rate-limited under a key
     * shared with writeTo.
     */
    open fun write(data: ByteArray, tag: Int? = null) {
        val association = association
        if (association == null || !association.writes.trySend(UDPWriteRequest(data, tag)).isSuccess) {
            if (KLLogManager.shouldLogWarningForKey("udp-write-queue", 10.0)) warn { "UDP socket write rejected (closed or full) bytes=${data.size}" }
        }
    }
    /**
     * Sends to an explicit destination over the current association. Name lookup runs on the
     * calling thread before queueing, so a hostname can block here, while an IP literal is parsed
     * directly.
     */
    open fun writeTo(data: ByteArray, host: String, port: Int, tag: Int? = null) {
        if (!KLNetworkUtils.isPortInRange(port)) {
            if (!warnedPortOutOfRange) {
                warnedPortOutOfRange = true
                warn { "[RAW] UDP send to $host:$port refused: the port is outside 1-65535" }
            }
            return
        }
        val association = association
        val destination = resolveDestination(host, port)
        if (association == null || destination == null || !association.writes.trySend(UDPWriteRequest(data, tag, destination)).isSuccess)
            if (KLLogManager.shouldLogWarningForKey("udp-write-queue", 10.0)) warn { "UDP socket write rejected (closed or full) bytes=${data.size} to=$host:$port" }
    }
    /**
     * Closes quietly: the read loop's identity check stops closeWithNotification, so no
     * udpSocketDidClose is sent for a close the caller requested.
     */
    open fun close() = synchronized(stateLock) { closeLocked() }
    /**
     * Replaces any current association. Every failure, including a bad port, no network, failed
     * resolution or a refused protect, is stored in connectFailure and reported through
     * udpSocketDidClose, never thrown to the caller.
     */
    open fun connectTo(host: String, internalPort: Int) {
        var failure: Exception? = null
        synchronized(stateLock) {
            if (disposed) return
            // The old association is torn down first, so its loops fail the identity check and
            // cannot deliver data once the new one is installed.
            closeLocked()
            internalHost = host
            this.internalPort = internalPort
            connectFailure = null
            try {
                if (!KLNetworkUtils.isPortInRange(internalPort)) {
                    warn { "[RAW] UDP connect $host:$internalPort rejected: the port is outside 1-65535" }
                    throw java.io.IOException("UDP destination port is outside 1-65535")
                }
                KLOfflineGuard.refuseDialIfOffline(host, internalPort, "UDP")
                // For a hostname all addresses are resolved, registered with KLServerInfoRedactor,
                // and one is chosen by preferredAddress; an empty choice becomes an IOException.
                val remoteAddress = if (KLUtils.isIP(host)) {
                    InetAddress.getByName(host)
                } else {
                    val resolved = InetAddress.getAllByName(host).toList()
                    KLServerInfoRedactor.registerResolution(host, resolved)
                    KLNetworkUtils.preferredAddress(resolved)
                        ?: throw java.io.IOException("No UDP address for $host")
                }
                val override = transportOverride
                if (override == Transport.Blocking) {
                    openBlockingTransport(remoteAddress, internalPort)
                } else try {
                    openSelectorTransport(remoteAddress, internalPort)
                } catch (e: Exception) {
                    // A refused protect() is rethrown as-is rather than
                    // retried on the blocking transport.
                    if (override == Transport.Selector || e is KLProtectRefusedException) throw e
                    if (KLLogManager.shouldLogWarningForKey("udp-blocking-fallback", 10.0)) warn { "UDP selector transport unavailable remote=$host:$internalPort error=${e.describe()}; using a blocking socket" }
                    openBlockingTransport(remoteAddress, internalPort)
                }
            } catch (e: Exception) {
                failure = e
            }
        }
        // Logging and the delegate call happen after the lock is released, so a delegate that
        // calls back into connectTo or close cannot deadlock on stateLock.
        val e = failure ?: return
        connectFailure = e
        if (e is KLProtectRefusedException)
            info { "UDP socket connect refused remote=$host:$internalPort error=${e.describe()}" }
        else if (KLOfflineRefusedException.isOfflineRefusal(e))
            info { "UDP socket connect refused: there is no network remote=$host:$internalPort" }
        else if (KLNetworkUtils.isPortInRange(internalPort))
            warn { "UDP socket connect failed remote=$host:$internalPort error=${e.describe()}" }
        delegate?.udpSocketDidClose(this, Error(e))
    }
    open val isConnected: Boolean
        get() = association?.isOpen() == true
    /**
     * Not the plain negation of isConnected in name only: with no association both isConnected is
     * false and isClosed is true.
     */
    open val isClosed: Boolean
        get() = association?.isOpen() != true
    open val remoteHost: String get() = internalHost
    /**
     * Maps the -1 "unset" marker, and any value below 1, to null.
     */
    open val remotePort: Int? get() = if (internalPort > 0) internalPort else null
    val refusedByProtect: Boolean
        get() = KLProtectRefusedException.isProtectRefusal(connectFailure)
    val refusedByOffline: Boolean
        get() = KLOfflineRefusedException.isOfflineRefusal(connectFailure)
    /**
     * Final teardown: cancelling the parent job stops every worker, and clearing delegate under
     * the lock means no later callback reaches the old delegate.
     */
    open fun dispose() {
        synchronized(stateLock) {
            disposed = true
            closeLocked()
            delegate = null
            job.cancel()
        }
    }
    open val localHost: String?
        get() = association?.localHost
    open val localPort: Int?
        get() = association?.localPort

    /**
     * On any failure the half-open channel is closed before rethrowing, so connectTo's fallback
     * starts from nothing.
     */
    private fun openSelectorTransport(remoteAddress: InetAddress, port: Int) {
        var channel: DatagramChannel? = null
        try {
            // The channel's protocol family follows the resolved address, so an IPv4 remote gets
            // an INET channel and sends need no address mapping.
            channel = DatagramChannel.open(if (remoteAddress is java.net.Inet4Address) StandardProtocolFamily.INET else StandardProtocolFamily.INET6)
            channel.setOption(StandardSocketOptions.SO_REUSEADDR, false)
            // protect runs before bind so the socket is excluded from any routing it would
            // otherwise go through; a false result aborts with KLProtectRefusedException.
            if (!KLNetworkProtectManager.protect(channel.socket(), remoteAddress)) throw KLProtectRefusedException("UDP")
            channel.configureBlocking(false)
            // bind(null) takes an ephemeral local port. The channel is never connected, so sends
            // name their destination and receive reports each sender.
            channel.bind(null)
            val connection = Connection(channel, InetSocketAddress(remoteAddress, port))
            // association must be set before the loops start, because each loop exits at once when
            // association is not its own connection.
            association = connection
            connection.reader = launch { readLoop(connection) }
            connection.writer = launch { writeLoop(connection) }
            info { "UDP socket connected remote=$internalHost:$port transport=selector" }
        } catch (t: Exception) {
            channel?.let { KLTCPSelector.close(it) }
            throw t
        }
    }

    private fun openBlockingTransport(remoteAddress: InetAddress, port: Int) {
        var socket: DatagramSocket? = null
        try {
            // Created unbound so that reuseAddress and protect apply before bind gives it a port.
            socket = DatagramSocket(null as SocketAddress?)
            socket.reuseAddress = false
            if (!KLNetworkProtectManager.protect(socket, remoteAddress)) throw KLProtectRefusedException("UDP")
            socket.bind(InetSocketAddress(0))
            // The socket is never connected, so every send names its destination. Without
            // acceptAnyPeer the read loop drops datagrams from other sources. The value is read
            // once here and fixed for this association.
            // The timeout makes receive return at least every 30 s, so the loop can notice
            // cancellation.
            socket.soTimeout = BLOCKING_READ_TIMEOUT_MS
            val connection = BlockingConnection(socket, InetSocketAddress(remoteAddress, port), acceptAnyPeer)
            association = connection
            connection.reader = launch(Dispatchers.IO) { blockingReadLoop(connection) }
            connection.writer = launch(Dispatchers.IO) { blockingWriteLoop(connection) }
            info { "UDP socket connected remote=$internalHost:$port transport=blocking" }
        } catch (t: Exception) {
            runCatching { socket?.close() }
            throw t
        }
    }

    /**
     * Drains every pending datagram, then parks on OP_READ. It ends on cancellation, on a replaced
     * association, or after a read error, which closes the association and notifies the delegate.
     */
    private suspend fun readLoop(connection: Connection) {
        val buffer = ByteBuffer.allocate(MAX_DATAGRAM_SIZE)
        var consecutive = 0
        while (association === connection && currentCoroutineContext().isActive) {
            try {
                buffer.clear()
                // A non-blocking receive returns null when nothing is queued; that is the only
                // time the loop parks.
                val source = connection.channel.receive(buffer) as? InetSocketAddress
                if (source == null) {
                    KLTCPSelector.await(connection.channel, SelectionKey.OP_READ)
                    consecutive = 0
                    continue
                }
                // After 64 datagrams in a row without parking, the loop yields so a flood cannot
                // hold a Default thread.
                if (++consecutive >= 64) {
                    consecutive = 0
                    yield()
                }
                if (!acceptAnyPeer && source != connection.remote) continue
                // Copies only the received bytes; the 64 KiB buffer is reused on the next pass.
                val data = buffer.array().copyOf(buffer.position())
                // Checked again right before delivery, because close can run on another thread
                // between the receive and this point.
                if (association !== connection) return
                debug { "UDP receive: ${KLUtils.bytesToHex(data)}" }
                delegate?.udpSocketDidReceiveData(this, data, ReceivedDatagram(source))
            } catch (ce: CancellationException) {
                throw ce
            } catch (_: PortUnreachableException) {
                yield()
            } catch (error: Exception) {
                closeWithNotification(connection, error)
                return
            }
        }
    }

    /**
     * Ends when the queue is cancelled by closeLocked, when the association changes, or when a
     * send fails on a closed channel.
     */
    private suspend fun writeLoop(connection: Connection) {
        var consecutive = 0
        for (write in connection.writes) {
            if (association !== connection) break
            try {
                val buffer = ByteBuffer.wrap(write.data)
                val destination = write.destination ?: connection.remote
                val channel = connection.channel
                while (true) {
                    // A datagram send writes the whole datagram or nothing; 0 means the socket
                    // buffer is full, so the loop waits for OP_WRITE and retries the same buffer.
                    val sent = (sendOverrideForTesting ?: { ch: DatagramChannel, buf: ByteBuffer, dest: InetSocketAddress -> ch.send(buf, dest) }).invoke(channel, buffer, destination)
                    if (sent == write.data.size) break
                    if (sent == 0) KLTCPSelector.await(channel, SelectionKey.OP_WRITE) else throw java.io.IOException("Partial UDP datagram write")
                }
                if (association === connection) delegate?.udpSocketDidSendData(this, write.data, write.tag)
            } catch (ce: CancellationException) {
                throw ce
            } catch (_: PortUnreachableException) {
                // the datagram is dropped and the loop goes on
            } catch (error: Exception) {
                // A failure on a still-open channel drops only this datagram. Only a closed
                // channel ends the association and notifies the delegate.
                if (!connection.isOpen()) {
                    closeWithNotification(connection, error)
                    break
                }
                warn { "UDP datagram send failed remote=${write.destination ?: connection.remote} bytes=${write.data.size}; dropped, association kept: ${KLLogManager.errorSummary(error, 120)}" }
            }
            if (++consecutive >= 64) {
                consecutive = 0
                yield()
            }
        }
    }

    /**
     * The receive blocks an IO thread for up to BLOCKING_READ_TIMEOUT_MS. Closing the socket in
     * closeLocked makes it throw at once, and because association is already cleared,
     * closeWithNotification then stays silent.
     */
    private suspend fun blockingReadLoop(connection: BlockingConnection) {
        val buffer = ByteArray(MAX_DATAGRAM_SIZE)
        while (association === connection && currentCoroutineContext().isActive) {
            try {
                // A new packet on each pass, since receive shrinks the packet's length to the last
                // datagram's size.
                val packet = DatagramPacket(buffer, buffer.size)
                connection.socket.receive(packet)
                if (!connection.fullCone && packet.socketAddress != connection.remote) continue
                val data = buffer.copyOfRange(packet.offset, packet.offset + packet.length)
                if (association !== connection) break
                debug { "UDP receive: ${KLUtils.bytesToHex(data)}" }
                delegate?.udpSocketDidReceiveData(this, data, ReceivedDatagram(packet.socketAddress))
            } catch (_: java.net.SocketTimeoutException) {
                // poll tick: re-check association and isActive so cancellation
                // stays observable within BLOCKING_READ_TIMEOUT_MS
            } catch (_: PortUnreachableException) {
                // ignored; see writeLoop
            } catch (ce: CancellationException) {
                throw ce
            } catch (error: Exception) {
                closeWithNotification(connection, error)
                break
            }
        }
    }

    /**
     * Sends one datagram per queued request with a blocking send; unlike the selector writer it
     * does not yield, since it runs on Dispatchers.IO.
     */
    private suspend fun blockingWriteLoop(connection: BlockingConnection) {
        for (write in connection.writes) {
            if (association !== connection) break
            try {
                val destination = write.destination ?: connection.remote
                connection.socket.send(DatagramPacket(write.data, write.data.size, destination))
                if (association === connection) delegate?.udpSocketDidSendData(this, write.data, write.tag)
            } catch (ce: CancellationException) {
                throw ce
            } catch (_: PortUnreachableException) {
                // ignored; see writeLoop
            } catch (error: Exception) {
                if (!connection.isOpen()) {
                    closeWithNotification(connection, error)
                    break
                }
                warn { "UDP datagram send failed remote=${write.destination ?: connection.remote} bytes=${write.data.size}; dropped, association kept: ${KLLogManager.errorSummary(error, 120)}" }
            }
        }
    }

    /**
     * Only the loops of the current association can close it: a stale connection returns without
     * effect. The delegate is captured under the lock but called outside it.
     */
    private fun closeWithNotification(connection: Association, error: Exception) {
        val currentDelegate: KLUDPSocketDelegate?; synchronized(stateLock) {
        if (association !== connection) return; closeLocked(); currentDelegate = delegate }
        currentDelegate?.udpSocketDidClose(this, Error(error))
    }

    /**
     * Caller must hold stateLock. association is cleared first so that every loop's identity check
     * fails. Cancelling the queue ends the writer's for-loop, and closing the transport wakes a
     * blocked receive. Calling it with no association does nothing.
     */
    private fun closeLocked() {
        val connection = association ?: return
        association = null
        connection.writes.cancel()
        connection.reader?.cancel()
        connection.writer?.cancel()
        connection.closeTransport()
    }

    /**
     * Returns null both when no preferred address exists, without a warning, and when lookup
     * throws, with a warning; writeTo treats either as a rejected write.
     */
    private fun resolveDestination(host: String, port: Int): InetSocketAddress? {
        return try {
            val address = if (KLUtils.isIP(host)) {
                InetAddress.getByName(host)
            } else {
                val resolved = InetAddress.getAllByName(host).toList()
                KLServerInfoRedactor.registerResolution(host, resolved)
                KLNetworkUtils.preferredAddress(resolved) ?: return null
            }
            InetSocketAddress(address, port)
        } catch (error: Exception) {
            warn { "UDP socket write to $host:$port failed to resolve: ${error.describe()}" }
            null
        }
    }
}

/**
 * Logs only when the file log level admits Warning and logging is not set to the None section
 * mask; the message lambda runs only then.
 */
private inline fun KLUDPSocket.warn(noinline message: () -> String) {
    val level = KLLogLevel.Warning
    if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
        KLLogManager.logFromCaller(message, level)
    }
}

/**
 * info logs at the Developer level, under the same section gate as warn.
 */
private inline fun KLUDPSocket.info(noinline message: () -> String) {
    val level = KLLogLevel.Developer
    if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
        KLLogManager.logFromCaller(message, level)
    }
}

/**
 * debug uses the Developing level; the hex dump of received data is built only when this level is
 * enabled.
 */
private inline fun KLUDPSocket.debug(noinline message: () -> String) {
    val level = KLLogLevel.Developing
    if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
        KLLogManager.logFromCaller(message, level)
    }
}

/**
 * Formats an exception as its simple class name and message; a null message gives an empty string
 * after the colon.
 */
private fun Exception.describe(): String = "${javaClass.simpleName}: ${message.orEmpty()}"
