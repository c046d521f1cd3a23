package com.CalreZa.KLNEKit.RawSocket.TCP

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLNetworkProtectManager
import com.CalreZa.KLNEKit.Manager.KLOfflineGuard
import com.CalreZa.KLNEKit.Manager.KLOfflineRefusedException
import com.CalreZa.KLNEKit.Manager.KLProtectRefusedException
import com.CalreZa.KLNEKit.Network.UNVERIFIED_TLS_CONTEXT
import com.CalreZa.KLNEKit.Utils.KLEgressBindable
import com.CalreZa.KLNEKit.Utils.KLEgressInterface
import com.CalreZa.KLNEKit.Utils.KLEgressInterfaceUnavailableException
import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import com.CalreZa.KLNEKit.Utils.KLServerInfoRedactor
import com.CalreZa.KLNEKit.Utils.KLSharedSerialQueue
import com.CalreZa.KLNEKit.Utils.KLUtils
import com.CalreZa.KLNEKit.Utils.findFirst
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import java.io.Closeable
import java.io.IOException
import java.net.ConnectException
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.channels.SelectionKey
import java.nio.channels.SocketChannel
import java.security.cert.CertificateException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref

/**
 * The plain TCP socket: dials a host (optionally with TLS) or wraps a socket a listener accepted.
 *
 * Plain connections run on a non-blocking channel parked on [KLTCPSelector]; TLS runs on a
 * blocking [SSLSocket] whose reads and writes go to stream worker threads. Reads are pull-based:
 * each read request yields one tcpSocketDidRead. Writes are queued and each one reports
 * tcpSocketDidWrite once it left. All delegate callbacks run in order on one serial queue, and
 * tcpSocketDidClose is the last one.
 */
