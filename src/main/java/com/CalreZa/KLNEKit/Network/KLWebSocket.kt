/*
 * Wraps an unconnected TCP socket and runs a WebSocket client over it: on connect it sends the
 * HTTP upgrade request, collects the reply until the blank line, and checks the status line and
 * `Sec-WebSocket-Accept` against the random key it sent. After that, incoming bytes are buffered
 * and split into frames; data payloads go to this object's own delegate as raw bytes, while pings
 * are answered and close frames are echoed back. Outgoing data is always sent as one masked binary
 * frame. The wrapped socket reports its events here, and the wrapper passes them on, reporting
 * itself as the socket.
 */
package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocketDelegate
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Minimal WebSocket client. Wraps an **unconnected** [KLTCPBaseSocket] which it
 * connects itself; performs the opening handshake (`Sec-WebSocket-Key`/`Accept`
 * check); then decodes/encodes frames on the fly, delivering raw payload bytes
 * to the delegate. Control frames (ping/pong/close) are handled internally.
 */
class KLWebSocket(
    private val socket: KLTCPBaseSocket,
    private val path: String,
    private val headers: Map<String, String>,
) : KLTCPBaseSocket(), KLTCPSocketDelegate {

    /**
     * Address and tunnel information come straight from the wrapped socket, so the wrapper reports
     * the real endpoint.
     */
    override val host: String get() = socket.host

    override val port: Int get() = socket.port

    override val sourceAddressIsInsideTunnel: Boolean get() = socket.sourceAddressIsInsideTunnel

    override val sourceIPAddress: String? get() = socket.sourceIPAddress

    /**
     * Set once the handshake reply has been validated; it switches both delegate callbacks from
     * handshake handling to frame handling.
     */
    private var ready = false
    /**
     * Random base64 key sent in the request; `validateResponse` hashes it to get the expected
     * accept value, so it must not change between `connect` and the reply.
     */
    private var key = ""
    /**
     * Holds reply bytes across reads until the header terminator arrives; it is emptied once the
     * header is split off.
     */
    private var handshakeBuffer = ByteArray(0)
    /**
     * Unparsed frame bytes carried between reads, since a frame header or payload can be split
     * across TCP reads.
     */
    private var readBuffer = ByteArray(0)
    /**
     * Volatile because `close()` can also run on the scheduler thread after a close answer.
     */
    @Volatile private var closed = false
    @Volatile private var closeReceived = false
    /**
     * Host name used in the `Host` and `Origin` headers: the TLS SNI name if given, otherwise the
     * connect host.
     */
    private var pendingConnectHost = ""
    private var pendingConnectPort = -1
    /**
     * Connect host as given, used only in the handshake failure log.
     */
    private var connectHost = ""

    init {
        // Routes every event of the wrapped socket to this object; it is set here so it is in
        // place before `connect` can produce callbacks.
        socket.delegate = this
    }

    // --- KLTCPBaseSocket ---------------------------------------------------

    override val isClosed: Boolean get() = socket.isClosed

    /**
     * Records the names and a fresh key before connecting, because `tcpSocketDidConnect` builds
     * the request from them.
     */
    override fun connect(host: String, port: Int, enableTLS: Boolean, tlsSNI: String?, tlsInsecure: Boolean, alpn: List<String>) {
        this.pendingConnectHost = tlsSNI ?: host
        this.pendingConnectPort = port
        this.connectHost = host
        this.key = generateKey()
        socket.connect(host, port, enableTLS, tlsSNI, tlsInsecure, alpn)
    }

    /**
     * Marks the wrapper closed before closing the wrapped socket, so `tcpSocketDidRead` stops
     * asking for more data.
     */
    override fun close() {
        closed = true
        socket.close()
    }

    override fun write(data: ByteArray) {
        write(data, tag = null)
    }

    /**
     * Each call becomes exactly one frame; the tag passes through so the caller's
     * `tcpSocketDidWrite` sees it again.
     */
    override fun write(data: ByteArray, tag: Int?) {
        socket.write(encodeFrame(data), tag)
    }

    /**
     * Reads pass through unchanged; the frame layer works on whatever the wrapped socket later
     * delivers.
     */
    override fun read(toData: ByteArray) {
        socket.read(toData)
    }

    override fun read(atMost: Long?) {
        socket.read(atMost)
    }

    // --- KLTCPSocketDelegate (from underlying socket) ----------------------

    override fun tcpSocketDidConnect(socket: KLTCPBaseSocket) {
        // Here `socket` is the parameter, the wrapped socket, which shadows the field; the upgrade
        // request goes out before anything is reported upward.
        socket.write(requestHeader(), tag = null)
    }

    /**
     * Before `ready`, bytes are treated as handshake reply; afterwards they are decoded as frames.
     * This wrapper's delegate hears about the connection only after validation.
     */
    override fun tcpSocketDidRead(socket: KLTCPBaseSocket, data: ByteArray) {
        if (!ready) {
            val response = readHandshakeResponse(data)
            if (response == null) {
                // Header terminator not seen yet: request another read, passing the terminator,
                // and keep the bytes buffered.
                socket.read(HTTP_DOUBLE_CRLF)
                return
            }
            if (!validateResponse(response.header)) {
                logInvalidHandshake(response.header)
                close()
                return
            }
            // `ready` is set before notifying the delegate, so writes or reads it starts from that
            // callback use frame mode.
            ready = true
            delegate?.tcpSocketDidConnect(this)
            // Frame bytes that arrived in the same read as the reply header are decoded now
            // instead of being lost.
            if (response.remaining.isNotEmpty()) {
                val frames = decodeFrames(response.remaining)
                if (frames.isNotEmpty()) {
                    delegate?.tcpSocketDidRead(this, frames)
                }
                answerCloseIfReceived()
                return
            }
        } else {
            // After a close frame no further data is decoded or delivered.
            if (closeReceived) return
            val frames = decodeFrames(data)
            if (frames.isNotEmpty()) {
                delegate?.tcpSocketDidRead(this, frames)
            } else if (!closed && !closeReceived) {
                socket.read()
            }
            answerCloseIfReceived()
        }
    }

    /**
     * Before `ready`, a finished write is taken as the upgrade request having gone out, so reading
     * for the reply starts.
     */
    override fun tcpSocketDidWrite(socket: KLTCPBaseSocket, bytesWritten: Int, tag: Int?) {
        if (!ready) {
            socket.read(HTTP_DOUBLE_CRLF)
            return
        }
        // Pong and close-answer writes are internal; they use their own tags so they are never
        // reported to the caller.
        if (tag == PONG_WRITE_TAG) return
        // The close answer has been sent, so the connection can be shut down.
        if (tag == CLOSE_WRITE_TAG) {
            close()
            return
        }
        delegate?.tcpSocketDidWrite(this, bytesWritten, tag)
    }

    override fun tcpSocketDidClose(socket: KLTCPBaseSocket, failure: Exception?) {
        delegate?.tcpSocketDidClose(this, failure)
    }

    /**
     * Sends the close frame queued by `decodeFrames`, echoing the received status code, and
     * schedules a close one second later in case the write never completes.
     */
    private fun answerCloseIfReceived() {
        val toAnswer = closeToAnswer ?: return
        closeToAnswer = null
        socket.write(encodeFrame(toAnswer, opcode = 8), tag = CLOSE_WRITE_TAG)
        closeScheduler.schedule(Runnable { close() }, 1, TimeUnit.SECONDS)
    }

    /**
     * Filled only when a close frame is decoded: the peer's 2-byte status code, or empty if it
     * sent none; cleared once answered.
     */
    private var closeToAnswer: ByteArray? = null

    // Logs a warning if the warning level and a log section are enabled.
    private inline fun logWarning(noinline message: () -> String) {
        val level = KLLogLevel.Warning
        // The message is a lambda, so the string is not built when these checks fail.
        if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
            KLLogManager.logFromCaller(message, level)
        }
    }

    /**
     * Appends new bytes to `readBuffer` and walks it frame by frame, concatenating data-frame
     * payloads. For example, 0x82 0x05 plus five bytes is one complete 7-byte frame. An incomplete
     * frame stops the loop and stays buffered. A protocol violation closes the socket and returns
     * empty output.
     */
    private fun decodeFrames(data: ByteArray): ByteArray {
        readBuffer += data
        var outData = ByteArray(0)
        var offset = 0

        // Two bytes are the smallest possible frame header.
        while (readBuffer.size - offset >= 2) {
            val byte0s = readBuffer[offset].toInt() and 0xFF
            val secondByte = readBuffer[offset + 1].toInt() and 0xFF
            val opcode = readBuffer[offset].toInt() and 0x0F
            val fin = (readBuffer[offset].toInt() and 0x80) != 0
            val technicallyMasked = (readBuffer[offset + 1].toInt() and 0x80) != 0
            var payloadLength = (secondByte and 0x7F).toLong()

            // RSV1-3 must be zero, no extension is negotiated.
            if (byte0s and 0x70 != 0) {
                logWarning { "WebSocket RSV bits set (0x${byte0s.toString(16)}), closing" }
                close()
                return ByteArray(0)
            }
            // Opcodes 0x3-0x7 and 0xB-0xF are reserved.
            if ((opcode in 0x3..0x7) || (opcode in 0xB..0xF)) {
                logWarning { "WebSocket reserved opcode 0x${opcode.toString(16)}, closing" }
                close()
                return ByteArray(0)
            }
            // Server-to-client frames must not be masked.
            if (technicallyMasked) {
                logWarning { "WebSocket masked frame from server, closing" }
                close()
                return ByteArray(0)
            }

            // Length 126 means a 16-bit length follows, e.g. 0x7E 0x01 0x00 gives 256 bytes with a
            // 4-byte header; 127 means a 64-bit length and a 10-byte header.
            var headerLength = 2
            if (payloadLength == 126L) {
                if (readBuffer.size - offset < 4) break
                payloadLength = ((readBuffer[offset + 2].toInt() and 0xFF) shl 8 or
                    (readBuffer[offset + 3].toInt() and 0xFF)).toLong()
                headerLength = 4
            } else if (payloadLength == 127L) {
                if (readBuffer.size - offset < 10) break
                payloadLength = 0
                for (i in 0 until 8) {
                    payloadLength = (payloadLength shl 8) or (readBuffer[offset + 2 + i].toLong() and 0xFF)
                }
                headerLength = 10
            }

            // Payload lengths must use the minimal encoding.
            if (headerLength == 4 && payloadLength <= 125) {
                logWarning { "WebSocket non-canonical 16-bit length $payloadLength (<=125), closing" }
                close()
                return ByteArray(0)
            }
            if (headerLength == 10 && payloadLength <= 65535) {
                logWarning { "WebSocket non-canonical 64-bit length $payloadLength (<=65535), closing" }
                close()
                return ByteArray(0)
            }

            // Control frames must not be fragmented.
            if (opcode >= 8 && !fin) {
                logWarning { "WebSocket control frame 0x${opcode.toString(16)} fragmented (FIN=0), closing" }
                close()
                return ByteArray(0)
            }

            // A frame larger than the cap for its kind closes the connection.
            val maxFrame = if (opcode >= 8) MAX_CONTROL_FRAME_SIZE else MAX_DATA_FRAME_SIZE
            if (payloadLength > maxFrame) {
                logWarning { "WebSocket frame too large: $payloadLength (max $maxFrame), closing" }
                close()
                return ByteArray(0)
            }
            // Only complete frames are consumed; otherwise `offset` stays at this frame's start
            // and the bytes are kept for the next read.
            val totalLength = headerLength + payloadLength.toInt()
            if (readBuffer.size - offset < totalLength) break

            val payload = readBuffer.copyOfRange(offset + headerLength, offset + headerLength + payloadLength.toInt())

            // Opcodes 0, 1 and 2 (continuation, text, binary) are all appended as raw bytes,
            // without reassembly or text decoding.
            when (opcode) {
                8 -> { // close
                    closeReceived = true
                    readBuffer = ByteArray(0)
                    // A close frame ends decoding: the buffer is dropped, later bytes are ignored,
                    // and payloads decoded before it are still returned.
                    closeToAnswer = if (payload.size >= 2) payload.copyOfRange(0, 2) else ByteArray(0)
                    return outData
                }
                9 -> { // ping → pong with the same payload
                    socket.write(encodeFrame(payload, opcode = 10), tag = PONG_WRITE_TAG)
                }
                10 -> Unit // pong: ignored
                else -> outData += payload
            }
            offset += totalLength
        }
        // The consumed prefix is removed, so `readBuffer` always starts at a frame boundary.
        if (offset > 0) readBuffer = readBuffer.copyOfRange(offset, readBuffer.size)
        return outData
    }

    /**
     * Builds one final (FIN=1), masked frame; the default opcode 2 is binary. A 300-byte payload
     * gets 0x82, 0xFE, 0x01, 0x2C and then the four mask bytes.
     */
    private fun encodeFrame(data: ByteArray, opcode: Int = 2): ByteArray {
        // Client frames must be masked, so each frame gets a new random 4-byte key.
        val maskKey = ByteArray(4).also { secureRandom.nextBytes(it) }

        val frameHeader = byteArrayOf((0x80 or opcode).toByte()) // FIN=1, opcode
        val extendedLength = when {
            // 0x80 sets the mask bit; 0xFE and 0xFF are the mask bit combined with the 126 and 127
            // length markers.
            data.size < 126 -> byteArrayOf((0x80 or data.size).toByte()) // masked=1 (client→server)
            data.size <= 0xFFFF -> byteArrayOf(0xFE.toByte()) +
                byteArrayOf(((data.size shr 8) and 0xFF).toByte(), (data.size and 0xFF).toByte())
            else -> byteArrayOf(0xFF.toByte()) +
                ByteArray(8) { i -> ((data.size.toLong() shr (8 * (7 - i))) and 0xFF).toByte() }
        }

        val headerBytes = frameHeader + extendedLength + maskKey

        // Each byte is XORed with mask byte index modulo 4, e.g. byte 5 uses `maskKey[1]`.
        val masked = data.mapIndexed { dataIndex, byte ->
            val maskByte = maskKey[dataIndex % 4]
            (byte.toInt() xor maskByte.toInt()).toByte()
        }.toByteArray()

        return headerBytes + masked
    }

    /**
     * Naive byte search returning the first index of `findData`, e.g. 2 for "ab\r\n\r\nxy" and the
     * terminator; null when it is absent or empty.
     */
    private fun findBytes(data: ByteArray, findData: ByteArray): Int? {
        if (findData.isEmpty() || data.size < findData.size) return null
        val offsetLimit = data.size - findData.size
        var offset = 0
        while (offset <= offsetLimit) {
            var match = true
            for (i in findData.indices) {
                if (data[offset + i] != findData[i]) {
                    match = false
                    break
                }
            }
            if (match) return offset
            offset++
        }
        return null
    }

    /**
     * 16 random bytes, base64-encoded as the handshake key.
     */
    private fun generateKey(): String {
        val bytes = ByteArray(16)
        secureRandom.nextBytes(bytes)
        return java.util.Base64.getEncoder().encodeToString(bytes)
    }

    /**
     * Logs only the reply's first line, with host, path and line cut to 253 characters each.
     */
    private fun logInvalidHandshake(returnedHeader: ByteArray) {
        val response = String(returnedHeader, Charsets.US_ASCII)
        val firstLine = response.lines().firstOrNull() ?: ""
        logWarning {
            "WebSocket handshake failed for ${KLLogManager.boundedString(connectHost, 253)}:$pendingConnectPort" +
                "${KLLogManager.boundedString(path, 253)}: ${KLLogManager.boundedString(firstLine, 253)}"
        }
    }

    /**
     * Splits the buffered reply after the terminator: for "ab\r\n\r\nxy" the header is six bytes
     * and "xy" are early frame bytes.
     */
    private fun readHandshakeResponse(data: ByteArray): HandshakeResponse? {
        handshakeBuffer += data
        val endIndex = findBytes(handshakeBuffer, HTTP_DOUBLE_CRLF) ?: return null
        val headerEnd = endIndex + HTTP_DOUBLE_CRLF.size
        val header = handshakeBuffer.copyOfRange(0, headerEnd)
        val remaining = handshakeBuffer.copyOfRange(headerEnd, handshakeBuffer.size)
        handshakeBuffer = ByteArray(0)
        return HandshakeResponse(header, remaining)
    }

    /**
     * Header bytes include the terminator; `remaining` holds any bytes after it.
     */
    data class HandshakeResponse(val header: ByteArray, val remaining: ByteArray)

    /**
     * A `Host` header is added right after the request line unless the caller passed one, matched
     * case-insensitively. Caller headers are appended as given.
     */
    private fun requestHeader(): ByteArray {
        val origin = "$pendingConnectHost:$pendingConnectPort"
        val hasHost = headers.keys.any { it.equals("Host", ignoreCase = true) }
        val lines = mutableListOf(
            "GET $path HTTP/1.1",
            "Upgrade: websocket",
            "Connection: Upgrade",
            "Sec-WebSocket-Key: $key",
            "Sec-WebSocket-Version: 13",
            "Origin: https://$origin",
        )
        if (!hasHost) {
            lines.add(1, "Host: $origin")
        }
        for ((k, v) in headers) {
            lines.add("$k: $v")
        }
        lines.add("")
        /**
         * The trailing empty line plus the final CRLF end the request with the required blank
         * line.
         */
        return (lines.joinToString("\r\n") + "\r\n").toByteArray(Charsets.UTF_8)
    }

    /**
     * Accepts a 101 reply over HTTP/1.1 or 1.0 only if its accept value equals the expected one.
     */
    private fun validateResponse(returnedHeader: ByteArray): Boolean {
        val response = String(returnedHeader, Charsets.US_ASCII)
        if (!response.startsWith("HTTP/1.1 101") && !response.startsWith("HTTP/1.0 101")) {
            return false
        }
        // Expected value is base64 of SHA-1 over the key followed by the fixed WebSocket GUID.
        val expectedAccept = java.util.Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-1").digest(
                "$key$WS_GUID".toByteArray(Charsets.UTF_8)
            )
        )
        // Takes the first matching header line, case-insensitive, trimming around the value; a
        // missing header fails validation.
        val actualAccept = response.lines().firstOrNull { it.startsWith("Sec-WebSocket-Accept:", ignoreCase = true) }
            ?.substringAfter(":")?.trim() ?: return false
        return actualAccept == expectedAccept
    }

    companion object {
        private val secureRandom = SecureRandom()
        private val HTTP_DOUBLE_CRLF = "\r\n\r\n".toByteArray(Charsets.UTF_8)
        /**
         * Negative tags that mark internal close and pong writes in `tcpSocketDidWrite`.
         */
        private const val CLOSE_WRITE_TAG = -22356
        private const val PONG_WRITE_TAG = -22355
        // Control frames are limited to 125 bytes of payload.
        private const val MAX_CONTROL_FRAME_SIZE = 125L
        private const val MAX_DATA_FRAME_SIZE = 16_777_216L // 16 MiB
        private const val WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"

        /**
         * One shared daemon thread, created on first use, runs the delayed closes for all
         * instances without keeping the process alive.
         */
        private val closeScheduler: ScheduledExecutorService by lazy {
            Executors.newSingleThreadScheduledExecutor { runnable ->
                Thread(runnable, "KLWebSocket-close").apply { isDaemon = true }
            }
        }
    }
}
