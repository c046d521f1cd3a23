/*
 * Runs a client for the shadow-tls style protocol over a raw TCP socket. It performs a TLS 1.3
 * handshake with a cover server through KLTLS13HandshakeEngine, and it marks the ClientHello
 * session ID with a password HMAC. After the handshake it carries application data in TLS
 * application-data records, each prefixed by a 4-byte chained HMAC. The class is the delegate of
 * the wrapped socket: tcpSocketDidConnect sends the ClientHello, and each tcpSocketDidRead drives
 * the handshake until Established. After that, incoming bytes are unframed into a plaintext buffer
 * that is handed out only when the application has asked to read. Every transport write after the
 * handshake is recorded in a FIFO queue, so write completions can be mapped back to application
 * writes, the Finished record or an alert. Errors are stored and reported through
 * tcpSocketDidClose.
 */
package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocketDelegate
import java.io.ByteArrayOutputStream
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.math.min

/**
 * Wraps an already constructed transport socket and takes over as its delegate. It presents the
 * shadow-tls stream to its own delegate, with plaintext reads and writes.
 */
class KLShadowTLSSocket(
    private val socket: KLTCPBaseSocket,
    private val password: String,
    private val serverName: String,
    private val fingerprint: String,
    private val skipVerify: Boolean = true
) : KLTCPBaseSocket(), KLTCPSocketDelegate {

    /**
     * Moves forward only: Init, then ClientHelloSent once the hello is written, then Handshake on
     * the first server bytes, then Established in completeHandshake.
     */
    enum class Stage {
        Init,
        ClientHelloSent,
        Handshake,
        Established
    }

    /**
     * Holds the search state for a frame whose header length did not verify. It tries the
     * candidate lengths headerLength + 0x10000 * wraps in turn. running already holds the first
     * `hashed` payload bytes, so longer candidates only feed the new bytes.
     */
    class OverflowProbe(
        val headerLength: Int,
        val running: Mac,
        var hashed: Int,
        var wraps: Int = 1
    )

    /**
     * Has one entry per transport write issued after Established. tcpSocketDidWrite pops the
     * entries in FIFO order, so each entry must be queued before its socket.write call.
     */
    sealed class WriteBelow {
        class Application(val length: Int, val tag: Int?) : WriteBelow()

        object Internal : WriteBelow()

        object Alert : WriteBelow()
    }

    private val random = SecureRandom()

    @Volatile private var stage: Stage = Stage.Init
    /**
     * An unrecognised fingerprint name falls back to "chrome". Peer authentication inside the
     * engine follows skipVerify.
     */
    private val engine = KLTLS13HandshakeEngine(
        serverName = serverName,
        applicationProtocols = listOf("h2", "http/1.1"),
        browserFingerprint = KLuTLSSocket.normalizedFingerprint(fingerprint) ?: "chrome",
    ).also { it.skipPeerAuthentication = skipVerify }

    /**
     * Is filled with fresh random bytes for each ClientHello.
     */
    private val clientRandom = ByteArray(32)
    /**
     * Is copied once from the engine, then keys every HMAC state below.
     */
    private val serverRandom = ByteArray(32)
    private var serverRandomExtracted = false

    private var hmacPasswordSeed: ByteArray = ByteArray(0)
    /**
     * Holds chained HMAC states. hmacC2S signs outgoing frames and hmacS2C checks incoming ones.
     * hmacAuth checks handshake-phase challenges. hmacIgnore shares hmacAuth's state until the
     * first data frame that does not match it.
     */
    private var hmacC2S: Mac? = null
    private var hmacS2C: Mac? = null
    private var hmacAuth: Mac? = null
    private var hmacIgnore: Mac? = null
    /**
     * Holds a partly hashed frame that is waiting for more transport bytes between reads.
     */
    private var overflowProbe: OverflowProbe? = null
    /**
     * Counts the accepted server payload bytes. It gates the wrapped-length fallback at
     * WRAP_FALLBACK_AFTER.
     */
    private var payloadTaken = 0L

    /**
     * Guards plaintext, transportReadPending and appReadRequested. These are touched both by
     * application read calls and by transport callbacks.
     */
    private val readLock = Any()
    /**
     * Holds raw transport bytes that have not yet been unframed. The trailing part may be an
     * incomplete record.
     */
    private var readBuffer = ByteArray(0)
    private val plaintext = ByteArrayOutputStream()
    private var transportReadPending = false
    private var appReadRequested = false
    @Volatile private var closing = false
    @Volatile private var failureError: Exception? = null

    private val writeLock = Any()
    private val writesBelow = ArrayDeque<WriteBelow>()
    /**
     * Ensures the transport is closed once after an alert, even if the write completion and the
     * grace timer both fire.
     */
    private val closedAfterAlert = AtomicBoolean(false)
    /**
     * Is set by the first verified server challenge. It is only reported in logs.
     */
    private var shadowTLSVerified = false

    internal var trustAnchorsForTesting: KeyStore?
        get() = engine.trustAnchorsForTesting
        set(value) { engine.trustAnchorsForTesting = value }

    override val isClosed: Boolean
        get() = socket.isClosed

    override val host: String
        get() = socket.host

    override val port: Int
        get() = socket.port

    override val sourceIPAddress: String?
        get() = socket.sourceIPAddress

    override val sourceAddressIsInsideTunnel: Boolean
        get() = socket.sourceAddressIsInsideTunnel

    init {
        // Is needed so that every transport callback reaches this class instead of the wrapped
        // socket's previous delegate.
        socket.delegate = this
    }

    /**
     * TLS is done by the engine, so the transport connects plain (useTLS = false). The enableTLS,
     * tlsSkipCertVerify and alpn arguments are not used. The SNI is serverName, else tlsSNI, else
     * host.
     */
    override fun connect(
        host: String,
        port: Int,
        enableTLS: Boolean,
        tlsSNI: String?,
        tlsSkipCertVerify: Boolean,
        alpn: List<String>
    ) {
        // A refused fingerprint marks the socket closing and returns without opening any
        // connection.
        if (KLuTLSSocket.refusesFingerprint(fingerprint)) {
            closing = true
            KLuTLSSocket.refuseConnection(
                owner = this,
                fingerprintName = fingerprint,
                host = serverName.ifBlank { tlsSNI ?: host }
            )
            return
        }
        socket.connect(
            host = host,
            port = port,
            useTLS = false,
            tlsServerName = serverName.ifBlank { tlsSNI ?: host },
            skipCertVerification = true,
            alpn = emptyList(),
        )
    }

    /**
     * The requested length is ignored. The next delivery hands over all plaintext buffered at that
     * moment.
     */
    override fun read(totalLength: Long?) {
        requestAppRead()
    }

    /**
     * toData is not filled. Data arrives only through the delegate's tcpSocketDidRead.
     */
    override fun read(toData: ByteArray) {
        requestAppRead()
    }

    override fun write(data: ByteArray, tag: Int?) {
        // Writes made before Established or while closing are dropped, and no completion callback
        // follows.
        if (stage != Stage.Established || closing) return
        frameAndWrite(data, tag)
    }

    override fun write(data: ByteArray) {
        write(data, null)
    }

    override fun close() {
        // closing is set first, so fail, pumpAppReads and unframeRecords stop early for the rest
        // of this socket's life.
        closing = true
        socket.close()
    }

    override fun tcpSocketDidConnect(socket: KLTCPBaseSocket) {
        // The delegate's tcpSocketDidConnect is held back until the handshake completes.
        runCatching { buildAndSendClientHello() }.onFailure(::fail)
    }

    override fun tcpSocketDidRead(socket: KLTCPBaseSocket, data: ByteArray) {
        // Until Established, each transport read is passed whole to the engine.
        if (stage != Stage.Established) {
            runCatching { advanceHandshake(data) }.onFailure(::fail)
            return
        }

        synchronized(readLock) {
            // The read that pumpAppReads asked for has now completed, so a new one may be
            // requested.
            transportReadPending = false
        }
        readBuffer += data
        runCatching {
            unframeRecords()
            pumpAppReads()
        }.onFailure(::fail)
    }

    override fun tcpSocketDidWrite(socket: KLTCPBaseSocket, length: Int, tag: Int?) {
        // The ClientHello write completing starts the first read, which waits for the ServerHello.
        if (stage == Stage.ClientHelloSent) {
            socket.read()
            return
        }
        if (stage != Stage.Established) return
        // Pops the oldest queued write. Application entries report the plaintext length the caller
        // wrote, not the framed length.
        val pending = synchronized(writeLock) { writesBelow.removeFirstOrNull() }
        when (pending) {
            is WriteBelow.Application -> if (!closing) delegate?.tcpSocketDidWrite(this, pending.length, pending.tag)
            is WriteBelow.Alert -> closeAfterAlert()
            else -> Unit
        }
    }

    override fun tcpSocketDidCloseReadStream(socket: KLTCPBaseSocket) {
        super.tcpSocketDidCloseReadStream(socket)
    }

    /**
     * Buffered plaintext is flushed only when the close did not come from this side. A local close
     * has already set closing.
     */
    override fun tcpSocketDidClose(socket: KLTCPBaseSocket, e: Exception?) {
        val remaining = synchronized(readLock) {
            plaintext.toByteArray().also { plaintext.reset() }
        }
        if (remaining.isNotEmpty() && !closing) {
            delegate?.tcpSocketDidRead(this, remaining)
        }
        // A stored failure takes precedence over the transport's error.
        delegate?.tcpSocketDidClose(this, failureError ?: e)
    }

    /**
     * Sends the ClientHello. Its session ID is 28 random bytes followed by a 4-byte tag slot.
     */
    private fun buildAndSendClientHello() {
        random.nextBytes(clientRandom)
        val sessionId = ByteArray(32)
        random.nextBytes(sessionId)
        // The last 4 bytes are the slot for the shadow-tls HMAC tag, filled
        // once the rest of the ClientHello is built.
        sessionId.fill(0, 28, 32)

        val passwordKey = password.toByteArray(Charsets.UTF_8)
        // The HMAC-SHA1 is computed over the message while the slot is still zero. A verifier has
        // to zero those 4 bytes before recomputing the tag.
        engine.setSessionIdMutator { body, offset, _, _ ->
            // Re-encodes the ClientHello and writes the first 4 bytes of its HMAC at offset + 32.
            val tagged = engine.handshakeMessage(1, body)
            val tag = engine.hmac(passwordKey, tagged, "HmacSHA1")
            System.arraycopy(tag, 0, tagged, offset + 32, 4)
            tagged
        }
        // Application-data records that arrive during the handshake are offered to the challenge
        // decoder. Its result is null when a record is not a valid challenge.
        engine.setHandshakeApplicationRecordTransform { data ->
            // Once ServerHello has arrived the engine knows the ServerRandom,
            // so HMAC challenges can be verified.
            takeServerRandomFromEngine()
            tryDecodeShadowTLSHMACChallenge(data)
        }

        val hello = engine.buildClientHelloHandshakeMessage(clientRandom, sessionId)
        // Sends a handshake record (type 22) with legacy record version 0x0301.
        val record = engine.tlsRecord(22, 0x0301, hello)
        logAt(KLLogLevel.Verbose) { "ShadowTLS: ClientHello sent (${record.size} bytes, fingerprint=$fingerprint)" }
        stage = Stage.ClientHelloSent
        socket.write(record, null)
    }

    private fun advanceHandshake(data: ByteArray) {
        // Any failure from the engine or from the HelloRetryRequest check is thrown, then stored
        // and closed through fail in tcpSocketDidRead.
        stage = Stage.Handshake
        engine.processHandshakeRecords(data)
        if (engine.needsHelloRetry) {
            throw IllegalArgumentException("ShadowTLS handshake server sent a HelloRetryRequest, which is not supported")
        }
        // An incomplete handshake asks the transport for more bytes and waits for the next read.
        if (!engine.handshakeComplete) {
            socket.read()
            return
        }
        completeHandshake()
    }

    /**
     * The cover certificate is checked before the Finished record is built or sent. A rejected
     * certificate closes the socket without sending Finished.
     */
    private fun completeHandshake() {
        takeServerRandomFromEngine()
        check(serverRandomExtracted) { "ShadowTLS: no ServerRandom" }
        verifyCoverCertificate()?.let { failure ->
            failVerification("certificate verification failed ($failure)")
            return
        }

        val finishedRecord = engine.buildClientFinishedRecord()
        initDataHMACStates()
        // hmacAuth may already exist from a verified challenge, and then it keeps its accumulated
        // state.
        initHMACAuthIfNeeded()

        // Frames tagged with the auth HMAC state are consumed without advancing
        // the data HMAC state until the first frame that does not match.
        hmacIgnore = hmacAuth
        stage = Stage.Established
        logAt(KLLogLevel.Verbose) { "ShadowTLS: established (hmacVerified=$shadowTLSVerified)" }
        // Internal is queued before Finished is written. Its completion then pops this entry, not
        // an application write queued from inside tcpSocketDidConnect.
        synchronized(writeLock) {
            writesBelow.addLast(WriteBelow.Internal)
        }
        socket.write(finishedRecord, null)
        delegate?.tcpSocketDidConnect(this)
        // Bytes the engine read past the server's handshake messages are already data frames, so
        // they are unframed here.
        readBuffer = engine.takeUnconsumedBytes()
        if (readBuffer.isNotEmpty()) {
            unframeRecords()
        }
        // Serves any read the delegate requested during tcpSocketDidConnect.
        pumpAppReads()
    }

    /**
     * Is safe to call repeatedly: it copies the first 32 bytes of the engine's ServerRandom only
     * once it is available.
     */
    private fun takeServerRandomFromEngine() {
        if (serverRandomExtracted) return
        val engineServerRandom = engine.serverRandom
        if (engineServerRandom == null) return
        engineServerRandom.copyInto(serverRandom, 0, 0, 32)
        serverRandomExtracted = true
        logAt(KLLogLevel.Verbose) { "ShadowTLS: ServerRandom extracted, handshake keys derived" }
    }

    /**
     * The first 4 bytes must equal the leading bytes of HMAC-SHA1(password) over serverRandom,
     * then every earlier accepted challenge body, then this body. The check runs on a clone, so a
     * mismatch leaves hmacAuth unchanged. On a match the body is XORed with SHA-256(password ||
     * serverRandom), repeating every 32 bytes; for example, output byte 33 uses keyHash[1].
     */
    private fun tryDecodeShadowTLSHMACChallenge(data: ByteArray): ByteArray? {
        if (!serverRandomExtracted) return null
        if (data.size <= 4) return null
        initHMACAuthIfNeeded()
        val xorLen = data.size - 4
        val keyHash = MessageDigest.getInstance("SHA-256")
            .digest(password.toByteArray(Charsets.UTF_8) + serverRandom)
        val calculated = ((hmacAuth!!.clone()) as Mac).apply { update(data, 4, xorLen) }.doFinal()
        if (calculated.size < 4 || !tagMatches(data, 0, calculated)) return null
        if (!shadowTLSVerified) {
            shadowTLSVerified = true
            logAt(KLLogLevel.Verbose) { "ShadowTLS: HMAC challenge verified, server authentic" }
        }
        hmacAuth!!.update(data, 4, xorLen)
        return ByteArray(xorLen) { i -> (data[i + 4].toInt() xor keyHash[i % keyHash.size].toInt()).toByte() }
    }

    /**
     * Is only called after serverRandom has been copied, because that value seeds the state.
     */
    private fun initHMACAuthIfNeeded() {
        if (hmacAuth != null) return
        hmacAuth = Mac.getInstance("HmacSHA1").apply {
            init(SecretKeySpec(password.toByteArray(Charsets.UTF_8), "HmacSHA1"))
            update(serverRandom)
        }
    }

    /**
     * Both directions start from password-keyed HMAC-SHA1 over serverRandom. They differ only in
     * the trailing "C" or "S" byte.
     */
    private fun initDataHMACStates() {
        hmacPasswordSeed = password.toByteArray(Charsets.UTF_8)
        hmacC2S = Mac.getInstance("HmacSHA1").apply {
            init(SecretKeySpec(hmacPasswordSeed, "HmacSHA1"))
            update(serverRandom)
            update("C".toByteArray(Charsets.UTF_8))
        }
        hmacS2C = Mac.getInstance("HmacSHA1").apply {
            init(SecretKeySpec(hmacPasswordSeed, "HmacSHA1"))
            update(serverRandom)
            update("S".toByteArray(Charsets.UTF_8))
        }
    }

    /**
     * Parses every complete 5-byte record header in readBuffer, then keeps only the unconsumed
     * tail. A server alert (type 21) closes the socket without replying.
     */
    private fun unframeRecords() {
        val buffer = readBuffer
        var offset = 0
        while (!closing && buffer.size - offset >= 5) {
            val type = buffer[offset].toInt() and 0xFF
            val length = KLTLS13HandshakeEngine.uint16(buffer, offset + 3)
            if (type == 21) {
                logAt(KLLogLevel.Warning) { "ShadowTLS: server sent a TLS alert, disconnecting for ${serverNameForLog()}" }
                close()
                return
            }
            // Accepts only application-data records. A length too short for a tag is allowed only
            // once the wrapped-length fallback is active.
            if (
                type != 23 ||
                (length < SHADOW_HMAC_LEN && payloadTaken < WRAP_FALLBACK_AFTER)
            ) {
                logAt(KLLogLevel.Warning) { "ShadowTLS: unexpected TLS record (type $type, $length bytes), disconnecting for ${serverNameForLog()}" }
                abortWithAlert()
                return
            }
            // The record version must be 0x0303. Any other value aborts the same way as a bad
            // HMAC.
            if (
                (buffer[offset + 1].toInt() and 0xFF) != 0x03 ||
                (buffer[offset + 2].toInt() and 0xFF) != 0x03
            ) {
                logAt(KLLogLevel.Warning) { "ShadowTLS: frame HMAC mismatch, disconnecting for ${serverNameForLog()}" }
                abortWithAlert()
                return
            }
            // takeFrame returns null when more bytes are needed, -1 when it aborted, or otherwise
            // the frame's true length. That length may exceed the 16-bit header value.
            val accepted = takeFrame(buffer, offset, length) ?: break
            if (accepted < 0) return
            offset += 5 + accepted
        }
        if (offset > 0) {
            readBuffer = buffer.copyOfRange(offset, buffer.size)
        }
    }

    private fun takeFrame(buffer: ByteArray, offset: Int, headerLength: Int): Int? {
        val hmacOffset = offset + 5
        val payloadOffset = offset + 5 + SHADOW_HMAC_LEN
        // A stored probe resumes first, because the frame at this offset is the one it was already
        // measuring.
        val probe = overflowProbe ?: run {
            val candidate = if (headerLength >= SHADOW_HMAC_LEN) {
                val payloadLength = headerLength - SHADOW_HMAC_LEN
                if (buffer.size - offset < 5 + headerLength) return null
                // Frames signed with the auth state are consumed without being delivered. The
                // first frame that fails this check turns the path off for good.
                hmacIgnore?.let { mac ->
                    val computed = ((mac.clone()) as Mac).apply {
                        update(buffer, payloadOffset, payloadLength)
                    }.doFinal()
                    if (tagMatches(buffer, hmacOffset, computed)) {
                        mac.update(buffer, payloadOffset, payloadLength)
                        return headerLength
                    }
                    hmacIgnore = null
                }
                val mac = ((hmacS2C!!.clone()) as Mac).apply {
                    update(buffer, payloadOffset, payloadLength)
                }
                chainedIfTagMatches(mac, buffer, hmacOffset)?.let { matched ->
                    accept(matched, buffer, payloadOffset, payloadLength)
                    return headerLength
                }
                // Before WRAP_FALLBACK_AFTER a mismatch aborts. After it, the whole frame is kept
                // as the first bytes of a longer candidate.
                if (payloadTaken >= WRAP_FALLBACK_AFTER) {
                    OverflowProbe(headerLength, mac, payloadLength)
                } else {
                    logAt(KLLogLevel.Warning) { "ShadowTLS: frame HMAC mismatch, disconnecting for ${serverNameForLog()}" }
                    abortWithAlert()
                    return -1
                }
            } else {
                // A header length under 4 can only be the low 16 bits of a larger frame, so the
                // probe starts with nothing hashed.
                hmacIgnore = null
                OverflowProbe(headerLength, ((hmacS2C!!.clone()) as Mac), 0)
            }
            overflowProbe = candidate
            candidate
        }
        while (true) {
            // For example, headerLength 100 gives candidates of 65636, then 131172 bytes, and so
            // on. The cap at MAX_FRAME_LENGTH allows seven wraps, or eight when the header says
            // zero.
            val frameLength = probe.headerLength + 0x10000 * probe.wraps
            if (frameLength > MAX_FRAME_LENGTH) {
                overflowProbe = null
                if (probe.headerLength < SHADOW_HMAC_LEN) {
                    logAt(KLLogLevel.Warning) { "ShadowTLS: unexpected TLS record (type 23, ${probe.headerLength} bytes), disconnecting for ${serverNameForLog()}" }
                } else {
                    logAt(KLLogLevel.Warning) { "ShadowTLS: frame HMAC mismatch, disconnecting for ${serverNameForLog()}" }
                }
                abortWithAlert()
                return -1
            }
            val payloadLength = frameLength - SHADOW_HMAC_LEN
            // Only bytes not yet hashed are fed in. Each longer candidate extends the same payload
            // prefix, so the running state stays valid.
            val available = min(buffer.size - payloadOffset, payloadLength)
            if (available > probe.hashed) {
                probe.running.update(buffer, payloadOffset + probe.hashed, available - probe.hashed)
                probe.hashed = available
            }
            // Returns null and keeps overflowProbe so the next read continues where this one
            // stopped.
            if (probe.hashed < payloadLength) return null
            val matched = chainedIfTagMatches(probe.running, buffer, hmacOffset)
            if (matched != null) {
                overflowProbe = null
                accept(matched, buffer, payloadOffset, payloadLength)
                logAt(KLLogLevel.Verbose) { "ShadowTLS: frame length field overflowed; accepted $frameLength bytes" }
                return frameLength
            }
            probe.wraps += 1
        }
    }

    /**
     * Commits the chained state as the new hmacS2C and adds the payload to plaintext. Zero-length
     * frames only advance the state.
     */
    private fun accept(mac: Mac, buffer: ByteArray, payloadOffset: Int, payloadLength: Int) {
        hmacS2C = mac
        payloadTaken += payloadLength
        if (payloadLength > 0) {
            synchronized(readLock) {
                plaintext.write(buffer, payloadOffset, payloadLength)
            }
        }
    }

    /**
     * first is the HMAC over the current state. The chained state adds first's 4 leading bytes,
     * and second is that state's HMAC. Either tag is accepted, and the state returned is the
     * chained one in both cases.
     */
    private fun chainedIfTagMatches(mac: Mac, buffer: ByteArray, hmacOffset: Int): Mac? {
        val first = ((mac.clone()) as Mac).doFinal()
        val chained = ((mac.clone()) as Mac).apply {
            update(first, 0, SHADOW_HMAC_LEN)
        }
        val second = ((chained.clone()) as Mac).doFinal()
        val matchesFirst = tagMatches(buffer, hmacOffset, first)
        val matchesSecond = tagMatches(buffer, hmacOffset, second)
        return if (matchesFirst || matchesSecond) chained else null
    }

    /**
     * Returns false when the tag would run past the buffer. Otherwise it ORs the XOR of all four
     * bytes together, with no early exit.
     */
    private fun tagMatches(buffer: ByteArray, hmacOffset: Int, tag: ByteArray): Boolean {
        if (hmacOffset + SHADOW_HMAC_LEN > buffer.size || tag.size < SHADOW_HMAC_LEN) return false
        var diff = 0
        for (i in 0 until SHADOW_HMAC_LEN) {
            diff = diff or (buffer[hmacOffset + i].toInt() xor tag[i].toInt())
        }
        return diff == 0
    }

    /**
     * Splits data into frames of at most 16 KiB. Each frame carries the chained tag: the tag is
     * computed after the chunk is hashed, then its 4 bytes are fed back into hmacC2S. An empty
     * array still produces one tag-only frame.
     */
    private fun frameAndWrite(data: ByteArray, tag: Int?) {
        val mac = hmacC2S!!
        var remaining = data.size
        var offset = 0
        // For example, 40000 bytes reserves 40000 + (2 + 1) * 9 = 40027 bytes, which covers the
        // three frames.
        val expectedCapacity = data.size + ((data.size / SHADOW_MAX_PAYLOAD) + 1) * (5 + SHADOW_HMAC_LEN)
        val framed = ByteArrayOutputStream(expectedCapacity)
        do {
            val chunk = min(remaining, SHADOW_MAX_PAYLOAD)
            mac.update(data, offset, chunk)
            val computed = ((mac.clone()) as Mac).doFinal()
            mac.update(computed, 0, SHADOW_HMAC_LEN)
            framed.write(engine.tlsRecordHeader(
                23,
                0x0303,
                chunk + SHADOW_HMAC_LEN,
            ))
            framed.write(computed, 0, SHADOW_HMAC_LEN)
            framed.write(data, offset, chunk)
            remaining -= chunk
            offset += chunk
        } while (remaining > 0)
        val record = framed.toByteArray()
        synchronized(writeLock) {
            // The whole framed buffer is one transport write, so it has one queue entry, queued
            // before the write.
            writesBelow.addLast(WriteBelow.Application(data.size, tag))
        }
        socket.write(record, null)
    }

    /**
     * Sends a 5-byte header followed by 26 random bytes as the alert body, length 0x1A. If random
     * generation fails, the transport is closed at once.
     */
    private fun abortWithAlert() {
        closing = true
        val warningAlert = ByteArray(26)
        if (runCatching { random.nextBytes(warningAlert) }.isFailure) {
            socket.close()
            return
        }
        val record = byteArrayOf(
            21,
            0x03,
            0x03,
            0x00,
            0x1A,
        ) + warningAlert
        synchronized(writeLock) {
            writesBelow.addLast(WriteBelow.Alert)
        }
        socket.write(record, null)
        // Closes the transport after the grace period in case the alert's write completion never
        // arrives.
        KLuTLSSocket.afterDelay(ALERT_CLOSE_GRACE_MILLIS) { closeAfterAlert() }
    }

    private fun closeAfterAlert() {
        if (closedAfterAlert.compareAndSet(false, true)) {
            socket.close()
        }
    }

    /**
     * Errors that occur after close are ignored. Only the first error is kept, and a non-Exception
     * Throwable is wrapped in IllegalStateException.
     */
    private fun fail(error: Throwable) {
        if (closing) return
        logAt(KLLogLevel.Warning) { "ShadowTLS socket failed: ${error.javaClass.simpleName}: ${error.message.orEmpty()}" }
        // The delegate learns of the error through tcpSocketDidClose.
        if (failureError == null) {
            failureError = error as? Exception ?: IllegalStateException(error)
        }
        close()
    }

    private fun failVerification(reason: String) {
        if (closing) return
        if (failureError == null) {
            failureError = SSLPeerUnverifiedException(reason)
        }
        logAt(KLLogLevel.Warning) { "ShadowTLS: $reason for ${serverName.ifBlank { "unknown host" }}" }
        close()
    }

    /**
     * Returns null to accept the certificate, or a reason string. Checks run in order: a non-empty
     * chain, then trust for serverName, then the CertificateVerify result.
     */
    private fun verifyCoverCertificate(): String? {
        if (skipVerify) {
            // With skip-cert-verify the cover certificate is only logged, never rejected.
            if (!engine.certificateVerifyVerified) {
                logAt(KLLogLevel.Verbose) { "ShadowTLS: cover certificate not verified for $serverName (skip-cert-verify)" }
            }
            return null
        }
        val chainDER = engine.peerCertificateChainDER
        if (chainDER.isEmpty()) return "no certificate"
        if (!engine.validateCertificateChain(chainDER, serverName, failClosedWhenUnavailable = false)) {
            return "the chain is not trusted for $serverName"
        }
        if (!engine.certificateVerifyVerified) return "CertificateVerify missing or invalid"
        return null
    }

    private fun requestAppRead() {
        synchronized(readLock) {
            appReadRequested = true
        }
        pumpAppReads()
    }

    /**
     * Decides under readLock and then calls the delegate or the transport without the lock. It
     * either hands out all buffered plaintext and clears the request, or requests at most one
     * outstanding transport read.
     */
    private fun pumpAppReads() {
        val (delivered, pumpSocket) = synchronized(readLock) {
            if (closing || stage != Stage.Established || !appReadRequested) return
            if (plaintext.size() > 0) {
                val data = plaintext.toByteArray()
                plaintext.reset()
                appReadRequested = false
                data to false
            } else {
                if (!transportReadPending) {
                    transportReadPending = true
                    null to true
                } else {
                    null to false
                }
            }
        }
        if (delivered != null) {
            delegate?.tcpSocketDidRead(this, delivered)
        }
        if (pumpSocket) {
            socket.read()
        }
    }

    /**
     * Caps the logged name at 253 characters.
     */
    internal fun serverNameForLog(): String = KLLogManager.boundedString(
        serverName.ifBlank { "unknown host" },
        maxLength = 253
    )

    // Logs only when the level passes the file log level and a log section is enabled.
    private inline fun logAt(level: KLLogLevel, noinline message: () -> String) {
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller(message, level)
        }
    }

    private companion object {
        /**
         * Frames carry the first 4 bytes of the HMAC-SHA1 output.
         */
        const val SHADOW_HMAC_LEN = 4
        const val SHADOW_MAX_PAYLOAD = 16 * 1024
        const val LENGTH_FIELD_WRAP = 0x10000
        // Once this much payload has been accepted, a frame whose HMAC does not
        // match is probed for a wrapped length field instead of aborting.
        const val WRAP_FALLBACK_AFTER = 500 * 1024L
        /**
         * Sets the upper bound on a candidate frame length, 524288 bytes, during the
         * wrapped-length search.
         */
        const val MAX_FRAME_LENGTH = 512 * 1024
        const val ALERT_RECORD_LENGTH = 5 + 26
        // Delay before the transport is closed after the alert has been sent.
        const val ALERT_CLOSE_GRACE_MILLIS = 2_000L
    }
}
