/*
 * Implements the client side of an HTTP/2 connection over a byte transport. connect sends the
 * preface and the first settings. submitPost and submitPostWithHeaders open odd-numbered streams
 * and send HEADERS and DATA. feed takes raw inbound bytes, which drainFrames splits into frames
 * for handleFrame. Per-stream state goes from header fragments to decoded headers and a body
 * buffer, and on END_STREAM becomes a KLTailscaleH2Response that pollResponse or awaitResponse
 * returns. Streams with a map framer pass their DATA to it and never produce a response. One lock
 * guards all mutable state.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import java.io.ByteArrayOutputStream

/** HTTP/2 client framer state machine. */
class KLTailscaleH2(private val transport: KLH2ByteTransport) {

    companion object {
        private const val DEFAULT_MAX_FRAME_SIZE = 16384
        private const val MAX_FRAME_SIZE = 16777215
        private const val DEFAULT_INITIAL_WINDOW_SIZE = 65535
        /**
         * Receive window advertised to the peer: 1 shl 22 = 4194304 bytes.
         */
        private const val RECEIVE_WINDOW_SIZE = 1 shl 22
    }

    /**
     * Standard HTTP/2 client connection preface, sent once before any frame.
     */
    private val preface = "PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n".toByteArray(Charsets.UTF_8)
    /**
     * Client streams use odd ids, so each submit takes this value and adds 2, giving 1, 3, 5 and
     * so on.
     */
    private var nextStreamId = 1
    /**
     * Caps the size of outbound HEADERS, CONTINUATION and DATA payloads, and is raised only by a
     * valid peer MAX_FRAME_SIZE setting.
     */
    private var peerMaxFrameSize = DEFAULT_MAX_FRAME_SIZE
    /**
     * Holds inbound bytes that do not yet form a whole frame, kept between feed calls.
     */
    private val rxBuffer = ByteArrayOutputStream()
    /**
     * Completed responses by stream id. Nothing in this class removes them, so repeated polls
     * return the same object.
     */
    private val responses = mutableMapOf<Int, KLTailscaleH2Response>()
    /**
     * Raw header block fragments collected until END_HEADERS arrives. A key being present means a
     * CONTINUATION is still expected.
     */
    private val partialHeaders = mutableMapOf<Int, ByteArray>()
    private val partialBody = mutableMapOf<Int, ByteArrayOutputStream>()
    /**
     * Decoded headers per stream. An entry is created on the first fragment and is required before
     * a response is stored.
     */
    private val partialHeadersMap = mutableMapOf<Int, MutableMap<String, String>>()
    private var connected = false
    private val mapFramers = mutableMapOf<Int, KLTailscaleMapFramer>()
    private val discardedResponseStreams = mutableSetOf<Int>()
    private val closedStreams = mutableSetOf<Int>()
    /**
     * Streams whose END_STREAM came on a HEADERS frame before the header block was complete.
     */
    private val pendingEndStream = mutableSetOf<Int>()
    /**
     * Set by GOAWAY and never cleared.
     */
    private var connectionClosed = false

    /**
     * Guards all state above, because feed and the submit methods may run on different threads.
     */
    private val lock = Any()

    /** Blocks up to [timeoutMs] for a response on [streamId]. */
    fun awaitResponse(streamId: Int, timeoutMs: Long = 5_000L): KLTailscaleH2Response? {
        val deadline = System.nanoTime() + timeoutMs * 1_000_000L
        while (System.nanoTime() < deadline) {
            val r = pollResponse(streamId)
            if (r != null) return r
            Thread.sleep(5)
        }
        return pollResponse(streamId)
    }

    fun connect() {
        synchronized(lock) {
            if (connected) return
            transport.send(preface)
            // SETTINGS with HEADER_TABLE_SIZE (id 1) = 0 and INITIAL_WINDOW_SIZE (id 4) = 4194304
            // for the peer's streams.
            val settings = setting(id = 1, value = 0) + setting(id = 4, value = RECEIVE_WINDOW_SIZE)
            transport.send(frame(type = 4, flags = 0, streamId = 0, payload = settings))
            // Connection windows start at 65535 regardless of settings, so this adds 4194304 -
            // 65535 = 4128769 to match the stream window.
            sendWindowUpdate(0, RECEIVE_WINDOW_SIZE - DEFAULT_INITIAL_WINDOW_SIZE)
            connected = true
        }
    }

    fun feed(bytes: ByteArray) {
        synchronized(lock) {
            rxBuffer.write(bytes)
            drainFrames()
        }
    }

    fun setMapFramer(streamId: Int, framer: KLTailscaleMapFramer) {
        synchronized(lock) {
            mapFramers[streamId] = framer
        }
    }

