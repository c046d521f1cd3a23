/*
 * Wraps an already-created TCP socket and runs a TLS 1.3 client over it with
 * KLTLS13HandshakeEngine, so the owner sees a plain KLTCPBaseSocket that delivers plaintext. The
 * inner socket reports to this object, which moves from Init through ClientHelloSent to
 * Established, holds application writes until then, and decrypts incoming records into a
 * KLTLS13ReadBuffer that serves the owner's framed read requests. Most state is guarded by a
 * single lock, and every callback to the owner's delegate is queued as an owed call and run only
 * after the lock is released. The companion maps client fingerprint names to presets and decides
 * whether a socket gets wrapped, refused or left alone.
 */
package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.DNS.KLDNSManager
import com.CalreZa.KLNEKit.Manager.KLLogDeveloper
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogVerbose
import com.CalreZa.KLNEKit.Manager.KLLogWarning
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocketDelegate
import java.io.IOException
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * TLS client layered on an inner KLTCPBaseSocket; it is both the socket the owner uses and the
 * delegate of the inner socket, so traffic flows owner → encrypt → inner socket and inner socket →
 * decrypt → owner.
 */
open class KLuTLSSocket(
    private val socket: KLTCPBaseSocket,
    internal val peerName: String,
    private val skipVerify: Boolean,
    fingerprint: String,
    alpn: List<String>,
    private val echConfig: KLECHConfig? = null,
    private val echPublicName: String? = null,
    private val echEnabled: Boolean = false,
) : KLTCPBaseSocket(), KLTCPSocketDelegate {

    /**
     * skipVerify is applied twice: here to the engine, and again when completeHandshake calls
     * verifyServerCertificate.
     */
    internal val engine = KLTLS13HandshakeEngine(peerName, alpn, fingerprint).apply {
        this.skipPeerAuthentication = skipVerify
    }

    init {
        // From here on every connect, read, write and close callback of the inner socket lands in
        // this object's tcpSocketDid* methods.
        socket.delegate = this
    }

    override val sourceIPAddress: String? get() = socket.sourceIPAddress

    /**
     * The caller's TLS arguments are ignored: the inner socket is always opened without its own
     * TLS, with peerName, verification skipped and no ALPN, because TLS is done by this class. A
     * refused fingerprint never opens the transport; closing is set first so later callbacks are
     * ignored.
     */
    override fun connect(host: String, port: Int, useTLS: Boolean, tlsServerName: String?, skipCertVerification: Boolean, alpn: List<String>) {
        refusedFingerprint?.let { badName ->
            synchronized(lock) { closing = true }
            refuseConnection(this, badName, peerName)
            return
        }
        socket.connect(host, port, false, peerName, true, emptyList())
    }
    override val sourceAddressIsInsideTunnel: Boolean get() = socket.sourceAddressIsInsideTunnel

    /**
     * closing is set under the lock so that later read and failure paths stop. The close notice is
     * sent here only if the transport has already closed in record-at-a-time mode and that close
     * is still held back for draining.
     */
    override fun close() {
        val shouldReport: Boolean
        synchronized(lock) {
            closing = true
            shouldReport = transportClosed && !closeTold
        }
        // Called outside the lock; any callback it triggers takes the lock itself.
        socket.close()
        if (shouldReport) {
            try {
                synchronized(lock) { reportTransportClose() }
            } finally {
                makeOwedCalls()
            }
        }
    }

    override val supportsRawWriteSwitch: Boolean get() = true

    /**
     * Switches decryption to one record at a time on demand, so that ciphertext after the record
     * being read stays encrypted and a raw read switch can take it unchanged.
     */
    override fun prepareForRawReadSwitch(): Boolean {
        recordAtATime = true
        return true
    }

    /**
     * Zero or negative lengths ask for whatever data is available rather than a bounded chunk.
     */
    fun readDataToMaxLength(maxLength: Long) {
        if (maxLength <= 0L) { requestReadMode(KLTLS13ReadBuffer.Mode.Any, 0, null); return }
        requestReadMode(KLTLS13ReadBuffer.Mode.MaxLength, maxLength.toInt(), null)
    }

    /**
     * A null or non-positive length means any available data; otherwise the read completes only at
     * exactly that many bytes.
     */
    override fun read(length: Long?) {
        if (length != null && length > 0L) {
            requestReadMode(KLTLS13ReadBuffer.Mode.ExactLength, length.toInt(), null)
        } else {
            requestReadMode(KLTLS13ReadBuffer.Mode.Any, 0, null)
        }
    }

    /**
     * An empty delimiter cannot frame anything, so it falls back to any available data.
     */
    override fun read(toData: ByteArray) {
        if (toData.isEmpty()) { requestReadMode(KLTLS13ReadBuffer.Mode.Any, 0, null); return }
        requestReadMode(KLTLS13ReadBuffer.Mode.Delimiter, 0, toData)
    }

    override fun write(data: ByteArray) {
        write(data, null)
    }

    /**
     * Empty writes are dropped with no completion callback. The payload is copied, so the caller
     * may reuse its array. The raw flag is fixed now: a write queued before switchToRawWrite is
     * still encrypted even if it goes out after the switch.
     */
    override fun write(data: ByteArray, tag: Int?) {
        if (data.isEmpty()) return
        val copy = data.copyOf()
        try {
            synchronized(lock) {
                val w = PendingWrite(
                    payload = copy,
                    tag = tag,
                    tagged = true,
                    raw = rawWriteRequested
                )
                if (stage == Stage.Established) {
                    encryptAndSend(w)
                } else {
                    // Held until the handshake completes.
                    deferredWrites.addLast(w)
                }
            }
        } finally {
            // Runs in finally so delegate calls queued by encryptAndSend or by a failure still go
            // out if encryption throws.
            makeOwedCalls()
        }
    }

    /**
     * Only a volatile flag, set without the lock. It takes effect at the next record boundary, in
     * tcpSocketDidRead or fillFromHeldRecords.
     */
    override fun switchToRawRead() {
        rawRead = true
    }

    /**
     * Affects only writes made after this call; the log line is written once, on the first switch.
     */
    override fun switchToRawWrite() {
        try {
            synchronized(lock) {
                if (!rawWriteRequested) {
                    rawWriteRequested = true
                    KLLogVerbose {
                        "uTLS: writes go below TLS from here for ${KLLogManager.boundedString(peerName.ifBlank { "unknown host" }, 253)}"
                    }
                }
            }
        } finally {
            makeOwedCalls()
        }
    }

    override val host: String get() = socket.host
    override val port: Int get() = socket.port
    override val isClosed: Boolean get() = socket.isClosed

    val certificateVerifyVerified: Boolean
        get() = engine.certificateVerifyVerified

    val echAccepted: Boolean
        get() = engine.echAccepted

    val peerCertificateChainDER: List<ByteArray>
        get() = engine.peerCertificateChainDER

    override val negotiatedApplicationProtocol: String?
        get() = engine.negotiatedALPN

    /** 诊断/测试用口：把信任锚换成调用方加载的库。 */
    internal var trustAnchorsForTesting: KeyStore?
        get() = engine.trustAnchorsForTesting
        set(value) { engine.trustAnchorsForTesting = value }

    /**
     * Guards all handshake, buffer and queue state below; delegate calls are never made while it
     * is held.
     */
    private val lock = Any()
    /**
     * Plaintext waiting for the owner, plus the read request currently pending (mode, length,
     * delimiter).
     */
    private val readBuffer = KLTLS13ReadBuffer()
    /**
     * Application writes already handed to the inner socket, in send order, matched one-for-one
     * with its write completions.
     */
    private val pendingWrites = ArrayDeque<PendingWrite>()
    /**
     * At most one read is outstanding on the inner socket at a time.
     */
    private var transportReadPending = false
    /**
     * Delegate callbacks queued under the lock and run in order by makeOwedCalls.
     */
    private val owedCalls = ArrayDeque<Function0<*>>()
    private var makingOwedCalls = false
    /**
     * Set once the close notice has been queued, so the delegate hears about close at most once.
     */
    private var closeTold = false
    /**
     * Set when the peer's closing alert is seen; later reads are ignored and the close is reported
     * without an error.
     */
    private var peerClosedCleanly = false

    private var handshakeWatchdogArmed = false

    /**
     * Read only when the watchdog is armed, so changes after connect have no effect; non-positive
     * values fall back to the default.
     */
    var handshakeTimeoutSec: Double = DEFAULT_HANDSHAKE_TIMEOUT_SEC

    private var closing = false

    @Volatile
    private var rawRead = false

    private var rawWriteRequested = false

    /**
     * True once the transport has ended (or the peer sent its closing alert) while buffered data
     * may still need delivering.
     */
    private var transportClosed = false

    /**
     * Error held for the deferred close notice; a recorded failureReason takes precedence over it
     * when reporting.
     */
    private var transportCloseError: Exception? = null

    /**
     * equals and hashCode are overridden because the generated ones would compare the ByteArray by
     * identity; these compare payload contents.
     */
    data class PendingWrite(
        val payload: ByteArray,
        val tag: Int?,
        val tagged: Boolean,
        val raw: Boolean = false,
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is PendingWrite) return false
            if (!payload.contentEquals(other.payload)) return false
            if (tag != other.tag) return false
            if (tagged != other.tagged) return false
            return raw == other.raw
        }

        override fun hashCode(): Int {
            var result = payload.contentHashCode()
            result = 31 * result + (tag?.hashCode() ?: 0)
            result = 31 * result + tagged.hashCode()
            result = 31 * result + raw.hashCode()
            return result
        }
    }

    /**
     * Runs block under the lock, then always flushes owed calls, even when block throws or returns
     * early.
     */
    private fun <T> serialised(block: () -> T): T = try { synchronized(lock) { block() } } finally { makeOwedCalls() }

    private fun owe(call: Function0<*>) {
        owedCalls.addLast(call)
    }

    /**
     * Delegate calls are made outside the lock so the delegate can call back into this socket.
     * makingOwedCalls lets only one thread drain at a time; a second thread returns at once and
     * its queued calls are run by the thread already draining. A call that throws becomes a socket
     * failure, whose own queued close notice is picked up by this same loop.
     */
    private fun makeOwedCalls() {
        // Never re-enter while the same thread still holds the lock.
        if (Thread.holdsLock(lock)) return
        synchronized(lock) {
            if (makingOwedCalls || owedCalls.isEmpty()) return
            makingOwedCalls = true
        }

        while (true) {
            val call = synchronized(lock) {
                val next = owedCalls.removeFirstOrNull()
                if (next == null) {
                    makingOwedCalls = false
                }
                next
            }
            if (call == null) return

            try {
                call()
            } catch (t: Throwable) {
                synchronized(lock) { runCatching { fail(t) } }
            }
        }
    }

    /**
     * The first caller decides the error the delegate sees; later calls are ignored.
     */
    private fun oweClose(error: Exception?) {
        if (closeTold) return
        closeTold = true
        owe { deliverClose(error) }
    }

    private fun deliverClose(error: Exception?) {
        delegate?.tcpSocketDidClose(this, error)
    }

    @Volatile
    private var recordAtATime = false

    /**
     * The first swallowed internal write completion (the ClientHello) starts the first transport
     * read.
     */
    private var clientHelloSent = false

    /**
     * Ciphertext received but not yet decrypted; it can end partway through a record. Appending
     * always builds a new array.
     */
    private var encryptedRecordBuffer = ByteArray(0)

    private var stage: Stage = Stage.Init
    private var deferredWrites = ArrayDeque<PendingWrite>()

    /**
     * Counts handshake writes (ClientHello, retried hello, Finished) whose completions must be
     * swallowed rather than reported to the owner.
     */
    private var internalWritesInFlight = 0

    private val clientRandom = ByteArray(32)
    private val random = SecureRandom()

    /**
     * The first failure's reason and code are kept; close reports built later turn them into a
     * TLSException.
     */
    private var failureReason: String? = null
    private var failureCode: Int = ERROR_HANDSHAKE_FAILED

    /**
     * Created on the first raw pass and reused, so an alert split across reads is judged as a
     * whole; on transport close its finish() output is appended to the read buffer.
     */
    private var rawTail: KLOuterTLSAlertFilter? = null

    /** DNS-lookup 拉到的已选 ECHConfig。 */
    private var resolvedECHConfig: KLECHConfig? = null

    /**
     * Arms at most once per socket. The task is not cancelled on success; when it fires it checks,
     * under the lock, that the handshake is still unfinished and the socket is not closing.
     * Example: handshakeTimeoutSec 0 uses the default 20.0s, which is scheduled as 20000 ms; 1.5
     * becomes 1500 ms.
     */
    private fun armHandshakeWatchdog() {
        if (handshakeWatchdogArmed) return
        handshakeWatchdogArmed = true
        val timeoutSec = if (handshakeTimeoutSec > 0.0) handshakeTimeoutSec else DEFAULT_HANDSHAKE_TIMEOUT_SEC
        watchdogId.incrementAndGet()
        watchdogExecutor.schedule(Runnable {
            serialised {
                if (!closing && stage != Stage.Established) {
                    failWith("TLS handshake did not complete within ${timeoutSec}s", ERROR_HANDSHAKE_TIMEOUT)
                }
            }
        }, (timeoutSec * 1000).toLong(), TimeUnit.MILLISECONDS)
    }

    /**
     * A configured echConfig wins over one resolved over DNS. Fresh client random, session id and
     * a separate 32 random bytes for ECH are drawn on each call.
     */
    private fun startHandshakeResolved() {
        random.nextBytes(clientRandom)
        val sessionId = ByteArray(32).also { random.nextBytes(it) }
        var useConfig = echConfig ?: resolvedECHConfig
        if (useConfig != null) engine.configureECH(useConfig, ByteArray(32).also { random.nextBytes(it) }, echPublicName)
        val hello = engine.buildClientHelloHandshakeMessage(clientRandom, sessionId)
        val record = engine.tlsRecord(0x16, 0x0301, hello)
        // Stage and the internal-write count are updated before the write, so a completion that
        // arrives quickly is swallowed correctly.
        stage = Stage.ClientHelloSent
        internalWritesInFlight += 1
        KLLogVerbose {
            "uTLS: ClientHello sent (${record.size} bytes, fingerprint=${engine.profile}${if (useConfig != null) ", ECH" else ""})"
        }
        socket.write(record, null)
    }

    /**
     * Any exception from starting the handshake becomes a socket failure rather than escaping into
     * the inner socket.
     */
    override fun tcpSocketDidConnect(socket: KLTCPBaseSocket) {
        serialised { runCatching { startHandshake() }.onFailure { fail(it) } }
    }

    /**
     * Clears the outstanding-read flag first so later steps can issue the next transport read.
     * Before Established, bytes feed the handshake; in record-at-a-time mode they are held and
     * decoded only on demand; otherwise every complete record is decrypted at once.
     */
    override fun tcpSocketDidRead(socket: KLTCPBaseSocket, data: ByteArray) {
        serialised<Unit> {
            transportReadPending = false
            if (closing || peerClosedCleanly) return@serialised
            runCatching {
                when {
                    stage != Stage.Established -> advanceHandshake(data)
                    recordAtATime -> {
                        // Any already-held encryptedRecordBuffer bytes mean the stream is mid-record
                        // and the next record must still be decrypted in order.
                        if (rawRead && encryptedRecordBuffer.isEmpty()) {
                            // Raw switch is on and we are at a record boundary: the bytes pass
                            // through unchanged.
                            readBuffer.appendData(passRaw(data))
                        } else {
                            // Mid-record or with raw reading off, bytes are held so records are
                            // still decrypted in order.
                            encryptedRecordBuffer = encryptedRecordBuffer + data
                        }
                        pumpApplicationReads()
                    }
                    else -> {
                        encryptedRecordBuffer = encryptedRecordBuffer + data
                        decryptApplicationData()
                        pumpApplicationReads()
                    }
                }
            }.onFailure { fail(it) }
        }
    }

    /**
     * Handshake write completions are swallowed. Application completions pop the oldest pending
     * write and report the plaintext size and tag, not bytesWritten: a 10-byte payload sent as a
     * longer encrypted record is reported as 10.
     */
    override fun tcpSocketDidWrite(socket: KLTCPBaseSocket, bytesWritten: Int, tag: Int?) {
        serialised<Unit> {
            if (internalWritesInFlight > 0) {
                internalWritesInFlight -= 1
                if (!clientHelloSent) {
                    clientHelloSent = true
                    requestTransportRead()
                }
                return@serialised
            }

            val pending = if (pendingWrites.isNotEmpty()) pendingWrites.removeFirst() else null
            if (stage == Stage.Established) {
                owe { deliverWrite(pending, bytesWritten) }
            }
        }
    }

    private fun deliverWrite(pending: PendingWrite?, bytesWritten: Int) {
        delegate?.tcpSocketDidWrite(this, pending?.payload?.size ?: bytesWritten, pending?.tag)
    }

    /**
     * With a closing alert already seen, the transport error is dropped. In record-at-a-time mode
     * the close is held until reads drain. Otherwise any buffered plaintext with no read waiting
     * is delivered as one chunk before the close notice.
     */
    override fun tcpSocketDidClose(socket: KLTCPBaseSocket, transportCloseError: Exception?) {
        serialised<Unit> {
            if (closeTold) return@serialised
            val effectiveError = if (peerClosedCleanly) null else transportCloseError
            // In record-at-a-time mode the reads drain first; the close error is held until then.
            if (stage == Stage.Established && recordAtATime && !closing) {
                rawTail?.finish()?.let { readBuffer.appendData(it) }
                transportClosed = true
                this.transportCloseError = effectiveError
                runCatching { pumpApplicationReads() }.onFailure { fail(it) }
                return@serialised
            }
            if (stage == Stage.Established && !readBuffer.hasPendingRequest && readBuffer.bufferedLength > 0) {
                readBuffer.requestMode(KLTLS13ReadBuffer.Mode.Any, 0, null)
                readBuffer.takeSatisfiedChunk()?.let { owe { deliverPumpedRead(it) } }
            }
            // A recorded failure takes precedence over the transport's own error.
            val error = failureReason?.let { TLSException(code = failureCode, message = it) } ?: effectiveError
            oweClose(error)
        }
    }

    /**
     * Each retry is sent before processing resumes with empty input, which lets the engine go on
     * with bytes it already holds. An incomplete handshake just asks for more bytes.
     */
    private fun advanceHandshake(data: ByteArray) {
        engine.processHandshakeRecords(data)

        // Answer each HelloRetryRequest with a retried ClientHello and keep reading.
        while (engine.needsHelloRetry) {
            sendHelloRetryClientHello()
            engine.processHandshakeRecords(ByteArray(0))
        }

        if (!engine.handshakeComplete) {
            requestTransportRead()
            return
        }

        completeHandshake()
    }

    /**
     * The optional ChangeCipherSpec and the retried hello go out in a single inner write, counted
     * as one internal write.
     */
    private fun sendHelloRetryClientHello() {
        val hello = engine.buildHelloRetryClientHelloHandshakeMessage()
        // The middlebox ChangeCipherSpec, if any, goes in front of the retried hello.
        val mccs = engine.takeMiddleboxChangeCipherSpec() ?: ByteArray(0)
        val record = engine.tlsRecord(0x16, 0x0303, hello)
        internalWritesInFlight += 1
        KLLogVerbose {
            "uTLS: answering a HelloRetryRequest from ${KLLogManager.boundedString(peerName.ifBlank { "unknown host" }, 253)}"
        }
        socket.write(mccs + record, null)
    }

    /**
     * A non-null message from verifyServerCertificate is thrown; the caller's runCatching turns it
     * into a socket failure before any stage change. Stage becomes Established before the Finished
     * record is written, and onHandshakeComplete sends deferred writes after it on the same
     * socket, so Finished always leads them.
     */
    private fun completeHandshake() {
        if (skipVerify) {
            KLLogWarning {
                "uTLS: certificate verification skipped for ${peerName}"
            }
        }
        engine.verifyServerCertificate(peerName, skipVerify)?.let {
            throw IllegalArgumentException(it)
        }
        val finished = engine.buildClientFinishedRecord()
        internalWritesInFlight += 1
        stage = Stage.Established
        KLLogVerbose {
            "uTLS: established (fingerprint=${engine.profile}, certificateVerify=${engine.certificateVerifyVerified})"
        }
        socket.write(finished, null)
        onHandshakeComplete()
        // Bytes that followed the handshake are already application records; in record-at-a-time
        // mode they stay encrypted until a read needs them.
        val leftover = engine.takeUnconsumedBytes()
        if (leftover.isNotEmpty()) {
            encryptedRecordBuffer = leftover
            if (!recordAtATime) decryptApplicationData()
            pumpApplicationReads()
        }
    }

    /**
     * Stops at an incomplete record or after the peer's closing alert.
     */
    private fun decryptApplicationData() {
        while (decryptNextApplicationRecord()) {
        }
    }

    /**
     * Returns true when one whole record was consumed and more may follow. Records use a 5-byte
     * header with the type at byte 0 and the length at bytes 3–4; with length 100, 104 held bytes
     * return false and wait, while 105 consume the record and leave the rest held.
     */
    private fun decryptNextApplicationRecord(): Boolean {
        val bytes = encryptedRecordBuffer
        if (bytes.size < 5) return false
        val type = bytes[0].toInt() and 0xff
        val length = KLTLS13HandshakeEngine.uint16(bytes, 3)
        if (length > 0x4100) {
            // A record this large can never be accepted, so waiting for more bytes would hang
            // forever — fail the socket now.
            throw UndecryptableRecordException(IllegalArgumentException("TLS application record ciphertext is too long: $length"))
        }
        if (bytes.size < 5 + length) return false
        val record = bytes.copyOfRange(5, 5 + length)
        encryptedRecordBuffer = bytes.copyOfRange(5 + length, bytes.size)
        // Any failure to open the record counts as an undecryptable record.
        val plaintext = try {
            engine.openApplicationRecord(type, record)
        } catch (e: Exception) {
            throw UndecryptableRecordException(e)
        }
        if (plaintext.isNotEmpty()) {

            readBuffer.appendData(plaintext)
        }
        // Checked after every record, so bytes following the closing alert are never decrypted.
        if (engine.peerClosed) {
            noteCloseNotify()
            return false
        }
        return true
    }

    /**
     * Discards any ciphertext left over and marks the transport closed with no error, so the close
     * is reported cleanly once the reads drain.
     */
    private fun noteCloseNotify() {
        if (peerClosedCleanly) return
        peerClosedCleanly = true
        transportClosed = true
        transportCloseError = null
        encryptedRecordBuffer = ByteArray(0)
    }

    /** A TLS application record that could not be decrypted. */
    class UndecryptableRecordException(cause: Exception) :
        IOException("application record could not be decrypted", cause)

    /**
     * The watchdog is armed before the DNS lookup, so lookup time counts toward the handshake
     * timeout. The lookup callback runs under the lock and gives up if the socket closed
     * meanwhile; a missing or unusable config still proceeds with the handshake, only with no
     * resolved config.
     */
    private fun startHandshake() {
        armHandshakeWatchdog()
        // Without a configured ECHConfig, look one up over DNS first.
        if (echEnabled && echConfig == null) {
            val name = peerName.ifBlank { "unknown" }
            KLDNSManager.queryECHConfigForDomain(name) { b64 ->
                serialised<Unit> {
                    if (closing) return@serialised
                    if (!b64.isNullOrEmpty()) {
                        resolvedECHConfig = KLECHConfig.selectSupportedFromBase64(b64)
                        if (resolvedECHConfig == null) {
                            KLLogWarning {
                                "uTLS: $name published an ECHConfigList this build cannot use; sending GREASE-ECH only"
                            }
                        }
                    } else {
                        KLLogWarning {
                            "uTLS: no ECHConfig published for $name; the server name goes out in the clear"
                        }
                    }
                    runCatching { startHandshakeResolved() }.onFailure { fail(it) }
                }
            }
            return
        }
        startHandshakeResolved()
    }

    private fun deliverPumpedRead(data: ByteArray) {
        delegate?.tcpSocketDidRead(this, data)
    }

    /**
     * Queues at most one chunk: first one that satisfies the pending request, otherwise, when no
     * request is pending, everything buffered as a single chunk. Owed calls run in order, so it
     * reaches the delegate before the close notice.
     */
    private fun drainApplicationDataBeforeFailure() {
        if (stage != Stage.Established) return

        // Hand already-decrypted data to the delegate before the failure is reported.
        readBuffer.takeSatisfiedChunk()?.let { data ->
            if (data.isNotEmpty()) {
                owe { deliverFailureRead(data) }
                return
            }
        }
        if (!readBuffer.hasPendingRequest && readBuffer.bufferedLength > 0) {
            readBuffer.requestMode(KLTLS13ReadBuffer.Mode.Any, 0, null)
            readBuffer.takeSatisfiedChunk()?.takeIf { it.isNotEmpty() }?.let { data ->
                owe { deliverFailureRead(data) }
            }
        }
    }

    private fun deliverFailureRead(data: ByteArray) {
        delegate?.tcpSocketDidRead(this, data)
    }

    /**
     * Raw writes go out unchanged. The write is recorded before sending so its completion can be
     * matched to it; must be called under the lock.
     */
    private fun encryptAndSend(write: PendingWrite) {
        val record = if (write.raw) {
            write.payload
        } else {
            engine.encryptApplicationData(write.payload)
        }
        pendingWrites.addLast(write)
        socket.write(record, null)
    }

    /**
     * No new read is issued while one is outstanding, during closing or after the transport ended.
     */
    private fun requestTransportRead() {
        if (transportReadPending || closing || transportClosed) return
        transportReadPending = true
        socket.read()
    }

    /**
     * Ignored once closing, so only the first failure tears the socket down. Undecryptable records
     * log their own warning and pass fatalAlert so failWith does not log again.
     */
    private fun fail(t: Throwable) {
        if (closing) return
        if (t is UndecryptableRecordException) {
            // Logged here; failWith skips its own warning for this case.
            KLLogWarning {
                "uTLS: application record could not be decrypted, disconnecting for ${
                    KLLogManager.boundedString(peerName.ifBlank { "unknown host" }, 253)
                }"
            }
            failWith(t.message ?: "", ERROR_HANDSHAKE_FAILED, fatalAlert = true)
            return
        }
        KLLogWarning {
            "uTLS socket failed: ${t::class.java.simpleName}: ${t.message ?: ""}"
        }
        failWith(t.message ?: "TLS handshake failed", ERROR_HANDSHAKE_FAILED)
    }

    /**
     * Whether this call or the inner socket's close callback queues the close notice first, the
     * stored failureReason makes the delegate's error a TLSException with the first failure's
     * code.
     */
    private fun failWith(reason: String, code: Int, fatalAlert: Boolean = false) {
        if (failureReason == null) {
            failureReason = reason
            failureCode = code
        }
        if (!fatalAlert) {
            KLLogWarning {
                "uTLS: $reason for ${peerName.ifBlank { "unknown host" }}"
            }
        }
        // Flush already-decrypted bytes before the failure notice.
        drainApplicationDataBeforeFailure()
        // Tear the outer socket down and tell the owner.
        closing = true
        socket.close()
        oweClose(TLSException(code = code, message = reason))
    }

    /**
     * Decodes held records one at a time and stops as soon as any plaintext is buffered, so bytes
     * beyond that record stay encrypted. If raw reading is on, everything held passes through the
     * alert filter at once.
     */
    private fun fillFromHeldRecords() {
        while (encryptedRecordBuffer.isNotEmpty()) {
            if (rawRead) {
                // Held bytes go through unchanged once raw reading is on.
                val ciphertext = encryptedRecordBuffer
                encryptedRecordBuffer = ByteArray(0)
                readBuffer.appendData(passRaw(ciphertext))
                return
            }
            if (!decryptNextApplicationRecord() || readBuffer.bufferedLength > 0) return
        }
    }

    /**
     * The filter is built once from the engine. When it sees the server's closing alert, the
     * engine's peerClosed becomes true and the close is recorded as clean.
     */
    private fun passRaw(data: ByteArray): ByteArray {
        val filter = rawTail ?: KLOuterTLSAlertFilter(KLOuterTLSAlertFilter.judgedBy(engine)).also { rawTail = it }
        val out = filter.pass(data)
        if (engine.peerClosed) {
            KLLogDeveloper {
                "uTLS: dropped the server's closing alert behind the direct copy"
            }
            noteCloseNotify()
        }
        return out
    }

    /**
     * Delivers at most one chunk per call. When the buffer cannot satisfy the request, held
     * records are decoded in record-at-a-time mode; if that consumed bytes the loop retries,
     * otherwise it either reports a closed transport or asks for more bytes.
     */
    private fun pumpApplicationReads() {
        while (readBuffer.hasPendingRequest) {
            val chunk = readBuffer.takeSatisfiedChunk()
            if (chunk != null && chunk.isNotEmpty()) {
                // Delivery is owed; a transport close is queued behind it.
                owe { deliverPumpedRead(chunk) }
                reportTransportCloseIfDrained()
                return
            }
            if (readBuffer.isOverflowed) {
                failWith("a framed read exceeded its buffer limit", ERROR_READ_BUFFER_OVERFLOW)
                return
            }

            // Decode held records one at a time until the read can be fulfilled.
            val retained = encryptedRecordBuffer
            if (stage == Stage.Established && recordAtATime && retained.isNotEmpty()) {

                fillFromHeldRecords()

                // No held bytes were consumed means only part of a record is held, so more
                // transport bytes are needed.
                if (encryptedRecordBuffer.size < retained.size) continue
            }
            if (transportClosed) { reportTransportClose(); return }
            requestTransportRead()
            return
        }
        reportTransportCloseIfDrained()
    }

    /** Fires the deferred close notice with the held error. */
    private fun reportTransportClose() {
        // closing stops further reads, and dropping held ciphertext means nothing more is decoded
        // after the close notice.
        closing = true
        encryptedRecordBuffer = ByteArray(0)
        val error = failureReason?.let { TLSException(code = failureCode, message = it) } ?: transportCloseError
        oweClose(error)
    }

    /** Defers the close notice when buffered data is still draining; reports immediately when nothing is. */
    private fun reportTransportCloseIfDrained() {
        // Example: with the transport closed, 0 held ciphertext bytes and 0 buffered plaintext
        // bytes, the close is reported now; with 20 plaintext bytes still buffered, it waits until
        // a later pump delivers them.
        if (!transportClosed || closeTold) return
        if (closing || (encryptedRecordBuffer.isEmpty() && readBuffer.bufferedLength <= 0)) reportTransportClose()
    }

    /**
     * Ignored once closing. The new request may be satisfied at once from buffered data; the
     * delegate is called only after the lock is released.
     */
    private fun requestReadMode(mode: KLTLS13ReadBuffer.Mode, length: Int, delimiter: ByteArray?) {
        try {
            synchronized(lock) {
                if (closing) return
                readBuffer.requestMode(mode, length, delimiter)
                runCatching { pumpApplicationReads() }.onFailure { fail(it) }
            }
        } finally {
            makeOwedCalls()
        }
    }

    /**
     * The connect callback is queued before deferred writes go out, and those writes are sent in
     * the order the owner made them.
     */
    private fun onHandshakeComplete() {
        owe {
            delegate?.tcpSocketDidConnect(this)
        }
        while (deferredWrites.isNotEmpty()) encryptAndSend(deferredWrites.removeFirst())
    }

    companion object {
        /** Numeric failure code attached to uTLS-surfaced errors. */
        const val ERROR_HANDSHAKE_TIMEOUT = 100
        /**
         * Used for ordinary failures and for records that cannot be decrypted.
         */
        const val ERROR_HANDSHAKE_FAILED = 101
        /** A framed read exceeded its buffer limit. */
        const val ERROR_READ_BUFFER_OVERFLOW = 104
        /** Bound on the uTLS handshake when no positive timeout is set. */
        const val DEFAULT_HANDSHAKE_TIMEOUT_SEC = 20.0

        /** One shared thread runs every handshake watchdog. */
        private val watchdogExecutor: ScheduledExecutorService =
            Executors.newSingleThreadScheduledExecutor { runnable ->
                Thread(runnable, "KLuTLSSocket.Watchdog").apply { isDaemon = true }
            }

        private val watchdogId = AtomicInteger()

        /**
         * Runs [action] on the shared watchdog thread after [delayMs] milliseconds.
         */
        internal fun afterDelay(delayMs: Long, action: () -> Unit) {
            // Shares the single thread used by handshake watchdogs and refusal notices, so a slow
            // action delays them.
            watchdogExecutor.schedule(Runnable { action() }, delayMs, TimeUnit.MILLISECONDS)
        }

        /**
         * Keys are lowercase; every name maps to one of four profile strings. Lookups trim and
         * lowercase first.
         */
        private val PRESET_NAMES: Map<String, String> = buildMap {
            for (s in listOf(
                "chrome", "edge", "360", "qq", "android", "random", "randomized", "randomizednoalpn",
                "chrome120", "chrome_psk", "chrome_psk_shuffle", "chrome_padding_psk_shuffle", "chrome_pq", "chrome_pq_psk",
                "hellochrome_auto", "hellochrome_58", "hellochrome_62", "hellochrome_70", "hellochrome_72",
                "hellochrome_83", "hellochrome_87", "hellochrome_96", "hellochrome_100", "hellochrome_102",
                "hellochrome_106_shuffle", "hellochrome_120", "hellochrome_131", "hellochrome_100_psk", "hellochrome_112_psk_shuf",
                "hellochrome_114_padding_psk_shuf", "hellochrome_115_pq", "hellochrome_115_pq_psk", "hellochrome_120_pq",
                "helloedge_auto", "helloedge_85", "helloedge_106", "hello360_auto", "hello360_7_5",
                "hello360_11_0", "helloqq_auto", "helloqq_11_1", "helloandroid_11_okhttp", "hellorandomized",
                "hellorandomizedalpn", "hellorandomizednoalpn"
            )) put(s, "chrome")
            for (s in listOf("firefox", "firefox120", "hellofirefox_auto", "hellofirefox_55", "hellofirefox_56", "hellofirefox_63", "hellofirefox_65", "hellofirefox_99", "hellofirefox_102", "hellofirefox_105", "hellofirefox_120")) put(s, "firefox")
            for (s in listOf("safari", "safari16", "hellosafari_auto", "hellosafari_16_0")) put(s, "safari")
            for (s in listOf("ios", "helloios_auto", "helloios_11_1", "helloios_12_1", "helloios_13", "helloios_14")) put(s, "ios")
        }

        /**
         * Example: " RandomizedNoALPN " becomes "randomizednoalpn", which is a key; "none" is not
         * a key and gives null.
         */
        fun normalizedFingerprint(fingerprint: String?): String? {
            val raw = fingerprint?.trim()?.lowercase(Locale.ROOT) ?: return null
            return PRESET_NAMES[raw]
        }

        /** 已接受名集合内返 true。 */
        fun isSupportedFingerprintName(name: String?): Boolean = normalizedFingerprint(name) != null

        /** 名为 "none" 或 "unsafe" 时返 true。 */
        fun isNoneFingerprint(name: String?): Boolean {
            val normalized = name?.trim()?.lowercase(Locale.ROOT)
            return normalized == "none" || normalized == "unsafe"
        }

        /**
         * 拒绝条件：非空、非 `none` 且预设表中查不到。`none` 时返回 [isNoneAllowed]。
         */
        fun refusesFingerprint(name: String?, isNoneAllowed: Boolean = false): Boolean {
            // Null or blank names are never refused.
            if (name.isNullOrBlank()) return false
            if (isNoneFingerprint(name)) return isNoneAllowed
            // Any other name missing from the preset table is refused.
            return normalizedFingerprint(name) == null
        }

        /** 把 base64 ECHConfigList 解析为受支持的 ECHConfig（无则 null）。 */
        fun echConfigFromBase64(base64: String): KLECHConfig? = KLECHConfig.selectSupportedFromBase64(base64)

        /**
         * 判定 [fingerprint] 是否需改走 uTLS，并在需要时组建包装。
         *  - 名在预设表（大小写不敏感）→ 组包装。
         *  - 拒绝的名 → 组包装，但连接时拒绝。
         *  - 其它（空、`none` 等）→ null。
         */
        fun socketWrapping(
            socket: KLTCPBaseSocket,
            peerName: String?,
            skipVerify: Boolean,
            fingerprint: String?,
            alpn: List<String>,
            echConfig: KLECHConfig? = null,
            echPublicName: String? = null,
            echEnabled: Boolean = false,
        ): KLuTLSSocket? {
            // Called with the default isNoneAllowed, so "none", "unsafe", null and blank all
            // return null with no wrapper. An unknown name such as "xyz" gets a wrapper that
            // refuses on connect, and a preset name gets a full wrapper with its ECH settings.
            val normalized = normalizedFingerprint(fingerprint)
            if (normalized == null && !refusesFingerprint(fingerprint)) {
                if (echEnabled) {
                    KLLogWarning {
                        "uTLS: ECH requested for ${KLLogManager.boundedString(if (peerName.isNullOrBlank()) "unknown host" else peerName, 253)} but no client fingerprint is set; ECH needs this stack, so the server name goes out in the clear"
                    }
                }
                return null
            }
            if (normalized == null) {
                // Gets a fixed preset and no ECH settings; it never handshakes, because connect
                // checks refusedFingerprint first.
                return KLuTLSSocket(socket, peerName.orEmpty(), skipVerify, "chrome", alpn).also {
                    it.refusedFingerprint = fingerprint
                }
            }
            return KLuTLSSocket(socket, peerName.orEmpty(), skipVerify, normalized, alpn, echConfig, echPublicName, echEnabled)
        }

        /**
         * 拒绝连接：记录警告，并在 watchdog 线程上以 KLClientFingerprintRefusedException 通知关闭。
         */
        internal fun refuseConnection(owner: KLTCPBaseSocket, fingerprintName: String?, host: String?) {
            // The close notice is sent on the watchdog thread, so the delegate hears it
            // asynchronously rather than from inside the caller's connect call.
            KLLogWarning {
                "uTLS: unsupported client fingerprint '${
                    KLLogManager.boundedString(fingerprintName, 64)
                }' for ${
                    KLLogManager.boundedString((if (host.isNullOrBlank()) "unknown host" else host), 253)
                }; the connection is refused"
            }
            // A null name is reported as an empty string.
            val error = KLClientFingerprintRefusedException(fingerprintName ?: "")
            watchdogExecutor.execute { notifyRefused(owner, error) }
        }

        private fun notifyRefused(cooperating: KLTCPBaseSocket, error: KLClientFingerprintRefusedException) {
            cooperating.delegate?.tcpSocketDidClose(cooperating, error)
        }
    }

    /**
     * Set only by socketWrapping; when non-null, connect refuses instead of opening the transport.
     */
    private var refusedFingerprint: String? = null

    enum class Stage { Init, ClientHelloSent, Handshake, Established }

    /**
     * The code is kept only in the message text, for example "uTLS error 100: TLS handshake did
     * not complete within 20.0s".
     */
    class TLSException(code: Int, message: String) : Exception("uTLS error $code: $message")
}
