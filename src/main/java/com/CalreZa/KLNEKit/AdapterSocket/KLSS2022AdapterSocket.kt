/*
 * Implements the client side of a Shadowsocks 2022 TCP connection on top of a KLTCPBaseSocket:
 * outgoing bytes are turned into a salted, chunked AEAD stream, and incoming bytes are decrypted
 * back into plaintext for the delegate. The first write carries the salt, identity headers, a
 * fixed request header and a padded address header, optionally wrapped in an ASCII envelope. If
 * nothing is written soon after the adapter becomes ready, a header-only write is sent instead.
 * Reads run through a Salt, Header, Payload state machine that keeps partial chunks between calls.
 * Writes, decryption and close handling all run on one serial queue, so the encryptor, decryptor
 * and read state are only touched there.
 */
package com.CalreZa.KLNEKit.AdapterSocket

import com.CalreZa.KLNEKit.AdapterSocket.Shadowsocks2022.KLSS2022ASCIIEnvelope
import com.CalreZa.KLNEKit.AdapterSocket.Shadowsocks2022.KLSS2022Crypto
import com.CalreZa.KLNEKit.AdapterSocket.Shadowsocks2022.KLSS2022KeySet
import com.CalreZa.KLNEKit.AdapterSocket.Shadowsocks2022.KLSS2022Method
import com.CalreZa.KLNEKit.AdapterSocket.Shadowsocks2022.KLSS2022TCPDecryptor
import com.CalreZa.KLNEKit.AdapterSocket.Shadowsocks2022.KLSS2022TCPEncryptor
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import com.CalreZa.KLNEKit.Utils.KLSharedSerialQueue

import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.random.Random

