/*
 * Adds a server-side TLS layer over an existing TCP socket by driving an SSLEngine, and offers the
 * same socket API to its own delegate. Raw bytes from the inner socket collect in an encrypted
 * buffer, drive the handshake, and are then unwrapped into a decrypted buffer that serves the
 * single outstanding read request. Every buffer and flag changes under stateLock, while read
 * results reach the delegate outside the lock through deliveryQueue, which one caller drains at a
 * time. Writes made before the handshake finishes wait in pendingAppData and are encrypted and
 * sent once the engine reports it is done. The handshake is driven from start or from the inner
 * socket's connect callback.
 */
package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocketDelegate
import com.CalreZa.KLNEKit.Utils.findFirst
import java.nio.ByteBuffer
import java.util.concurrent.locks.ReentrantLock
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLEngineResult
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSession
import kotlin.concurrent.withLock

/**
 * Installs itself as the inner socket's delegate, so every transport callback arrives here and is
 * translated before reaching this object's own delegate.
 */
internal class KLServerTLSSocket(
    private val socket: KLTCPBaseSocket,
    private val sslEngine: SSLEngine,
) : KLTCPBaseSocket(), KLTCPSocketDelegate {
    /**
     * Guards all mutable fields below; delegate read and connect callbacks are made only after it
     * is released.
     */
    private val stateLock = ReentrantLock()
    private var connected = false
    /**
     * Ensures at most one raw read is outstanding on the inner socket; tcpSocketDidRead clears it.
     */
    private var rawReadPending = false
    /**
     * Only one request is held; a new read call replaces an unsatisfied one, and it becomes null
     * once satisfied.
     */
    private var readRequest: ReadRequest? = null
    /**
     * Plaintext written before the handshake completes, concatenated in call order.
     */
    private var pendingAppData = byteArrayOf()
    private var encryptedReadBuffer = byteArrayOf()
    private var decryptedReadBuffer = byteArrayOf()
    private val deliveryQueue = ArrayDeque<ByteArray>()
    /**
     * True while some caller is draining deliveryQueue, so a second caller returns at once instead
     * of delivering out of order.
     */
    private var delivering = false

    override fun queuedWriteBytes(): Long = socket.queuedWriteBytes()

    sealed class ReadRequest {
        data class Length(val length: Int) : ReadRequest()
        data object Available : ReadRequest()
        data class Delimiter(val delimiter: ByteArray) : ReadRequest()
    }

    /**
     * Server mode must be set before beginHandshake, because the engine fixes its role when the
     * handshake starts.
     */
    init {
        socket.delegate = this
        sslEngine.useClientMode = false
        sslEngine.beginHandshake()
    }

    override val host: String
        get() = socket.host
    override val port: Int
        get() = socket.port
    override val isClosed: Boolean
        get() = socket.isClosed
    override val sourceIPAddress: String?
        get() = socket.sourceIPAddress
    override val sourceAddressIsInsideTunnel: Boolean
        get() = socket.sourceAddressIsInsideTunnel

    fun start() {
        val connectedNow = stateLock.withLock {
            runHandshakeAndCollectConnect()
        }
        if (connectedNow) delegate?.tcpSocketDidConnect(this)
    }

    /**
     * Does no connection work: every argument is ignored and the delegate is told at once that the
     * socket is connected.
     */
    override fun connect(host: String, port: Int, secure: Boolean, sni: String?, allowInsecure: Boolean, alpn: List<String>) {
        delegate?.tcpSocketDidConnect(this)
    }

    override fun read(length: Long?) {
        stateLock.withLock {
            // A null or non-positive length means any available bytes: read(null) and read(0)
            // become Available, and read(5) becomes Length(5).
            readRequest = length?.takeIf { it > 0 }?.let { ReadRequest.Length(it.toInt()) } ?: ReadRequest.Available
            deliverOrReadEncrypted()
        }
        drainDeliveries()
    }

    override fun write(data: ByteArray) = write(data, null)

    override fun write(data: ByteArray, tag: Int?) {
        stateLock.withLock {
            if (!connected) {
                pendingAppData = pendingAppData + data
            } else {
                writeEncrypted(data, tag)
            }
        }
    }

    override fun read(toData: ByteArray) {
        // An empty delimiter returns without setting a request, so any earlier request stays in
        // place.
        if (toData.isEmpty()) return
        stateLock.withLock {
            readRequest = ReadRequest.Delimiter(toData)
            deliverOrReadEncrypted()
        }
        drainDeliveries()
    }

    override fun close() {
        runCatching { sslEngine.closeOutbound() }
        socket.close()
    }

    // Records already handed to the transport are still sent before it closes.
    override fun closeAfterWriting() {
        runCatching { sslEngine.closeOutbound() }
        socket.closeAfterWriting()
    }

    override fun tcpSocketDidConnect(socket: KLTCPBaseSocket) {
        val connectedNow = stateLock.withLock {
            runHandshakeAndCollectConnect()
        }
        if (connectedNow) delegate?.tcpSocketDidConnect(this)
    }

    override fun tcpSocketDidRead(socket: KLTCPBaseSocket, data: ByteArray) {
        val connectedNow = stateLock.withLock {
            rawReadPending = false
            val wasConnected = connected
            // Appended rather than replaced, because one TCP chunk can hold part of a record or
            // several records.
            encryptedReadBuffer = encryptedReadBuffer + data
            runCatching {
                // If the handshake finishes in this chunk, application records that followed it in
                // the same chunk are unwrapped in the same pass.
                if (!connected) driveHandshake()
                if (connected) readDecrypted()
                deliverOrReadEncrypted()
            }.onFailure(::fail)
            val justConnected = connected && !wasConnected
            // Hold delivery until the delegate has been told about the connection.
            if (justConnected) delivering = true
            justConnected
        }

        if (connectedNow) {
            try {
                // The connect notice must come before any data. If the delegate throws, delivering
                // is reset so later reads can still drain.
                delegate?.tcpSocketDidConnect(this)
            } catch (error: Throwable) {
                stateLock.withLock { delivering = false }
                throw error
            }
            // skipCheck is needed because delivering was already set above, and the normal check
            // would refuse to start.
            drainDeliveries(skipCheck = true)
        } else {
            drainDeliveries()
        }
    }

    override fun tcpSocketDidWrite(socket: KLTCPBaseSocket, written: Int, tag: Int?) {
        // Writes made before connection are handshake records, so they are not reported as
        // application writes.
        val isConnected = stateLock.withLock { connected }
        if (isConnected) delegate?.tcpSocketDidWrite(this, written, tag)
    }

    override fun tcpSocketDidClose(socket: KLTCPBaseSocket, e: Exception?) {
        delegate?.tcpSocketDidClose(this, e)
    }

    private fun readRaw() {
        if (rawReadPending) return
        rawReadPending = true
        socket.read()
    }

    private fun readDecrypted() {
        // Repeats while unwrap makes progress, stopping on an empty buffer, a partial record, or a
        // closed engine.
        while (unwrap(storeApplicationData = true)) {
            Unit
        }
    }

    private fun driveHandshake() {
        // The status is read again after each step, because wrap, unwrap and tasks each move the
        // engine to a new state.
        while (true) {
            when (sslEngine.handshakeStatus) {
                SSLEngineResult.HandshakeStatus.NEED_WRAP -> {
                    val out = wrap(byteArrayOf())
                    // Handshake records go straight to the inner socket with no tag, bypassing
                    // pendingAppData.
                    if (out.isNotEmpty()) socket.write(out, null)
                }
                SSLEngineResult.HandshakeStatus.NEED_UNWRAP,
                SSLEngineResult.HandshakeStatus.NEED_UNWRAP_AGAIN -> {
                    if (!unwrap(storeApplicationData = false)) {
                        // No full record is available yet, so more bytes are requested and the
                        // handshake resumes on the next tcpSocketDidRead.
                        readRaw()
                        return
                    }
                }
                SSLEngineResult.HandshakeStatus.NEED_TASK -> {
                    var task = sslEngine.delegatedTask
                    // Delegated tasks run synchronously on the calling thread while stateLock is
                    // held.
                    while (task != null) {
                        task.run()
                        task = sslEngine.delegatedTask
                    }
                }
                SSLEngineResult.HandshakeStatus.FINISHED,
                SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING -> {
                    // Runs only on the first completion, so queued plaintext is flushed once,
                    // ahead of any later write.
                    if (!connected) {
                        connected = true
                        val queued = pendingAppData
                        pendingAppData = byteArrayOf()
                        if (queued.isNotEmpty()) writeEncrypted(queued, null)
                    }
                    return
                }
            }
        }
    }

    /**
     * Each call processes at most one record and keeps any remaining bytes by slicing at the
     * packet position. With one and a half records buffered, the first call returns true and the
     * second gets BUFFER_UNDERFLOW, returns false, and keeps the partial record.
     */
    private fun unwrap(storeApplicationData: Boolean): Boolean {
        if (encryptedReadBuffer.isEmpty()) return false
        val packet = ByteBuffer.wrap(encryptedReadBuffer)
        val app = ByteBuffer.allocate(applicationBufferSize(sslEngine.session))
        val result = sslEngine.unwrap(packet, app)
        encryptedReadBuffer = encryptedReadBuffer.copyOfRange(
            packet.position(),
            encryptedReadBuffer.size,
        )

        return when (result.status) {
            SSLEngineResult.Status.BUFFER_UNDERFLOW -> false
            SSLEngineResult.Status.CLOSED -> {
                // Closes this socket, which closes the engine's outbound side and the inner
                // transport.
                close()
                false
            }
            SSLEngineResult.Status.BUFFER_OVERFLOW -> {
                throw SSLException("Server TLS unwrap application buffer overflow")
            }
            SSLEngineResult.Status.OK -> {
                app.flip()
                if (storeApplicationData && app.hasRemaining()) {
                    val plain = ByteArray(app.remaining())
                    app.get(plain)
                    decryptedReadBuffer = decryptedReadBuffer + plain
                }
                // An OK result that consumed and produced nothing returns false, so callers' loops
                // cannot spin.
                result.bytesConsumed() > 0 || result.bytesProduced() > 0
            }
        }
    }

    /**
     * Loops because one wrap call may consume only part of the input. Empty handshake input
     * returns after the first OK.
     */
    private fun wrap(plain: ByteArray): ByteArray {
        val input = ByteBuffer.wrap(plain)
        var output = ByteBuffer.allocate(packetBufferSize(sslEngine.session, plain.size))
        while (true) {
            val result = sslEngine.wrap(input, output)
            when (result.status) {
                SSLEngineResult.Status.OK -> {
                    if (!input.hasRemaining()) {
                        output.flip()
                        return ByteArray(output.remaining()).also(output::get)
                    }
                }
                SSLEngineResult.Status.BUFFER_OVERFLOW -> {
                    // Grows by at least one more packet beyond what has already been written,
                    // keeping the written bytes.
                    val grown = output.position() + sslEngine.session.packetBufferSize
                    output = growBuffer(output, grown)
                }
                // A closed engine yields an empty array, which writeEncrypted drops unless a tag
                // is given.
                SSLEngineResult.Status.CLOSED -> return byteArrayOf()
                SSLEngineResult.Status.BUFFER_UNDERFLOW -> {
                    throw SSLException("Server TLS wrap packet buffer underflow")
                }
            }
        }
    }

    /**
     * A satisfied request is queued for delivery outside the lock. Otherwise more raw bytes are
     * requested only after connection, since driveHandshake issues its own reads.
     */
    private fun deliverOrReadEncrypted() {
        val bytes = deliverFromDecryptedBuffer()
        if (bytes != null) {
            deliveryQueue.addLast(bytes)
            return
        }

        if (readRequest != null && connected) readRaw()
    }

    /**
     * Hands queued reads to the delegate **outside** [stateLock], with only one caller draining
     * [deliveryQueue] at a time.
     */
    private fun drainDeliveries(skipCheck: Boolean = false) {
        if (!skipCheck) {
            val canStart = stateLock.withLock {
                if (delivering || deliveryQueue.isEmpty()) {
                    return@withLock false
                }
                delivering = true
                true
            }
            if (!canStart) return
        }
        while (true) {
            val bytes = stateLock.withLock {
                val next = deliveryQueue.removeFirstOrNull()
                if (next == null) {
                    delivering = false
                }
                next
            } ?: break
            try {
                delegate?.tcpSocketDidRead(this, bytes)
            } catch (error: Throwable) {
                stateLock.withLock { delivering = false }
                throw error
            }
        }
    }

    private fun deliverFromDecryptedBuffer(): ByteArray? {
        val request = readRequest ?: return null
        val delivered = when (request) {
            ReadRequest.Available -> {
                // Available takes the whole decrypted buffer.
                val copy = decryptedReadBuffer
                if (copy.isEmpty()) return null
                copy
            }
            is ReadRequest.Length -> {
                if (decryptedReadBuffer.size < request.length) return null
                decryptedReadBuffer.copyOfRange(0, request.length)
            }
            is ReadRequest.Delimiter -> {
                val index = decryptedReadBuffer.findFirst(request.delimiter) ?: return null
                // Treats the returned index as the delimiter's start and includes the delimiter:
                // "ab\r\nc" with "\r\n" delivers "ab\r\n" and leaves "c".
                decryptedReadBuffer.copyOfRange(0, index + request.delimiter.size)
            }
        }
        decryptedReadBuffer = decryptedReadBuffer.copyOfRange(delivered.size, decryptedReadBuffer.size)
        readRequest = null
        return delivered
    }

    private fun writeEncrypted(data: ByteArray, tag: Int?) {
        val packet = wrap(data)
        // An empty packet is still passed down when a tag is given.
        if (packet.isEmpty() && tag == null) return
        socket.write(packet, tag)
    }

    // Called while [stateLock] is held; returns true if the handshake just completed this step.
    private fun runHandshakeAndCollectConnect(): Boolean {
        var didConnect = false
        runCatching {
            // wasConnected is captured so only the transition to connected returns true. Failures
            // go to fail and return false.
            val wasConnected = connected
            driveHandshake()
            didConnect = !wasConnected && connected
        }.onFailure(::fail)
        return didConnect
    }

    private fun fail(error: Throwable) {
        val level = KLLogLevel.Warning
        // Logs only when the warning level is within the file log level and some log section is
        // enabled.
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller(
                { "Server TLS socket failed: ${error::class.java.simpleName}: ${error.message.orEmpty()}" },
                level,
            )
        }
        close()
        // A Throwable that is not an Exception is wrapped in IllegalStateException to fit the
        // delegate's Exception parameter.
        delegate?.tcpSocketDidClose(
            this,
            (error as? Exception) ?: IllegalStateException(error),
        )
    }

    override val negotiatedApplicationProtocol: String?
        get() {
            val protocol = sslEngine.applicationProtocol ?: return null
            // SSLEngine gives an empty string when no protocol was negotiated, and that is
            // reported as null here too.
            return protocol.takeUnless { it.isBlank() }
        }

    companion object {
        private fun packetBufferSize(session: SSLSession, inputSize: Int): Int =
            maxOf(session.packetBufferSize, inputSize + 1024)

        private fun applicationBufferSize(session: SSLSession): Int =
            maxOf(session.applicationBufferSize, 16384)

        private fun growBuffer(buffer: ByteBuffer, required: Int): ByteBuffer {
            // Flipping and copying keep the bytes already written and leave the new buffer
            // positioned after them, so wrap appends. Capacity 17000 with 33709 required gives
            // max(34000, 33709) = 34000.
            val next = ByteBuffer.allocate(maxOf(buffer.capacity() * 2, required))
            buffer.flip()
            next.put(buffer)
            return next
        }
    }
}