    fun isStreamClosed(streamId: Int): Boolean = synchronized(lock) {
        closedStreams.contains(streamId)
    }

    fun isConnectionClosed(): Boolean = synchronized(lock) {
        connectionClosed
    }

    fun pollResponse(streamId: Int): KLTailscaleH2Response? = synchronized(lock) {
        responses[streamId]
    }

    /**
     * Only the "scheme" and "host" entries of extraHeaders are used, as :scheme (default https)
     * and :authority. The content-type is always JSON.
     */
    fun submitPost(path: String, body: ByteArray, extraHeaders: Map<String, String>): Int {
        val scheme = extraHeaders["scheme"] ?: "https"
        val headers = buildList {
            add(Pair(":method", "POST"))
            add(Pair(":path", path))
            add(Pair(":scheme", scheme))
            extraHeaders["host"]?.let { add(Pair(":authority", it)) }
            add(Pair("content-type", "application/json"))
            add(Pair("content-length", body.size.toString()))
        }
        // Assigning the id and sending happen under one lock, so stream ids reach the wire in
        // increasing order.
        return synchronized(lock) {
            val id1 = nextStreamId
            nextStreamId = id1 + 2
            submitHeadersAndBody(id1, headers, body)
        }
    }

    /**
     * The caller supplies the full header list, pseudo-headers included. With discardResponse,
     * DATA is not buffered and no response is stored.
     */
    fun submitPostWithHeaders(
        body: ByteArray,
        headers: List<Pair<String, String>>,
        discardResponse: Boolean = false,
    ): Int {
        return synchronized(lock) {
            val id1 = nextStreamId
            nextStreamId = id1 + 2
            if (discardResponse) {
                discardedResponseStreams.add(id1)
            }
            try {
                submitHeadersAndBody(id1, headers, body)
            } catch (e: Throwable) {
                discardedResponseStreams.remove(id1)
                throw e
            }
        }
    }

    private fun submitHeadersAndBody(streamId: Int, headers: List<Pair<String, String>>, body: ByteArray): Int {
        sendHeaders(streamId, KLTailscaleHpack.encode(headers))
        sendBody(streamId, body)
        return streamId
    }

    /**
     * Reads the 9-byte frame header: a 24-bit length, type, flags and a 31-bit stream id with the
     * reserved bit masked off. For example, bytes 00 00 08 06 00 00 00 00 00 are an 8-byte PING on
     * stream 0. A frame whose payload is not fully buffered stops the loop, and its bytes are kept
     * for the next feed.
     */
    private fun drainFrames() {
        val data = rxBuffer.toByteArray()
        var offset = 0
        while (offset + 9 <= data.size) {
            val length = ((data[offset].toInt() and 0xFF) shl 16) or
                ((data[offset + 1].toInt() and 0xFF) shl 8) or
                (data[offset + 2].toInt() and 0xFF)
            val type = data[offset + 3].toInt() and 0xFF
            val flags = data[offset + 4].toInt() and 0xFF
            val streamId = (((data[offset + 5].toInt() and 0x7F) shl 24) or
                ((data[offset + 6].toInt() and 0xFF) shl 16) or
                ((data[offset + 7].toInt() and 0xFF) shl 8) or
                (data[offset + 8].toInt() and 0xFF))
            val payloadOffset = offset + 9
            val frameLength = length
            val frameEnd = payloadOffset + frameLength
            if (frameEnd > data.size) break
            val payload = data.copyOfRange(payloadOffset, frameEnd)
            handleFrame(type, flags, streamId, payload)
            offset = frameEnd
        }
        rxBuffer.reset()
        if (offset < data.size) {
            rxBuffer.write(data, offset, data.size - offset)
        }
    }