class KLSS2022AdapterSocket(
    val host: String,
    val port: Int,
    private val methodName: String,
    private val password: String?,
    identityKey: String? = null,
    extraKey: String? = null,
) : KLAdapterSocket() {
    /**
     * Both method and keySet are null when the name or keys are rejected; every path that
     * encrypts, decrypts or connects checks them first and gives up.
     */
    private val method: KLSS2022Method? = KLSS2022Method.methodWithName(methodName)
    private val keySet: KLSS2022KeySet? = KLSS2022KeySet.keySetWithPassword(password, method, identityKey, extraKey)

    private var encryptor: KLSS2022TCPEncryptor? = null
    /**
     * Set on the first processed write, so exactly one write builds the request header and all
     * later writes are plain payload chunks.
     */
    private var sentHeader = false

    /**
     * When set, this takes priority over streamTransport and the plain socket in openSocket.
     */
    @Volatile var transportWrapper: ((KLSS2022AdapterSocket, KLTCPBaseSocket?) -> KLTCPBaseSocket)? = null
    var streamTransport: KLShadowsocksStreamTransport? = null
    @Volatile var asciiEnvelope: KLSS2022ASCIIEnvelope? = null

    /**
     * Serializes writes, decryption and close handling, which all mutate the encryptor, decryptor
     * and read state below.
     */
    private val ssQueue by lazy { KLSharedSerialQueue("KLSS2022AdapterSocket") }

    private var readState = KLSS2022TCPReadState.Salt
    /**
     * Length of a payload chunk whose length field is already decoded and consumed but whose body
     * has not fully arrived; 0 means the next step is a length chunk.
     */
    private var pendingLength = 0
    private var decryptor: KLSS2022TCPDecryptor? = null
    /**
     * Guards against issuing a second socket read while one is outstanding; cleared in
     * tcpSocketDidRead.
     */
    private val readingData = AtomicBoolean(false)
    /**
     * Bytes received before the decryptor exists, or not yet handed to it.
     */
    private var pendingRead = ByteArray(0)

    init {
        if (method == null || keySet == null) {
            log(KLLogLevel.Fatal) { "SS2022 init failed: invalid method or key" }
        }
    }

    /**
     * The message lambda is only evaluated when the level passes the file log level and logging
     * sections are not turned off.
     */
    private inline fun log(level: KLLogLevel, noinline message: () -> String) {
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask) {
            KLLogManager.logFromCaller(message, level)
        }
    }

    override fun openSocket(session: KLConnectSession) {
        super.openSocket(session)
        if (isCancelled()) return

        // With a socket already present, closing goes through the normal close callback with an
        // error; otherwise the adapter disconnects and notifies the delegate directly.
        if (method == null || keySet == null) {
            socket?.let {
                super.tcpSocketDidClose(it, IllegalStateException("SS2022 init failed: invalid method or key"))
                return
            }
            disconnect()
            delegate?.didDisconnect(this)
            return
        }
        transportWrapper?.let {
            val socket = it(this, socket)
            socket.delegate = this
            this.socket = socket
            socket.connect(host, port, false)
            return
        }

        val socket = this.socket
        streamTransport?.let {
            if (socket != null) {
                // The wrapped transport replaces the socket and connects with its own TLS, peer
                // name and verification settings.
                val wrappedTransport = it.socketWrapping(socket, this)
                this.socket = wrappedTransport.socket
                this.socket?.connect(
                    host,
                    port,
                    wrappedTransport.platformTLS,
                    it.peerName,
                    it.skipVerify,
                    emptyList()
                )
            }
            return
        }
        socket?.connect(host, port)
    }

    override fun readData() {
        if (!isCancelled()) {
            socket?.let {
                // compareAndSet lets only the first caller start a read until the previous one
                // completes.
                if (readingData.compareAndSet(false, true)) it.read()
            }
        }
    }

    override fun startAdapter() {
        chosen = true
        delegate?.didBecomeReadyToForward(this)
        // The delayed check is dispatched onto ssQueue so it cannot interleave with a write that
        // is building the header.
        KLHeaderAlone.schedule {
            ssQueue.dispatch { sendHeaderAloneIfSilent() }
        }
    }

    private fun sendHeaderAloneIfSilent() {
        if (!sentHeader && !isCancelled() && socket != null) {
            log(KLLogLevel.Developing) { "SS2022 no write 100 ms after ready: the header goes out alone" }
            // WRITE_TAG tags the header-only write so no didWrite is reported for it
            processWriteData(byteArrayOf(), KLHeaderAlone.WRITE_TAG)
        }
    }

    override fun write(data: ByteArray, tag: Int?) {
        // The copy keeps later changes the caller makes to its array out of the queued write.
        val owned = data.copyOf()
        ssQueue.dispatch { processWriteData(owned) }
    }

    private fun processWriteData(data: ByteArray, tag: Int? = null) {
        if (isCancelled() || method == null || keySet == null) return
        val outgoing = if (!sentHeader) {
            // sentHeader is set before building, so even a failed first write is never followed by
            // a second header attempt.
            sentHeader = true
            buildInitialWrite(data)
        } else {
            encryptPayloadChunks(data)
        }
        if (outgoing == null) {
            log(KLLogLevel.Fatal) { "SS2022 TCP encrypt failed" }
            disconnect()
            return
        }
        super.write(outgoing, tag)
    }

    internal fun initialWriteForTesting(session: KLConnectSession, payload: ByteArray): ByteArray? {
        this.session = session
        return buildInitialWrite(payload)
    }

    internal fun readResponseForTesting(requestEncryptor: KLSS2022TCPEncryptor, data: ByteArray): ByteArray {
        encryptor = requestEncryptor
        return processReadData(data)
    }

    private fun buildInitialWrite(data: ByteArray): ByteArray? {
        val header = buildRequest(data) ?: return null
        val asciiEnvelope = asciiEnvelope
        val wire = if (asciiEnvelope == null) {
            header.first
        } else {
            // Only the salt-plus-first-chunks part is passed through the envelope; trailing chunks
            // are appended after it unwrapped.
            asciiEnvelope.encodeRequest(header.first, method?.saltLength ?: 0) ?: run {
                log(KLLogLevel.Fatal) { "SS2022 ASCII envelope refused a ${header.first.size}-byte request" }
                return null
            }
        }
        if (asciiEnvelope != null) log(KLLogLevel.Developing) {
            "SS2022 first request in the ASCII envelope: request=${header.first.size} wire=${wire.size}"
        }
        return header.second?.let { wire + it } ?: wire
    }

    override fun tcpSocketDidRead(socket: KLTCPBaseSocket, data: ByteArray) {
        super.tcpSocketDidRead(socket, data)
        // An empty read, or bytes that do not yet complete a chunk, lead to another read instead
        // of a didRead call.
        readingData.set(false)
        if (data.isEmpty()) { readData(); return }
        val owned = data.copyOf()
        ssQueue.dispatch {
            val decrypted = processReadData(owned)
            if (decrypted.isNotEmpty()) {
                delegate?.didRead(decrypted, this)
            } else {
                readData()
            }
        }
    }

    override fun tcpSocketDidWrite(socket: KLTCPBaseSocket, length: Int, tag: Int?) {
        super.tcpSocketDidWrite(socket, length, tag)
        // Header-only writes tagged WRITE_TAG are not reported, since the delegate never asked for
        // them.
        if (tag != KLHeaderAlone.WRITE_TAG) {
            delegate?.didWrite(null, this)
        }
    }

    override fun tcpSocketDidClose(socket: KLTCPBaseSocket, error: Exception?) {
        // Closing is queued behind pending work, and the queue is shut down only after the close
        // callback has run.
        ssQueue.dispatch {
            super.tcpSocketDidClose(socket, error)
            ssQueue.shutdown()
        }
    }

    private fun buildRequest(data: ByteArray): Pair<ByteArray, ByteArray?>? {
        val method = method ?: return null
        val keySet = keySet ?: return null
        // A fresh encryptor with a new salt is stored for the session; processReadData later
        // requires the response header to echo this salt.
        val encryptor = KLSS2022TCPEncryptor(
            key = keySet.userKey,
            cryptoMethod = method,
            psk = keySet.sessionSubkeyContext
        )
        this.encryptor = encryptor

        // Room left in the first chunk after the address header, the padding length field and the largest padding
        val headerBudget = 0xFFFF - minOf(0xFFFF, KLNetworkUtils.socks5PacketHeader(session!!.host!!, session!!.port!!).size + 902)
        val (firstData, trailing) = if (data.size > headerBudget) {
            data.copyOfRange(0, headerBudget) to data.copyOfRange(headerBudget, data.size)
        } else data to null

        val initialPayload = requestVariableHeaderWithInitialPayload(firstData)

        val header = ByteArrayOutputStream()
        // Fixed header: a type byte of 0, the current time as a big-endian 64-bit second count,
        // then the big-endian 16-bit length of the variable header.
        header.write(byteArrayOf(0))
        header.write(KLSS2022Crypto.uint64BE(KLSS2022Crypto.currentSeconds()))
        header.write(KLSS2022Crypto.uint16BE(initialPayload.size))

        // Identity headers are derived from the key set and this encryptor's salt and sit between
        // the salt and the first encrypted chunk.
        val identityHeaders = KLSS2022Crypto.tcpIdentityHeadersWithKeySet(keySet, encryptor.salt) ?: return null

        val headerChunk = encryptor.encryptChunk(header.toByteArray()) ?: return null
        val payloadChunk = encryptor.encryptChunk(initialPayload) ?: return null

        val wire = ByteArrayOutputStream()
        wire.write(encryptor.salt)
        wire.write(identityHeaders)
        wire.write(headerChunk)
        wire.write(payloadChunk)
        // Overflow beyond the first chunk is encrypted as ordinary length-plus-payload chunk pairs
        // and returned separately.
        val trailingChunks = trailing?.let { encryptPayloadChunks(it) ?: return null }
        return wire.toByteArray() to trailingChunks
    }

    private fun requestVariableHeaderWithInitialPayload(initialData: ByteArray): ByteArray {
        val result = ByteArrayOutputStream()
        result.write(KLNetworkUtils.socks5PacketHeader(session!!.host!!, session!!.port!!))
        // An empty initial payload always gets at least one byte of padding
        val paddingLength = Random.nextInt(if (initialData.isEmpty()) 1 else 0, 901)
        result.write(KLSS2022Crypto.uint16BE(paddingLength))
        if (paddingLength > 0) result.write(KLSS2022Crypto.randomData(paddingLength))
        result.write(initialData)
        return result.toByteArray()
    }

    private fun encryptPayloadChunks(data: ByteArray): ByteArray? {
        val encryptor = encryptor ?: return null
        // Returns an empty array for empty data and null only when there is no encryptor or a
        // chunk fails to encrypt.
        return ByteArrayOutputStream().apply {
            var offset = 0
            while (offset < data.size) {
                // Splits into slices of at most 0xFFFF bytes; 70000 bytes become a 65535-byte pair
                // followed by a 4465-byte pair, each slice preceded by its own encrypted 2-byte
                // length.
                val endIndex = minOf(0xFFFF, data.size - offset)
                val slice = data.copyOfRange(offset, offset + endIndex)
                val encryptedLength = encryptor.encryptChunk(KLSS2022Crypto.uint16BE(endIndex)) ?: return null
                val encryptedPayload = encryptor.encryptChunk(slice) ?: return null
                write(encryptedLength)
                write(encryptedPayload)
                offset += endIndex
            }
        }.toByteArray()
    }

    /**
     * Returns all plaintext that could be completed from the bytes received so far; an empty
     * result means more input is needed, and a disconnect also returns empty.
     */
    private fun processReadData(data: ByteArray): ByteArray {
        pendingRead = pendingRead + data
        val output = ByteArrayOutputStream()

        if (readState == KLSS2022TCPReadState.Salt) {
            val method = method ?: return byteArrayOf()
            val keySet = keySet ?: return byteArrayOf()
            // The response salt may arrive across several reads; nothing is consumed until all
            // saltLength bytes are present.
            if (pendingRead.size < method.saltLength) return byteArrayOf()
            val responseSalt = pendingRead.copyOfRange(0, method.saltLength)
            pendingRead = pendingRead.copyOfRange(method.saltLength, pendingRead.size)
            val newDecryptor = KLSS2022TCPDecryptor(
                key = keySet.userKey,
                method = method,
                salt = responseSalt,
                sessionSubkeyContext = keySet.sessionSubkeyContext
            )
            decryptor = newDecryptor
            if (pendingRead.isNotEmpty()) {
                newDecryptor.appendData(pendingRead)
                pendingRead = byteArrayOf()
            }
            readState = KLSS2022TCPReadState.Header
        } else if (pendingRead.isNotEmpty()) {
            decryptor?.appendData(pendingRead)
            pendingRead = byteArrayOf()
        }

        val decryptor = decryptor ?: return byteArrayOf()
        val method = method ?: return byteArrayOf()
        val encryptor = encryptor ?: return byteArrayOf()
        // Decryption works on a copy of the nonce, and only the final consumeBytes and commitNonce
        // calls apply what was read, so an incomplete chunk is retried from the same point on the
        // next call.
        val committedNonce = decryptor.copyNonce()
        var cursor: Int

        if (readState == KLSS2022TCPReadState.Header) {
            // Response header plaintext is type byte, 8-byte timestamp, the request salt and a
            // 2-byte payload length.
            val (lengthChunk, chunkIncomplete) = decryptor.decryptChunkOfLength(1 + 8 + method.saltLength + 2, 0, committedNonce)
            if (chunkIncomplete) {
                return output.toByteArray()
            }
            if (lengthChunk == null || lengthChunk.size != 1 + 8 + method.saltLength + 2) { disconnect(); return byteArrayOf() }
            // cursor counts ciphertext bytes including the 16-byte tag; with a 32-byte salt the
            // header is 43 bytes and cursor becomes 59.
            cursor = (1 + 8 + method.saltLength + 2) + 16
            val timestamp = KLSS2022Crypto.readUInt64BE(lengthChunk, 1)
            val responseSalt = lengthChunk.copyOfRange(9, 9 + method.saltLength)
            val payloadLength = KLSS2022Crypto.readUInt16BE(lengthChunk, 9 + method.saltLength)
            // The response must have type 1, an accepted timestamp and the exact salt of this
            // connection's request.
            if (lengthChunk[0].toInt() != 1 || !KLSS2022Crypto.isTimestampValid(timestamp) ||
                !responseSalt.contentEquals(encryptor.salt)) {
                log(KLLogLevel.Fatal) { "SS2022 response header validation failed" }
                disconnect(); return byteArrayOf()
            }
            if (payloadLength > 0) {
                val (payloadChunk, payloadIncomplete) = decryptor.decryptChunkOfLength(payloadLength, cursor, committedNonce)
                if (payloadIncomplete) {
                    // The header is committed here, so the next call resumes in Payload with the
                    // known length rather than re-reading the header.
                    this.pendingLength = payloadLength
                    decryptor.consumeBytes(cursor)
                    decryptor.commitNonce(committedNonce)
                    readState = KLSS2022TCPReadState.Payload
                    return output.toByteArray()
                }
                if (payloadChunk == null) { disconnect(); return byteArrayOf() }
                cursor += payloadLength + 16
                output.write(payloadChunk)
            }
            readState = KLSS2022TCPReadState.Payload
        } else {
            cursor = 0
        }
        while (readState == KLSS2022TCPReadState.Payload) {
            var payloadLength = pendingLength
            // A pending length from an earlier call skips decoding a length chunk; otherwise a
            // 2-byte length plus its 16-byte tag is read first.
            if (payloadLength <= 0) {
                val (lengthPlaintext, lengthIncomplete) = decryptor.decryptLengthAtOffset(cursor, committedNonce)
                if (lengthIncomplete) break
                if (lengthPlaintext == null) { disconnect(); break }
                cursor += 2 + 16
                payloadLength = lengthPlaintext
            }
            val (payloadChunk, payloadIncomplete) = decryptor.decryptChunkOfLength(payloadLength, cursor, committedNonce)
            if (payloadIncomplete) {
                this.pendingLength = payloadLength
                break
            }
            this.pendingLength = 0
            if (payloadChunk == null) { disconnect(); break }
            cursor += payloadLength + 16
            output.write(payloadChunk)
        }
        // Consumes exactly the chunks fully decoded in this call, including a length chunk whose
        // payload is still pending.
        decryptor.consumeBytes(cursor)
        decryptor.commitNonce(committedNonce)
        return output.toByteArray()
    }
}
