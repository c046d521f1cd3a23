package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocketDelegate
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLEngineResult
import javax.net.ssl.SSLException
import javax.net.ssl.X509TrustManager

/**
 * A TLS client socket over [socket] with XTLS direct copy: once a whole inner application-data
 * record has passed in a direction, later bytes in that direction go below this TLS layer
 * unchanged.
 *
 * @param offersTLS13 `true` builds the context over protocol `TLS`; `false` builds a `TLSv1.2`
 *   context. The engine enables both 1.3 and 1.2, and direct copy stays on only when a 1.3
 *   handshake is negotiated.
 */
class KLEXTLSSocket(
    private val socket: KLTCPBaseSocket,
    // Jump value handed to the recorder with client plaintext.
    private val clientJumpProvider: (ByteArray) -> Int = { 0 },
    // Jump value handed to the recorder with server plaintext.
    private val serverJumpProvider: (ByteArray) -> Int = { 0 },
    private val directCopy: Boolean = true,
    private val offersTLS13: Boolean = true,
    // Drops a trailing outer alert once reads went raw without an explicit raw-read switch.
    internal val dropsTrailingOuterAlert: Boolean = false
) : KLTCPBaseSocket(), KLTCPSocketDelegate {

    override val host: String
        get() = socket.host

    override val port: Int
        get() = socket.port

    /** See [KLTCPBaseSocket.sourceAddressIsInsideTunnel]; forwards from the carried socket. */
    override val sourceAddressIsInsideTunnel: Boolean
        get() = socket.sourceAddressIsInsideTunnel

    /** See [KLTCPBaseSocket.sourceIPAddress]; forwards from the carried socket. */
    override val sourceIPAddress: String?
        get() = socket.sourceIPAddress

    private var engine: SSLEngine? = null
    @Volatile
    private var failureError: Exception? = null
    private var connected = false

    /** Inbound ciphertext accumulated until a full TLS record can be decrypted. */
    private var encryptedReadBuffer: ByteArray = byteArrayOf()

    /** Plaintext the caller wrote before the handshake completed; flushed once connected. */
    private var pendingAppData: ByteArray = byteArrayOf()

    /** Raw bytes the caller wrote after a raw-write switch but before writes opened. */
    private var pendingRawAppData: ByteArray = byteArrayOf()

    /** Guard against overlapping raw reads on the underlying socket. */
    private val transportReadPending = AtomicBoolean(false)

    /** For each write to the socket, whether its completion is reported to the delegate. */
    private val writeReports = ArrayDeque<Boolean>()

    // XTLS direct-copy state; starts as [directCopy].
    @Volatile
    private var rprx = directCopy
    private val handshakeLock = Any()

    // Inner record tracking per direction.
    private var readCount = 0
    private var readTotal = 0
    private var readTries = 0
    private var writeCount = 0
    private var writeTotal = 0
    private var writeTries = 0

    /** Client→server recorder over the inner plaintext. */
    private val tlsChecker = KLTLSChecker()

    /** `true` once outbound goes raw, below the inner SSLEngine (no extra wrap). */
    @Volatile
    private var writeRaw = false

    /** `true` once a raw-write switch was requested; applied when writes open. */
    private var rawWriteRequested = false

    /** `true` once the handshake finished and queued data was flushed. */
    private var writesOpen = false

    /** `true` once inbound bypasses the inner unwrap after a whole inner record was seen. */
    @Volatile
    private var readRaw = false

    /** `true` once the caller switched reads to raw. */
    @Volatile
    private var rawRead = false

    /** `true` once the engine consumed the peer's closing alert after the raw switch. */
    @Volatile
    private var outerClosedCleanly = false

    /** `true` once trying outer records on the engine has failed; no further tries. */
    private var outerTrialSpent = false

    private var rawTail: KLOuterTLSAlertFilter? = null
    private var rawTailMade = false

    override fun prepareForRawReadSwitch(): Boolean = true

    init {
        socket.delegate = this
    }

    override val supportsRawWriteSwitch: Boolean
        get() = true

    override val isClosed: Boolean
        get() = socket.isClosed

    /**
     * Builds the engine against [peerName] on an already connected socket and starts the
     * handshake; a failure closes this socket.
     */
    fun startHandshakeOnConnectedSocket(peerName: String, port: Int, insecure: Boolean, alpn: List<String>) {
        prepareClientEngine(peerName, port, peerName, insecure, alpn)
        try {
            driveHandshake()
        } catch (e: Throwable) {
            fail(e)
        }
    }

    override fun connect(host: String, targetPort: Int, useTLS: Boolean, sni: String?, skipCertificateVerification: Boolean, alpn: List<String>) {
        prepareClientEngine(host, targetPort, sni, skipCertificateVerification, alpn)
        socket.connect(host, targetPort, false, sni, skipCertificateVerification, emptyList())
    }

    /**
     * Builds the client engine for [sni] (or [peerHost] without one) and begins the handshake.
     */
    private fun prepareClientEngine(peerHost: String, peerPort: Int, sni: String?, skipCertificateVerification: Boolean, applicationProtocols: List<String>) {
        val sslEngine = sslContext(skipCertificateVerification).createSSLEngine(sni ?: peerHost, peerPort)
        sslEngine.useClientMode = true
        sslEngine.enabledProtocols = arrayOf("TLSv1.3", "TLSv1.2")
        configureParameters(sslEngine, applicationProtocols, skipCertificateVerification)
        sslEngine.beginHandshake()
        engine = sslEngine
    }

    override fun read(length: Long?) {
        requestTransportRead()
    }

    override fun write(data: ByteArray) {
        write(data, null)
    }

    /**
     * Before the handshake completes, application data is queued (raw or for wrapping, as
     * requested); once writes open, it goes out right away.
     */
    @Synchronized
    override fun write(data: ByteArray, tag: Int?) {
        if (!writesOpen) {
            if (rawWriteRequested) pendingRawAppData = pendingRawAppData + data else pendingAppData = pendingAppData + data
            return
        }
        writeEncrypted(data, tag)
    }

    override fun read(toData: ByteArray) {
        requestTransportRead()
    }

    fun recordClientPlaintextForXTLS(data: ByteArray): KLTLSAppendResult = tlsChecker.appendClientData(data, this.clientJumpProvider.invoke(data))

    fun recordServerPlaintextForXTLS(data: ByteArray): KLTLSAppendResult = tlsChecker.appendServerData(data, this.serverJumpProvider.invoke(data))

    override val negotiatedApplicationProtocol: String?
        get() = engine?.applicationProtocol?.takeUnless { it.isBlank() }

    internal fun sslContext(skipCertificateVerification: Boolean): SSLContext = sharedContexts.computeIfAbsent(
        ((if (skipCertificateVerification) 1 else 0) or (if (offersTLS13) 2 else 0))
    ) create@{
        // Protocol TLS so 1.3 is offered; the engine still enables only 1.3/1.2.
        val context = SSLContext.getInstance(if (this.offersTLS13) "TLS" else "TLSv1.2")
        if (skipCertificateVerification) {
            val trustAll = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
                override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
                override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
            }
            context.init(null, arrayOf(trustAll), SecureRandom())
        } else {
            context.init(null, null, null)
        }
        context
    }

    @Synchronized
    private fun openWrites() {
        if (writesOpen) return

        val queued = pendingAppData
        pendingAppData = byteArrayOf()
        if (queued.isNotEmpty()) writeEncrypted(queued, null)

        if (rawWriteRequested) {
            // A raw switch requested during the handshake takes effect before the queued raw bytes.
            writeRaw = true
            val raw = pendingRawAppData
            pendingRawAppData = byteArrayOf()
            if (raw.isNotEmpty()) writeToSocket(raw, null, true)
        }
        writesOpen = true
    }

    /**
     * Drives the handshake as far as the buffered ciphertext allows, writing every handshake
     * record to the socket. Once finished, flips `connected`, reports the connection and
     * drains any queued application data.
     */
    private fun driveHandshake() {
        val sslEngine = engine ?: return
        while (true) {
            when (sslEngine.handshakeStatus) {
                SSLEngineResult.HandshakeStatus.NEED_WRAP -> {
                    val packet = wrap(sslEngine, byteArrayOf())
                    if (packet.isNotEmpty()) writeToSocket(packet, null, false)
                }
                SSLEngineResult.HandshakeStatus.NEED_UNWRAP, SSLEngineResult.HandshakeStatus.NEED_UNWRAP_AGAIN -> {
                    if (!unwrap(sslEngine, emitApplicationData = false)) {
                        requestTransportRead()
                        return
                    }
                }
                SSLEngineResult.HandshakeStatus.NEED_TASK -> {
                    var task = sslEngine.delegatedTask
                    while (task != null) {
                        task.run()
                        task = sslEngine.delegatedTask
                    }
                }
                SSLEngineResult.HandshakeStatus.FINISHED, SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING -> {
                    if (!connected) {
                        connected = true
                        // A server that did not select 1.3 leaves direct copy off.
                        if (sslEngine.session.protocol != "TLSv1.3") rprx = false
                        delegate?.tcpSocketDidConnect(this)
                        openWrites()
                    }
                    return
                }
            }
        }
    }

    override fun tcpSocketDidConnect(socket: KLTCPBaseSocket) {
        try {
            driveHandshake()
        } catch (e: Throwable) {
            fail(e)
        }
    }

    private fun fail(error: Throwable) {
        val level = KLLogLevel.Warning
        if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
            KLLogManager.logFromCaller({ "XTLS socket failed: ${error.javaClass.simpleName}: ${error.localizedMessage}" }, level)
        }
        val reported = error as? Exception ?: IllegalStateException(error)
        failureError = reported
        close()
        delegate?.tcpSocketDidClose(this, reported)
    }

    override fun tcpSocketDidWrite(socket: KLTCPBaseSocket, length: Int, tag: Int?) {
        // Handshake writes are not reported; unknown completions are.
        val reportsTag = synchronized(writeReports) { writeReports.removeFirstOrNull() ?: true }
        if (reportsTag) delegate?.tcpSocketDidWrite(this, length, tag)
    }

    /**
     * Reader thread. Before any raw switch, the bytes go through the inner TLS (under
     * [handshakeLock] until connected); afterwards, buffered and new bytes are forwarded raw.
     */
    override fun tcpSocketDidRead(socket: KLTCPBaseSocket, data: ByteArray) {
        transportReadPending.set(false)
        if (rawRead || readRaw) {
            val drained = encryptedReadBuffer
            encryptedReadBuffer = byteArrayOf()
            deliverRaw(drained + data)
            return
        }
        if (!connected) {
            synchronized(handshakeLock) { readEncrypted(data) }
            return
        }
        readEncrypted(data)
    }

    /**
     * Appends [data] to the ciphertext backlog and drives the inner TLS: the handshake before
     * [connected], then decrypt and deliver. Re-arms the transport read while ciphertext is
     * left over or an established read delivered nothing.
     */
    private fun readEncrypted(data: ByteArray) {
        encryptedReadBuffer += data
        try {
            val wasConnected = connected
            if (!wasConnected) driveHandshake()
            if (connected) {
                handedUp = false
                readDecrypted()
                if (encryptedReadBuffer.isNotEmpty() || wasConnected && !handedUp && !rawRead && !readRaw) requestTransportRead()
            }
        } catch (e: Throwable) {
            fail(e)
        }
    }

    /**
     * Unwraps buffered ciphertext and delivers the plaintext. Once reads went raw, leftover
     * ciphertext is forwarded raw and the loop stops.
     */
    private fun readDecrypted() {
        val sslEngine = engine ?: return
        do {
            if (!unwrap(sslEngine, emitApplicationData = true)) return
            if (rawRead || readRaw) {
                val leftover = encryptedReadBuffer
                if (leftover.isNotEmpty()) {
                    encryptedReadBuffer = byteArrayOf()
                    deliverRaw(leftover)
                    return
                }
            }
        } while (!rawRead && !readRaw)
    }

    // Set when a read pass handed plaintext to the delegate.
    private var handedUp = false

    /**
     * Unwraps one packet from the accumulated buffer. With [emitApplicationData], decrypted
     * plaintext is noted for XTLS and then delivered to the delegate. Returns `false` when
     * nothing could be unwrapped or the engine closed.
     */
    private fun unwrap(sslEngine: SSLEngine, emitApplicationData: Boolean): Boolean {
        if (encryptedReadBuffer.isEmpty()) return false
        val source = ByteBuffer.wrap(encryptedReadBuffer)
        val target = ByteBuffer.allocate(applicationBufferSize(sslEngine.session))
        val result = sslEngine.unwrap(source, target)
        encryptedReadBuffer = encryptedReadBuffer.copyOfRange(source.position(), encryptedReadBuffer.size)

        return when (result.status) {
            SSLEngineResult.Status.OK -> {
                target.flip()
                if (emitApplicationData && target.hasRemaining()) {
                    val plaintext = ByteArray(target.remaining())
                    target.get(plaintext)
                    noteReadRecordForXTLS(plaintext)
                    handedUp = true
                    delegate?.tcpSocketDidRead(this, plaintext)
                }
                result.bytesConsumed() > 0 || result.bytesProduced() > 0
            }
            SSLEngineResult.Status.BUFFER_UNDERFLOW -> false
            SSLEngineResult.Status.BUFFER_OVERFLOW -> throw SSLException("XTLS unwrap application buffer overflow")
            SSLEngineResult.Status.CLOSED -> {
                close()
                false
            }
        }
    }

    /** Wraps [cleartext] and returns the produced ciphertext; empty once the engine is closed. */
    private fun wrap(sslEngine: SSLEngine, cleartext: ByteArray): ByteArray {
        val source = ByteBuffer.wrap(cleartext)
        var target = ByteBuffer.allocate(packetBufferSize(sslEngine.session, cleartext.size))
        while (true) {
            val result = sslEngine.wrap(source, target)
            when (result.status) {
                SSLEngineResult.Status.OK -> {
                    if (!source.hasRemaining()) {
                        target.flip()
                        val outbound = ByteArray(target.remaining())
                        target.get(outbound)
                        return outbound
                    }
                }
                SSLEngineResult.Status.BUFFER_OVERFLOW -> {
                    val produced = target.position()
                    target = growBuffer(target, produced + sslEngine.session.packetBufferSize)
                }
                SSLEngineResult.Status.BUFFER_UNDERFLOW -> throw SSLException("XTLS wrap packet buffer underflow")
                SSLEngineResult.Status.CLOSED -> return byteArrayOf()
            }
        }
    }

    /**
     * Wraps one outbound record fragment and appends its ciphertext to [out].
     * Returns the bytes consumed, or -1 once the engine is closed.
     */
    private fun wrapRecord(sslEngine: SSLEngine, data: ByteArray, offset: Int, length: Int, out: ByteArrayOutputStream): Int {
        val source = ByteBuffer.wrap(data, offset, length)
        var target = ByteBuffer.allocate(packetBufferSize(sslEngine.session, length))
        while (true) {
            val result = sslEngine.wrap(source, target)
            when (result.status) {
                SSLEngineResult.Status.OK -> {
                    out.write(target.array(), 0, target.position())
                    return result.bytesConsumed()
                }
                SSLEngineResult.Status.BUFFER_OVERFLOW -> {
                    val capacity = target.capacity()
                    target = ByteBuffer.allocate(sslEngine.session.packetBufferSize + capacity)
                }
                SSLEngineResult.Status.BUFFER_UNDERFLOW -> throw SSLException("XTLS wrap packet buffer underflow")
                SSLEngineResult.Status.CLOSED -> return -1
            }
        }
    }

    override fun switchToRawRead() {
        rawRead = true
    }

    /**
     * Switches writes below TLS. Takes effect right away when writes are open, otherwise when
     * they open. Irreversible.
     */
    @Synchronized
    override fun switchToRawWrite() {
        if (rawWriteRequested) return
        rawWriteRequested = true
        if (writesOpen) writeRaw = true
        val level = KLLogLevel.Verbose
        if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
            KLLogManager.logFromCaller({
                val peerHost = engine?.peerHost ?: socket.host
                "XTLS socket: writes go below TLS from here for ${KLLogManager.boundedString(peerHost, 253)}"
            }, level)
        }
    }

    override fun close() {
        runCatching { engine?.closeOutbound() }
        socket.close()
    }

    override fun tcpSocketDidClose(socket: KLTCPBaseSocket, error: Exception?) {
        // Bytes the raw tail filter still holds are delivered before the close.
        val trailing = rawTail?.finish() ?: byteArrayOf()

        if (trailing.isNotEmpty()) delegate?.tcpSocketDidRead(this, trailing)

        val failure = if (connected) failureError else synchronized(handshakeLock) { failureError }
        delegate?.tcpSocketDidClose(this, failure ?: if (outerClosedCleanly) null else error)
    }

    /** Client-side XTLS state, for diagnostics. */
    val clientXTLSState: KLTLSXTLSState
        get() = xtlsState(writeRaw, writeTotal)

    val serverXTLSState: KLTLSXTLSState
        get() = xtlsState(readRaw, readTotal)

    private fun xtlsState(raw: Boolean, inferredRecordLength: Int) = when {
        raw -> KLTLSXTLSState.ApplicationData
        !rprx -> KLTLSXTLSState.NotAvailable
        inferredRecordLength != 0 -> KLTLSXTLSState.FirstApplicationData
        else -> KLTLSXTLSState.Unknown
    }

    /** Writes [data] to the underlying socket, remembering whether its completion is reported. */
    private fun writeToSocket(data: ByteArray, tag: Int?, reportsTag: Boolean) {
        synchronized(writeReports) { writeReports.addLast(reportsTag) }
        socket.write(data, tag)
    }

    /**
     * Tries the last outer record on the engine once writes went raw: 1 when the engine takes
     * it whole or closes on it, 0 otherwise, null when there is nothing to try.
     */
    private fun outerAlertsAtTheEnd(records: List<ByteArray>): Int? {
        val sslEngine = engine ?: return null
        if (outerTrialSpent || !writeRaw) return null
        val alert = records.last()
        return try {
            val result = sslEngine.unwrap(ByteBuffer.wrap(alert), ByteBuffer.allocate(applicationBufferSize(sslEngine.session)))
            if (result.status != SSLEngineResult.Status.CLOSED && result.bytesConsumed() != alert.size) {
                0
            } else {
                if (sslEngine.isInboundDone) outerClosedCleanly = true
                val level = KLLogLevel.Developer
                if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                    KLLogManager.logFromCaller({ "XTLS socket: dropped the server's closing alert behind the direct copy" }, level)
                }
                1
            }
        } catch (_: Exception) {
            outerTrialSpent = true
            0
        }
    }

    private fun deliverRaw(data: ByteArray) {
        val delivered = rawTailFilter()?.pass(data) ?: data

        if (delivered.isNotEmpty()) delegate?.tcpSocketDidRead(this, delivered) else requestTransportRead()
    }

    /** Builds the raw tail filter on first use, from the raw-read state at that moment. */
    private fun rawTailFilter(): KLOuterTLSAlertFilter? {
        if (!rawTailMade) {
            rawTailMade = true
            rawTail = if (rawRead) {
                KLOuterTLSAlertFilter(::outerAlertsAtTheEnd)
            } else if (readRaw && dropsTrailingOuterAlert) {
                KLOuterTLSAlertFilter({ null }, true)
            } else null
        }
        return rawTail
    }

    private fun requestTransportRead() {
        if (transportReadPending.compareAndSet(false, true)) socket.read()
    }

    private fun applicationBufferSize(session: javax.net.ssl.SSLSession): Int = maxOf(session.applicationBufferSize, 16_384)

    private fun packetBufferSize(session: javax.net.ssl.SSLSession, payloadSize: Int): Int = maxOf(session.packetBufferSize, payloadSize + 1_024)

    /**
     * Sets ALPN and keeps HTTPS endpoint-identification on normal verified chains. Skipping
     * certificate verification leaves hostname verification disabled too; otherwise a context
     * that accepts every certificate could still reject the connection for a host mismatch.
     */
    private fun configureParameters(sslEngine: SSLEngine, applicationProtocols: List<String>, skipCertificateVerification: Boolean) {
        if (!skipCertificateVerification) {
            val verified = sslEngine.sslParameters
            verified.endpointIdentificationAlgorithm = "HTTPS"
            sslEngine.sslParameters = verified
        }
        runCatching {
            val parameters = sslEngine.sslParameters
            val protocols = applicationProtocols.filter { !it.isBlank() }
            if (protocols.isNotEmpty()) parameters.applicationProtocols = protocols.toTypedArray()
            sslEngine.sslParameters = parameters
        }.onFailure {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                KLLogManager.logFromCaller({ "Configure XTLS SSL parameters failed: ${it.localizedMessage}" }, level)
            }
        }
    }

    /**
     * Grows a buffer to at least [minimumCapacity] (or double its capacity), keeping the written
     * contents by flip+put; the position ends after them, so the next `wrap` continues there.
     */
    private fun growBuffer(source: ByteBuffer, minimumCapacity: Int): ByteBuffer {
        val target = ByteBuffer.allocate(maxOf(source.capacity() * 2, minimumCapacity))
        source.flip()
        target.put(source)
        return target
    }

    /** Peeks an inner TLS 1.2-framed application-data record header at [start]: a sane length gives the total record size, else 0. */
    private fun innerRecordLength(data: ByteArray, start: Int): Int {
        if (data[start] != 23.toByte() || data[start + 1] != 3.toByte() || data[start + 2] != 3.toByte()) return 0
        val length = (((data[start + 3].toInt() and 0xFF) shl 8) or (data[start + 4].toInt() and 0xFF))
        if (length > XTLS_INNER_RECORD_MAX) return 0
        return TLS_RECORD_HEADER_LENGTH + length
    }

    /**
     * Tracks decrypted inbound plaintext: once the first inner record has been read whole,
     * later inbound goes raw. Gives up after [XTLS_RECORD_TRIES] chunks without a record header.
     */
    private fun noteReadRecordForXTLS(data: ByteArray) {
        if (!rprx) return
        if (readTotal == 0 && data.size >= TLS_RECORD_HEADER_LENGTH) {
            val recordLength = innerRecordLength(data, 0)
            when {
                recordLength != 0 -> { readTotal = recordLength; readTries = 0; readCount = 0 }
                ++readTries == XTLS_RECORD_TRIES -> { rprx = false; return }
            }
        }
        if (readTotal != 0) {
            readCount += data.size
            if (readCount == readTotal) readRaw = true
        }
    }

    private fun writeEncrypted(data: ByteArray, tag: Int?) {
        writeDirectOrEncryptedForXTLS(data, tag)
    }

    /**
     * Writes [data] raw once writes went raw. With direct copy on, wraps it record by record
     * so the first inner record ends exactly at a wrap boundary, after which the rest goes
     * raw; otherwise wraps it whole.
     */
    fun writeDirectOrEncryptedForXTLS(data: ByteArray, tag: Int?) {
        val sslEngine = engine ?: return
        if (writeRaw) {
            writeToSocket(data, tag, true)
            return
        }
        if (rprx) {
            val out = ByteArrayOutputStream()
            var offset = 0
            while (offset < data.size) {
                if (writeRaw) {
                    out.write(data, offset, data.size - offset)
                    break
                }
                var length = data.size - offset
                val recordLength = if (rprx && writeTotal == 0 && length >= TLS_RECORD_HEADER_LENGTH) innerRecordLength(data, offset) else 0
                val remainingInRecord = if (writeTotal != 0) writeTotal - writeCount else recordLength
                if (rprx && remainingInRecord != 0) length = minOf(length, remainingInRecord)
                val sizeBefore = out.size()
                val consumed = wrapRecord(sslEngine, data, offset, length, out)
                if (consumed < 0) break
                if (consumed == 0) {
                    if (out.size() == sizeBefore) throw SSLException("XTLS wrap made no progress")
                } else {
                    if (rprx && writeTotal == 0 && consumed >= TLS_RECORD_HEADER_LENGTH) {
                        if (recordLength != 0) {
                            writeTotal = recordLength
                            writeTries = 0
                            writeCount = 0
                        } else if (++writeTries == XTLS_RECORD_TRIES) {
                            rprx = false
                        }
                    }
                    if (rprx && writeTotal != 0) {
                        writeCount += consumed
                        if (writeCount == writeTotal) writeRaw = true
                    }
                    offset += consumed
                }
            }
            if (out.size() > 0) writeToSocket(out.toByteArray(), tag, true)
            return
        }
        val packet = wrap(sslEngine, data)
        if (packet.isNotEmpty()) writeToSocket(packet, tag, true)
    }

    companion object {
        /** Shared contexts keyed by the TLS 1.3 offer bit and the skip-verification bit. */
        val sharedContexts = ConcurrentHashMap<Int, SSLContext>()

        /** TLS record = 5-byte header + body. */
        const val TLS_RECORD_HEADER_LENGTH = 5
        // Largest inner record body length accepted when looking for the first inner record.
        const val XTLS_INNER_RECORD_MAX = 16_640
        const val XTLS_RECORD_TRIES = 10
    }
}