    private fun handleFrame(type: Int, flags: Int, streamId: Int, payload: ByteArray) {
        // Bit 0x01 is END_STREAM on HEADERS and DATA, and ACK on PING and SETTINGS.
        var endStream = flags and 0x01 != 0
        when (type) {
            6 -> {
                if (flags and 0x01 == 0) {
                    // A PING that is not an ACK is echoed with its 8-byte payload and the ACK
                    // flag.
                    if (payload.size == 8) {
                        transport.send(frame(type = 6, flags = 0x01, streamId = 0, payload = payload))
                    }
                }
            }
            4 -> {
                if (flags and 0x01 == 0) {
                    // A SETTINGS frame that is not an ACK is applied and then acknowledged with an
                    // empty payload.
                    applyPeerSettings(payload)
                    transport.send(frame(type = 4, flags = 0x01, streamId = 0, payload = ByteArray(0)))
                }
            }
            1 -> {
                // A malformed padded or priority payload returns here, which also skips END_STREAM
                // handling.
                val headerBlock = headersPayload(flags, payload) ?: return
                appendHeaderBlock(streamId, headerBlock, flags)
                // END_STREAM waits until the header block is complete.
                if (endStream && partialHeaders.containsKey(streamId)) {
                    pendingEndStream.add(streamId)
                    endStream = false
                }
            }
            9 -> {
                // CONTINUATION is ignored unless a header block is still open on that stream.
                if (partialHeaders.containsKey(streamId)) {
                    appendHeaderBlock(streamId, payload, flags)
                    if (!partialHeaders.containsKey(streamId) && pendingEndStream.remove(streamId)) {
                        endStream = true
                    }
                }
            }
            0 -> {
                val body = dataPayload(flags, payload) ?: return
                val framer = mapFramers[streamId]
                if (framer != null) {
                    if (body.isNotEmpty()) framer.consume(body)
                } else if (!discardedResponseStreams.contains(streamId)) {
                    partialBody.getOrPut(streamId) { ByteArrayOutputStream() }.write(body)
                }
                // Flow control credits the full payload, padding included, on both the connection
                // and the stream.
                if (payload.isNotEmpty()) {
                    sendWindowUpdate(0, payload.size)
                    sendWindowUpdate(streamId, payload.size)
                }
            }
            7 -> {
                connectionClosed = true
            }
            3 -> {
                closeStream(streamId)
            }
            else -> Unit
        }

        // A response is built only when headers exist, the stream is not discarded and no map
        // framer consumes it. The stream is closed in every case.
        if (endStream && streamId != 0) {
            if (
                !discardedResponseStreams.contains(streamId) &&
                partialHeadersMap.containsKey(streamId) &&
                mapFramers[streamId] == null
            ) {
                completeResponse(streamId)
            }
            closeStream(streamId)
        }
    }

    /**
     * Fragments are concatenated. On END_HEADERS (0x04) the whole block is decoded at once and an
     * empty body buffer is ensured, so a headers-only response still has a body.
     */
    private fun appendHeaderBlock(streamId: Int, block: ByteArray, flags: Int) {
        partialHeaders[streamId] = (partialHeaders[streamId] ?: ByteArray(0)) + block
        if (!partialHeadersMap.containsKey(streamId)) {
            partialHeadersMap[streamId] = mutableMapOf()
        }
        if (flags and 0x04 != 0) {
            val headerData = partialHeaders.remove(streamId) ?: ByteArray(0)
            partialHeadersMap.getOrPut(streamId) { mutableMapOf() }.putAll(KLTailscaleHpack.decode(headerData))
            if (!partialBody.containsKey(streamId)) {
                partialBody[streamId] = ByteArrayOutputStream()
            }
        }
    }

    private fun completeResponse(streamId: Int) {
        val headers = partialHeadersMap.remove(streamId) ?: mutableMapOf()
        val body = (partialBody.remove(streamId) ?: ByteArrayOutputStream()).toByteArray()
        partialHeaders.remove(streamId)
        // A missing :status becomes an empty string.
        val status = headers[":status"] ?: ""
        responses[streamId] = KLTailscaleH2Response(status, body, headers.toMap())
    }

    /**
     * Drops all per-stream state, but the id stays in closedStreams for isStreamClosed.
     */
    private fun closeStream(streamId: Int) {
        closedStreams.add(streamId)
        pendingEndStream.remove(streamId)
        discardedResponseStreams.remove(streamId)
        mapFramers.remove(streamId)
        partialHeaders.remove(streamId)
        partialHeadersMap.remove(streamId)
        partialBody.remove(streamId)
    }

    /**
     * With PADDED (0x08) the first byte is the pad length, trimmed from the end. With PRIORITY
     * (0x20) 5 bytes are skipped. For example, a 20-byte payload with both flags and pad 4 gives
     * start 1 and end 16, then start 6, so 10 bytes are returned. A null result means the lengths
     * do not fit.
     */
    private fun headersPayload(flags: Int, payload: ByteArray): ByteArray? {
        var start = 0
        var end = payload.size
        if (flags and 0x08 != 0) {
            if (payload.isEmpty()) return null
            val pad = payload[0].toInt() and 0xFF
            start = 1
            end -= pad
            if (end < start) return null
        }
        if (flags and 0x20 != 0) {
            start += 5
            if (start > end) return null
        }
        return payload.copyOfRange(start, end)
    }

    /**
     * For example, a padded 10-byte payload with pad 3 returns bytes 1 until 7, which is 6 bytes.
     */
    private fun dataPayload(flags: Int, payload: ByteArray): ByteArray? {
        if (flags and 0x08 == 0) return payload
        if (payload.isEmpty()) return null
        val pad = payload[0].toInt() and 0xFF
        val end = payload.size - pad
        if (end < 1) return null
        return payload.copyOfRange(1, end)
    }