class KLTCPSocket(delegate: KLTCPSocketDelegate? = null) :
    KLTCPBaseSocket(), KLFastOpenCapable, KLEgressBindable, CoroutineScope {

    /** A queued write. */
    class TCPWriteRequest(val data: ByteArray, val tag: Int?)

    private enum class ReadKind { None, Any, ToLength, ToMaxLength, ToData }

    private interface Transport {
        val socket: Socket
        suspend fun read(buffer: ByteArray): Int
        suspend fun write(request: TCPWriteRequest)
        fun shutdownOutput()
        fun close()
    }

    /** A non-blocking channel; waits for readiness on the shared selector. */
    private class ChannelTransport(val channel: SocketChannel) : Transport {
        override val socket: Socket get() = channel.socket()

        override suspend fun read(buffer: ByteArray): Int {
            val target = ByteBuffer.wrap(buffer)
            while (true) {
                val count = channel.read(target)
                if (count != 0) return count
                KLTCPSelector.await(channel, SelectionKey.OP_READ)
            }
        }

        override suspend fun write(request: TCPWriteRequest) {
            val source = ByteBuffer.wrap(request.data)
            while (source.hasRemaining()) {
                if (channel.write(source) == 0) KLTCPSelector.await(channel, SelectionKey.OP_WRITE)
            }
        }

        override fun shutdownOutput() {
            runCatching { channel.shutdownOutput() }
        }

        override fun close() = KLTCPSelector.close(channel)
    }

    /** A blocking socket (TLS); each blocking call runs on a stream worker thread. */
    private class StreamTransport(override val socket: Socket) : Transport {
        private val input = socket.getInputStream()
        private val output = socket.getOutputStream()

        override suspend fun read(buffer: ByteArray): Int = withContext(streamDispatcher) { input.read(buffer) }

        override suspend fun write(request: TCPWriteRequest) = withContext(streamDispatcher) { writeStep(output, request) }

        override fun shutdownOutput() {
            // TLS has no half-close; its close_notify goes out with close().
            if (socket !is SSLSocket) runCatching { socket.shutdownOutput() }
        }

        override fun close() {
            runCatching { socket.close() }
        }
    }

    private val job = SupervisorJob()
    override val coroutineContext: CoroutineContext = Dispatchers.Default + job

    private val lock = Any()
    private val callbackQueue = KLSharedSerialQueue("KL.TCPSocket")
    private val writes = Channel<TCPWriteRequest>(Channel.UNLIMITED)
    private val readSignal = Channel<Unit>(Channel.CONFLATED)
    private val queuedBytes = AtomicLong(0)

    @Volatile private var transport: Transport? = null
    @Volatile private var dialing: Closeable? = null
    @Volatile private var remoteHost = ""
    @Volatile private var remotePort = 0
    @Volatile private var closed = false
    @Volatile private var readClosed = false
    @Volatile private var currentDialState = KLTCPDialState.None
    private var closeReported = false
    private var connectStarted = false
    private var closingAfterWrites = false
    private var generation = 0L

    private var inbound = ByteArray(READ_CHUNK_SIZE)
    private var inboundSize = 0
    private var readEOF = false
    private var readKind = ReadKind.None
    private var readLength = 0
    private var readMaxLength = 0
    private var readDelimiter: ByteArray? = null

    /** Why the socket closed, for logs; null while open. */
    @Volatile
    var closeReason: String? = null
        private set

    @Volatile private var fastOpenEnabled = false
    @Volatile private var egressName: String? = null
    @Volatile private var otherInterfaceAllowed = false

    override fun getFastOpen(): Boolean = fastOpenEnabled
    override fun setFastOpen(fastOpen: Boolean) {
        fastOpenEnabled = fastOpen
    }
    override fun getEgressInterfaceName(): String? = egressName
    override fun setEgressInterfaceName(egressInterfaceName: String?) {
        egressName = egressInterfaceName
    }
    override fun getAllowOtherInterface(): Boolean = otherInterfaceAllowed
    override fun setAllowOtherInterface(allowOtherInterface: Boolean) {
        otherInterfaceAllowed = allowOtherInterface
    }

    init {
        this.delegate = delegate
    }

    /** Wraps a socket a listener accepted; it is connected already, so no connect callback comes. */
    constructor(socket: Socket, preserveWriteOnReadEOF: Boolean) : this(null) {
        this.preserveWriteOnReadEOF = preserveWriteOnReadEOF
        remoteHost = socket.inetAddress?.hostAddress.orEmpty()
        remotePort = socket.port
        val channel = socket.channel
        val accepted = if (channel != null) ChannelTransport(channel) else StreamTransport(socket)
        runCatching { socket.tcpNoDelay = true }
        synchronized(lock) {
            connectStarted = true
            transport = accepted
        }
        startLoops(accepted)
    }

    override val host: String get() = remoteHost
    override val port: Int get() = remotePort
    override val isClosed: Boolean get() = closed
    override val isReadClosed: Boolean get() = closed || readClosed
    override val dialState: KLTCPDialState get() = currentDialState
    override val localEndpointPort: Int?
        get() = transport?.socket?.localPort?.takeIf { it > 0 }
    override val sourceIPAddress: String?
        get() = transport?.socket?.localAddress?.hostAddress
    override val negotiatedApplicationProtocol: String?
        get() = (transport?.socket as? SSLSocket)?.let { runCatching { it.applicationProtocol }.getOrNull() }
            ?.takeIf { it.isNotEmpty() }

    override fun queuedWriteBytes(): Long = queuedBytes.get()

    // ---- connect ----

    override fun connect(
        host: String,
        port: Int,
        useTLS: Boolean,
        tlsServerName: String?,
        skipCertVerification: Boolean,
        alpn: List<String>,
    ) {
        val dialGeneration: Long
        synchronized(lock) {
            // Only the first connect dials.
            if (closed || connectStarted) return
            connectStarted = true
            remoteHost = host
            remotePort = port
            generation = nextGeneration(generation)
            dialGeneration = generation
        }
        currentDialState = KLTCPDialState.Unanswered
        launch { dial(dialGeneration, host, port, useTLS, tlsServerName, skipCertVerification, alpn) }
    }

    private suspend fun dial(
        dialGeneration: Long,
        host: String,
        port: Int,
        useTLS: Boolean,
        tlsServerName: String?,
        skipCertVerification: Boolean,
        alpn: List<String>,
    ) {
        val fastOpenDeferred = Ref.BooleanRef()
        var opened: Transport? = null
        try {
            if (!KLNetworkUtils.isPortInRange(port)) throw IOException("TCP destination port $port is outside 1-65535")
            KLOfflineGuard.refuseDialIfOffline(host, port, "TCP")
            val address = withContext(Dispatchers.IO) { resolveConnectAddress(host, port) }
            opened = if (useTLS) {
                dialTLS(dialGeneration, address, host, port, tlsServerName, skipCertVerification, alpn)
            } else {
                dialPlain(address, host, port, fastOpenDeferred)
            }
            val adopted = synchronized(lock) {
                if (isGenerationActive(dialGeneration)) {
                    transport = opened
                    true
                } else {
                    false
                }
            }
            dialing = null
            if (!adopted) {
                opened.close()
                return
            }
            log(KLLogLevel.Developer, KLTCPSocketConnectStateLogDeveloper(host, port, useTLS, fastOpenDeferred))
            startLoops(opened)
            synchronized(lock) {
                if (!closed) callbackQueue.dispatch { delegate?.tcpSocketDidConnect(this) }
            }
        } catch (cancelled: CancellationException) {
            opened?.close()
            throw cancelled
        } catch (e: Exception) {
            opened?.close()
            // A refusal is the peer's answer; a timeout or an unreachable network is not.
            if (e is ConnectException && e.message.orEmpty().contains("refused", ignoreCase = true)) {
                currentDialState = KLTCPDialState.Answered
            }
            if (!isGenerationActive(dialGeneration)) return
            if (KLOfflineRefusedException.isOfflineRefusal(e)) {
                log(KLLogLevel.Developer, KLTCPSocketConnectRefusedLogDeveloper(host, port))
            } else {
                log(KLLogLevel.Warning, KLTCPSocketConnectFailedLogWarning(host, port, useTLS, e))
            }
            finish(e, "connect-failed")
        }
    }

    private suspend fun dialPlain(
        address: InetSocketAddress,
        host: String,
        port: Int,
        fastOpenDeferred: Ref.BooleanRef,
    ): Transport {
        val channel = SocketChannel.open()
        dialing = channel
        try {
            channel.configureBlocking(false)
            bindEgress(channel.socket(), address)
            if (!KLNetworkProtectManager.protect(channel.socket(), address.address)) throw KLProtectRefusedException("TCP")
            val armed = fastOpenEnabled && KLTCPFastOpen.enable(channel.socket(), channel)
            try {
                withTimeout(CONNECT_TIMEOUT_MILLIS) { connectFastOpen(channel, address, fastOpenDeferred, armed) }
            } catch (timeout: TimeoutCancellationException) {
                throw KLTCPFastOpenConnectTimeoutException(host, port)
            }
            currentDialState = KLTCPDialState.Answered
            runCatching { channel.socket().tcpNoDelay = true }
            return ChannelTransport(channel)
        } catch (e: Throwable) {
            KLTCPSelector.close(channel)
            throw e
        }
    }

    private suspend fun dialTLS(
        dialGeneration: Long,
        address: InetSocketAddress,
        host: String,
        port: Int,
        tlsServerName: String?,
        skipCertVerification: Boolean,
        alpn: List<String>,
    ): Transport {
        val raw = Socket()
        dialing = raw
        try {
            bindEgress(raw, address)
            if (!KLNetworkProtectManager.protect(raw, address.address)) throw KLProtectRefusedException("TCP")
            withContext(streamDispatcher) { connectRaw(raw, address) }
            currentDialState = KLTCPDialState.Answered
            raw.tcpNoDelay = true
            val tlsPeerName = tlsServerName?.takeIf { it.isNotEmpty() } ?: host
            val tls = createTlsSocket(skipCertVerification, raw, tlsPeerName, port)
            if (!skipCertVerification) {
                tls.sslParameters = tls.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
            }
            if (alpn.isNotEmpty()) {
                try {
                    tls.sslParameters = tls.sslParameters.apply { applicationProtocols = alpn.toTypedArray() }
                } catch (failure: Exception) {
                    log(KLLogLevel.Warning, KLTCPSocketTlsAlpnWarning(failure))
                }
            }
            withContext(streamDispatcher) { verifyTls(tls, dialGeneration, tlsPeerName) }
            // The handshake timeout ends with the handshake; reads then wait as long as needed.
            tls.soTimeout = 0
            return StreamTransport(tls)
        } catch (e: Throwable) {
            runCatching { raw.close() }
            throw e
        }
    }

    private fun bindEgress(socket: Socket, address: InetSocketAddress) {
        val name = egressName?.takeIf { it.isNotBlank() } ?: return
        val local = KLEgressInterface.resolve(name)?.localAddressFor(address.address is Inet6Address)
        if (local == null) {
            if (otherInterfaceAllowed) return
            throw KLEgressInterfaceUnavailableException(name)
        }
        socket.bind(InetSocketAddress(local, 0))
    }

    internal fun resolveAddress(host: String, port: Int): InetSocketAddress {
        // IP literals skip DNS; for names the resolution is registered before one is chosen.
        val address = if (KLUtils.isIP(host)) {
            InetAddress.getByName(host)
        } else {
            val resolved = InetAddress.getAllByName(host).toList()
            KLServerInfoRedactor.registerResolution(host, resolved)
            KLNetworkUtils.preferredAddress(resolved) ?: throw IOException("No TCP address for $host")
        }
        return InetSocketAddress(address, port)
    }

    internal fun isGenerationActive(dialGeneration: Long): Boolean =
        synchronized(lock) { !closed && generation == dialGeneration }

    internal fun isCertificateFailure(error: SSLException): Boolean {
        var current: Throwable? = error
        var depth = 0
        while (current != null && depth < 8) {
            if (current is CertificateException) return true
            val message = current.message.orEmpty()
            if (message.contains("certificate", ignoreCase = true) || message.contains("PKIX")) return true
            if (current.cause === current) break
            current = current.cause
            depth++
        }
        return false
    }

    internal fun sslSocketFactory(skipVerify: Boolean): SSLSocketFactory =
        if (skipVerify) UNVERIFIED_TLS_CONTEXT.socketFactory else SSLSocketFactory.getDefault() as SSLSocketFactory

    // ---- reading ----

    override fun read(length: Long?) {
        if (length == null) {
            requestRead(ReadKind.Any, 0, 0, null)
        } else if (length > 0L) {
            requestRead(ReadKind.ToLength, length.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(), 0, null)
        }
    }

    override fun read(data: ByteArray) {
        if (data.isEmpty()) return
        requestRead(ReadKind.ToData, 0, 0, data.copyOf())
    }

    override fun read(data: ByteArray, maxLength: Int) {
        if (data.isEmpty()) return
        requestRead(ReadKind.ToData, 0, maxLength, data.copyOf())
    }

    override fun readMaximum(maxLength: Int) {
        if (maxLength <= 0) return
        requestRead(ReadKind.ToMaxLength, 0, maxLength, null)
    }

    private fun requestRead(kind: ReadKind, length: Int, maxLength: Int, delimiter: ByteArray?) {
        synchronized(lock) {
            if (closed) return
            // A newer request replaces one not yet served.
            readKind = kind
            readLength = length
            readMaxLength = maxLength
            readDelimiter = delimiter
        }
        readSignal.trySend(Unit)
    }

    private fun startLoops(active: Transport) {
        launch { readLoop(active) }
        launch { writeLoop(active) }
    }

    private sealed class ReadOutcome {
        object Waiting : ReadOutcome()
        object Idle : ReadOutcome()
        object LimitExceeded : ReadOutcome()
        class Delivered(val chunk: ByteArray) : ReadOutcome()
    }

    private suspend fun readLoop(active: Transport) {
        val buffer = ByteArray(READ_CHUNK_SIZE)
        for (signal in readSignal) {
            while (true) {
                when (val outcome = synchronized(lock) { takeReadLocked() }) {
                    is ReadOutcome.Delivered, ReadOutcome.Idle -> break
                    ReadOutcome.LimitExceeded -> {
                        failReadLimit()
                        return
                    }
                    ReadOutcome.Waiting -> Unit
                }
                if (readEOF) {
                    // The pending read cannot be met any more.
                    if (!preserveWriteOnReadEOF) finish(null, "peer-closed")
                    break
                }
                val count = try {
                    active.read(buffer)
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (e: Exception) {
                    finish(e, "read-failed")
                    return
                }
                if (count < 0) {
                    onReadEOF()
                    if (closed) return
                    continue
                }
                synchronized(lock) { appendLocked(buffer, count) }
            }
        }
    }

    private fun onReadEOF() {
        synchronized(lock) {
            if (closed) return
            readEOF = true
            readClosed = true
            if (preserveWriteOnReadEOF) {
                // The writing half stays usable; the owner decides when to close.
                callbackQueue.dispatch { delegate?.tcpSocketDidCloseReadStream(this) }
            }
        }
    }

    private fun appendLocked(source: ByteArray, count: Int) {
        if (inboundSize + count > inbound.size) {
            inbound = inbound.copyOf(maxOf(inbound.size * 2, inboundSize + count))
        }
        System.arraycopy(source, 0, inbound, inboundSize, count)
        inboundSize += count
    }

    /** Serves the pending read from the buffer when it can; a served read goes to the delegate. */
    private fun takeReadLocked(): ReadOutcome {
        if (closed || readKind == ReadKind.None) return ReadOutcome.Idle
        val count = when (readKind) {
            ReadKind.None -> 0
            ReadKind.Any -> inboundSize
            ReadKind.ToLength -> if (inboundSize >= readLength) readLength else 0
            ReadKind.ToMaxLength -> minOf(inboundSize, readMaxLength)
            ReadKind.ToData -> {
                val delimiter = readDelimiter ?: ByteArray(0)
                val found = if (inboundSize == 0) null else inbound.copyOf(inboundSize).findFirst(delimiter)
                if (found == null) {
                    when {
                        // Without a delimiter, maxLength bytes are delivered as they are.
                        readMaxLength > 0 && inboundSize >= readMaxLength -> readMaxLength
                        readMaxLength <= 0 && inboundSize >= MAX_DELIMITED_READ_BYTES -> return ReadOutcome.LimitExceeded
                        else -> 0
                    }
                } else {
                    val end = found + delimiter.size
                    if (readMaxLength > 0 && end > readMaxLength) readMaxLength else end
                }
            }
        }
        if (count <= 0) return ReadOutcome.Waiting
        val chunk = inbound.copyOfRange(0, count)
        System.arraycopy(inbound, count, inbound, 0, inboundSize - count)
        inboundSize -= count
        readKind = ReadKind.None
        readDelimiter = null
        callbackQueue.dispatch { delegate?.tcpSocketDidRead(this, chunk) }
        return ReadOutcome.Delivered(chunk)
    }

    /**
     * A delimited read grew past the limit: the delegate hears of it first, so it can still queue
     * a response, and the socket then closes after its writes.
     */
    private fun failReadLimit() {
        synchronized(lock) {
            if (closed || closeReported) return
            closeReported = true
            readClosed = true
            readKind = ReadKind.None
            closeReason = "read-limit"
            val failure = KLTCPSocketReadLimitException("TCP read found no delimiter within $MAX_DELIMITED_READ_BYTES bytes")
            callbackQueue.dispatch {
                delegate?.tcpSocketDidClose(this, failure)
                closeAfterWriting()
            }
        }
    }

    // ---- writing ----

    override fun write(data: ByteArray) {
        write(data, null)
    }

    override fun write(data: ByteArray, tag: Int?) {
        enqueue(data.copyOf(), tag)
    }

    override fun writeOwned(data: ByteArray, tag: Int?) {
        enqueue(data, tag)
    }

    private fun enqueue(data: ByteArray, tag: Int?) {
        synchronized(lock) {
            // Writes after close, or after closeAfterWriting, are dropped without a callback.
            if (closed || closingAfterWrites) return
            queuedBytes.addAndGet(data.size.toLong())
        }
        if (!writes.trySend(TCPWriteRequest(data, tag)).isSuccess) queuedBytes.addAndGet(-data.size.toLong())
    }

    private suspend fun writeLoop(active: Transport) {
        for (request in writes) {
            try {
                active.write(request)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                log(KLLogLevel.Developer) { "TCP send failed: ${e.localizedMessage}" }
                finish(e, "write-failed")
                return
            }
            val remaining = queuedBytes.addAndGet(-request.data.size.toLong())
            log(KLLogLevel.Developing) { "TCP socket sent ${request.data.size} bytes remote=$host:$port" }
            val closeNow = synchronized(lock) {
                if (closed) return
                callbackQueue.dispatch { delegate?.tcpSocketDidWrite(this, request.data.size, request.tag) }
                closingAfterWrites && remaining <= 0L
            }
            if (closeNow) {
                active.shutdownOutput()
                finish(null, "closed-after-writing")
                return
            }
        }
    }

    // ---- closing ----

    override fun close() {
        finish(null, "closed")
    }

    override fun closeAfterWriting() {
        val closeNow = synchronized(lock) {
            if (closed) return
            if (transport == null && !connectStarted || queuedBytes.get() <= 0L) {
                true
            } else {
                closingAfterWrites = true
                false
            }
        }
        if (closeNow) {
            transport?.shutdownOutput()
            finish(null, "closed-after-writing")
            return
        }
        // A peer that never takes the queued bytes cannot hold the socket open for ever.
        launch {
            delay(CLOSE_WAIT_MILLIS)
            if (!closed) {
                log(KLLogLevel.Developer) {
                    "TCP close gave up waiting for the peer to take ${queuedWriteBytes()} queued bytes remote=$host:$port"
                }
                finish(null, "close-gave-up")
            }
        }
    }

    private fun finish(error: Exception?, reason: String) {
        val closing: Transport?
        synchronized(lock) {
            if (closed) return
            closed = true
            if (closeReason == null) closeReason = reason
            closing = transport
            generation = nextGeneration(generation)
            inboundSize = 0
            readKind = ReadKind.None
            if (!closeReported) {
                closeReported = true
                callbackQueue.dispatch { delegate?.tcpSocketDidClose(this, error) }
            }
        }
        writes.close()
        readSignal.close()
        queuedBytes.set(0)
        closing?.close()
        dialing?.let { runCatching { it.close() } }
        log(KLLogLevel.Developer, KLTCPSocketCloseLogDeveloper(error, reason))
        job.cancel()
    }

    private fun log(level: KLLogLevel, message: () -> String) {
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller(message, level)
        }
    }

    companion object {
        private const val CONNECT_TIMEOUT_MILLIS = 30_000L
        private const val READ_CHUNK_SIZE = 64 * 1024
        /** A delimited read without maxLength fails when this much arrived without the delimiter. */
        private const val MAX_DELIMITED_READ_BYTES = 64 * 1024
        private const val CLOSE_WAIT_MILLIS = 10_000L

        private val workerNumber = AtomicInteger()

        /** Daemon threads, so stream workers never keep the JVM running. */
        @JvmStatic
        fun newWorkerThread(runnable: Runnable): Thread =
            Thread(runnable, "KLNEKit.TCP.Stream-${workerNumber.incrementAndGet()}").apply { isDaemon = true }

        /** Unbounded: a blocking TLS read holds its thread for the whole connection. */
        @JvmStatic
        fun createExecutor(): ExecutorService = Executors.newCachedThreadPool { newWorkerThread(it) }

        private val streamDispatcher by lazy { createExecutor().asCoroutineDispatcher() }

        /** The next dial generation; wraps to 1, so 0 never names a live dial. */
        fun nextGeneration(generation: Long): Long = if (generation == Long.MAX_VALUE) 1L else generation + 1L
    }
}