    /**
     * Reads 6-byte entries of a 16-bit id and a 32-bit value, ignoring a trailing partial entry.
     * Only MAX_FRAME_SIZE (id 5) in 16384..16777215 is used. Values of 2^31 and above read as
     * negative and are ignored.
     */
    private fun applyPeerSettings(payload: ByteArray) {
        var offset = 0
        while (offset + 6 <= payload.size) {
            val id = ((payload[offset].toInt() and 0xFF) shl 8) or (payload[offset + 1].toInt() and 0xFF)
            val value = ((payload[offset + 2].toInt() and 0xFF) shl 24) or
                ((payload[offset + 3].toInt() and 0xFF) shl 16) or
                ((payload[offset + 4].toInt() and 0xFF) shl 8) or
                (payload[offset + 5].toInt() and 0xFF)
            if (id == 0x05 && value in DEFAULT_MAX_FRAME_SIZE..MAX_FRAME_SIZE) {
                peerMaxFrameSize = value
            }
            offset += 6
        }
    }

    /**
     * A block larger than peerMaxFrameSize is split into HEADERS then CONTINUATION frames, with
     * END_HEADERS only on the last. For example, 40000 bytes at 16384 gives 16384, 16384 and 7232.
     * END_STREAM is never set here because sendBody always follows.
     */
    private fun sendHeaders(streamId: Int, blockFragment: ByteArray) {
        if (blockFragment.size <= peerMaxFrameSize) {
            transport.send(frame(type = 1, flags = 0x04, streamId = streamId, payload = blockFragment))
            return
        }
        var first = true
        var offset = 0
        while (offset < blockFragment.size) {
            val end = minOf(offset + peerMaxFrameSize, blockFragment.size)
            val chunk = blockFragment.copyOfRange(offset, end)
            val type = if (first) 1 else 9
            val flags = if (end == blockFragment.size) 0x04 else 0
            transport.send(frame(type = type, flags = flags, streamId = streamId, payload = chunk))
            first = false
            offset = end
        }
    }

    /**
     * Always sends at least one DATA frame, and only the last one carries END_STREAM, which closes
     * the request side.
     */
    private fun sendBody(streamId: Int, body: ByteArray) {
        if (body.isEmpty()) {
            transport.send(frame(type = 0, flags = 0x01, streamId = streamId, payload = ByteArray(0)))
            return
        }
        var offset = 0
        while (offset < body.size) {
            val end = minOf(offset + peerMaxFrameSize, body.size)
            val flags = if (end == body.size) 0x01 else 0
            transport.send(frame(type = 0, flags = flags, streamId = streamId, payload = body.copyOfRange(offset, end)))
            offset = end
        }
    }

    private fun frame(type: Int, flags: Int, streamId: Int, payload: ByteArray): ByteArray {
        // Throws IllegalArgumentException for payloads that do not fit in 24 bits.
        require(payload.size <= MAX_FRAME_SIZE)
        val out = ByteArray(9 + payload.size)
        out[0] = ((payload.size shr 16) and 0xFF).toByte()
        out[1] = ((payload.size shr 8) and 0xFF).toByte()
        out[2] = (payload.size and 0xFF).toByte()
        out[3] = type.toByte()
        out[4] = flags.toByte()
        out[5] = (((streamId shr 24) and 0xFF) and 0x7F).toByte()
        out[6] = ((streamId shr 16) and 0xFF).toByte()
        out[7] = ((streamId shr 8) and 0xFF).toByte()
        out[8] = (streamId and 0xFF).toByte()
        payload.copyInto(out, 9)
        return out
    }

    private fun setting(id: Int, value: Int): ByteArray = byteArrayOf(
        ((id shr 8) and 0xFF).toByte(), (id and 0xFF).toByte(),
        ((value shr 24) and 0xFF).toByte(), ((value shr 16) and 0xFF).toByte(),
        ((value shr 8) and 0xFF).toByte(), (value and 0xFF).toByte(),
    )

    /**
     * Non-positive increments are skipped. The top bit is cleared because it is reserved.
     */
    private fun sendWindowUpdate(streamId: Int, increment: Int) {
        if (increment <= 0) return
        val payload = byteArrayOf(
            (((increment ushr 24) and 0xFF) and 0x7F).toByte(),
            ((increment ushr 16) and 0xFF).toByte(),
            ((increment ushr 8) and 0xFF).toByte(),
            (increment and 0xFF).toByte(),
        )
        transport.send(frame(type = 8, flags = 0x00, streamId = streamId, payload = payload))
    }
}
