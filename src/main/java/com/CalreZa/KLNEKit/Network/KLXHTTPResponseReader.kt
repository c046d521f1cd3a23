/*
 * Parses an HTTP response incrementally from bytes the caller pushes in, reporting the status and
 * headers, then body bytes, then completion through the optional callbacks. Input is appended to
 * one reusable buffer whose live bytes sit between head and tail, and drain runs a state machine
 * from Head to Body until it needs more input, completes or fails. Body framing is chosen once
 * from the head: no body, a fixed Content-Length, chunked, or everything until the peer closes.
 * Failures are recorded in state and error rather than thrown, and consumeTrailingBytes returns
 * bytes received past the response.
 */
package com.CalreZa.KLNEKit.Network


class KLXHTTPResponseReader(
    var onHead: ((statusCode: Int, headers: Map<String, List<String>>) -> Unit)? = null,
    var onBodyData: ((bytes: ByteArray) -> Unit)? = null,
    var onComplete: (() -> Unit)? = null
) {
    companion object {
        /**
         * The head search fails once more than this many bytes are buffered without a blank line,
         * counting any body bytes already received.
         */
        const val MAXIMUM_HEAD_BYTES = 64 * 1024
        /**
         * Applies to every CRLF-terminated line in a chunked body, including size lines and
         * trailer lines.
         */
        const val MAXIMUM_CHUNK_LINE_BYTES = 1024
        private const val INITIAL_BUFFER_BYTES = 8 * 1024
        /**
         * consume only shifts live bytes to the front when head has passed this offset and at
         * least half the buffer.
         */
        private const val COMPACT_THRESHOLD_BYTES = 4 * 1024
    }

    var state: KLXHTTPResponseState = KLXHTTPResponseState.Head
        private set
    var statusCode: Int = -1
        private set
    var error: Exception? = null
        private set

    /**
     * Live bytes are buffer[head until tail]; all offsets used by byteAt and indexOfBuffered are
     * relative to head.
     */
    private var buffer = ByteArray(INITIAL_BUFFER_BYTES)
    private var head = 0
    private var tail = 0
    private val buffered get() = tail - head

    private var framing: KLXHTTPBodyFraming = KLXHTTPBodyFraming.None
    private var remainingLength = 0L
    private var chunkRemaining = 0L
    /**
     * Chunked decoding moves through size line, data, CRLF terminator and back, then into trailer
     * lines after a zero-size chunk.
     */
    private var chunkAwaitingSizeLine = true
    private var chunkAwaitingTerminator = false
    private var chunkInTrailer = false

    /**
     * Returns false only once parsing has failed; a null or empty array just re-runs drain on what
     * is buffered. After completion, new bytes stay buffered for consumeTrailingBytes.
     */
    fun feed(bytes: ByteArray?): Boolean {
        if (state == KLXHTTPResponseState.Failed) return false
        if (bytes != null && bytes.isNotEmpty()) append(bytes)
        return drain()
    }

    /**
     * Hands back every unparsed byte and empties the buffer, whatever the current state.
     */
    fun consumeTrailingBytes(): ByteArray {
        val leftover = copyOut(buffered)
        head = 0
        tail = 0
        return leftover
    }

    /**
     * Only a body framed until close can end cleanly here; a close during the head or inside a
     * length or chunked body is a failure.
     */
    fun peerDidClose() {
        if (state == KLXHTTPResponseState.Complete || state == KLXHTTPResponseState.Failed) return
        if (state == KLXHTTPResponseState.Body
            && framing === KLXHTTPBodyFraming.UntilClose) {
            emitAllBuffered()
            finish()
            return
        }
        fail("connection closed before the response completed")
    }

    private fun append(bytes: ByteArray) {
        // Make room only when the space after tail is too small for the new bytes.
        if (buffer.size - tail < bytes.size) compactOrGrow(bytes.size)
        System.arraycopy(bytes, 0, buffer, tail, bytes.size)
        tail += bytes.size
    }

    private fun byteAt(offset: Int): Byte = buffer[head + offset]

    private fun copyOut(count: Int): ByteArray =
        buffer.copyOfRange(head, head + count)

    /**
     * An emptied buffer resets to offset zero, so the common fully-consumed case needs no copying.
     */
    private fun consume(count: Int) {
        head += count
        if (head == tail) {
            head = 0
            tail = 0
            return
        }
        if (head >= COMPACT_THRESHOLD_BYTES
            && head >= buffer.size / 2) {
            System.arraycopy(buffer, head, buffer, 0, buffered)
            tail = buffered
            head = 0
        }
    }

    private fun compactOrGrow(needed: Int) {
        val live = buffered
        // Compacting in place suffices when live plus incoming bytes fit the current capacity.
        if (live + needed <= buffer.size) {
            System.arraycopy(buffer, head, buffer, 0, live)
        } else {
            var capacity = maxOf(buffer.size, INITIAL_BUFFER_BYTES)
            // Doubling: 6000 live bytes plus 5000 new in an 8192-byte buffer gives a capacity of
            // 16384.
            while (capacity < live + needed) capacity = capacity shl 1
            val grown = ByteArray(capacity)
            System.arraycopy(buffer, head, grown, 0, live)
            buffer = grown
        }
        head = 0
        tail = live
    }

    /**
     * A plain scan from head; returns the match offset relative to head, or -1. Each call rescans
     * from the start of the buffered bytes.
     */
    private fun indexOfBuffered(needle: ByteArray): Int {
        if (needle.isEmpty()) return 0
        val last = buffered - needle.size
        if (last < 0) return -1
        outer@ for (i in 0..last) {
            for (j in needle.indices) {
                if (byteAt(i + j) != needle[j]) continue@outer
            }
            return i
        }
        return -1
    }

    /**
     * Returns the line length including its CRLF, or -1 when no full line is buffered; on the
     * limit it also fails, so callers must check state.
     */
    private fun lineLength(): Int {
        val crlf = "\r\n".toByteArray()
        val found = indexOfBuffered(crlf)
        if (found < 0) {
            if (buffered > MAXIMUM_CHUNK_LINE_BYTES) fail("chunk line exceeded its limit")
            return -1
        }
        return found + crlf.size
    }

    private fun drain(): Boolean {
        while (true) {
            // Returns false only when parsing has failed; waiting for more input returns true.
            when (state) {
                KLXHTTPResponseState.Head -> if (!parseHead()) {
                    // parseHead returns false both when waiting for more bytes and on failure;
                    // state tells the two apart.
                    return state != KLXHTTPResponseState.Failed
                }
                KLXHTTPResponseState.Body -> when (framing) {
                    KLXHTTPBodyFraming.None -> {
                        finish()
                        return true
                    }
                    // drainLengthBody returns true only after finishing, so the next loop pass
                    // hits Complete.
                    KLXHTTPBodyFraming.Length -> if (!drainLengthBody()) return true
                    KLXHTTPBodyFraming.Chunked -> if (!drainChunkedBody()) {
                        return state != KLXHTTPResponseState.Failed
                    }
                    KLXHTTPBodyFraming.UntilClose -> {
                        emitAllBuffered()
                        return true
                    }
                }
                KLXHTTPResponseState.Complete ->
                    return true
                KLXHTTPResponseState.Failed ->
                    return true
            }
        }
    }

    private fun parseHead(): Boolean {
        val terminator = "\r\n\r\n".toByteArray()
        val found = indexOfBuffered(terminator)
        if (found < 0) {
            if (buffered > MAXIMUM_HEAD_BYTES) fail("response head exceeded its limit")
            return false
        }
        val headLength = found + terminator.size
        // Decoded with the platform default charset, and consumed before validation so a malformed
        // head is not rescanned.
        val headText = String(buffer, head, headLength)
        consume(headLength)

        val header = KLHTTPHeader(headText, true)
        val code = header.code ?: 0
        // A missing or non-positive status code counts as malformed.
        if (code <= 0) {
            fail("malformed response head")
            return false
        }
        statusCode = code
        if (!selectFramingFromHeader(header)) return false
        state = KLXHTTPResponseState.Body
        // Called after framing is chosen and state is Body, so it runs before any body bytes are
        // delivered.
        onHead?.invoke(statusCode, header.allHeaders())
        return true
    }

    private fun selectFramingFromHeader(header: KLHTTPHeader): Boolean {
        // Precedence: no-body status codes first, then chunked coding, then Content-Length,
        // otherwise read until the peer closes.
        if ((statusCode in 100..199) || statusCode == 204 || statusCode == 304) {
            framing = KLXHTTPBodyFraming.None
            return true
        }
        if (header.transferCoding == HTTPTransferCoding.Chunked) {
            framing = KLXHTTPBodyFraming.Chunked
            chunkAwaitingSizeLine = true
            return true
        }
        if (header.hasHeader("Content-Length")) {
            val length = contentLengthOf(header)
            if (length == null) {
                fail("invalid Content-Length")
                return false
            }
            remainingLength = length
            // A Content-Length of 0 means no body, so drain completes at once.
            framing = if (remainingLength > 0L) KLXHTTPBodyFraming.Length else KLXHTTPBodyFraming.None
            return true
        }
        framing = KLXHTTPBodyFraming.UntilClose
        return true
    }

    /**
     * A single value or a comma-separated list; every item must be the same
     * digit-only value, short enough to fit a `Long`.
     */
    private fun contentLengthOf(header: KLHTTPHeader): Long? {
        val items = header.allHeaders().entries
            .filter { it.key.equals("Content-Length", ignoreCase = true) }
            .flatMap { it.value }
            .flatMap { it.split(',') }
            .map { it.trim(' ', '\t') }
        if (items.isEmpty()) return null
        var resolved: Long? = null
        for (item in items) {
            // Eighteen digits at most keeps toLong within range; for example "42, 42" resolves to
            // 42, while "42, 43" returns null.
            if (item.isEmpty() || item.length > 18
                || item.any { ch -> ch !in '0'..'9' }) return null
            val item_ = item.toLong()
            if (resolved != null && resolved != item_) return null
            resolved = item_
        }
        return resolved
    }

    private fun drainLengthBody(): Boolean {
        if (buffered == 0) return false
        // Taking no more than remainingLength leaves bytes past the body buffered for
        // consumeTrailingBytes.
        val take = minOf(buffered.toLong(), remainingLength).toInt()
        emitBytes(take)
        remainingLength -= take
        if (remainingLength > 0L) return false
        finish()
        return true
    }

    /**
     * Returns true only after the trailer ends; false means waiting for input or failed.
     */
    private fun drainChunkedBody(): Boolean {
        while (true) {
            if (chunkInTrailer) {
                val lineLen = lineLength()
                if (lineLen < 0) return false
                val blank = lineLen == 2   // bare CRLF ends the trailer
                consume(lineLen)
                if (blank) {
                    finish()
                    return true
                }
                continue
            }
            if (chunkAwaitingSizeLine) {
                val lineLen = lineLength()
                if (lineLen < 0) return false
                // The size line is copied without its CRLF before being consumed.
                val line = copyOut(lineLen - 2)
                consume(lineLen)
                val size = parseChunkSize(line)
                if (size == null) {
                    fail("malformed chunk size")
                    return false
                }
                chunkAwaitingSizeLine = false
                // A zero-size chunk is the last one; trailer lines follow, up to a blank line.
                if (size == 0L) {
                    chunkInTrailer = true
                    continue
                }
                chunkRemaining = size
                continue
            }
            if (chunkAwaitingTerminator) {
                if (buffered < 2) return false
                // The data of each chunk must be followed directly by CR LF.
                if (byteAt(0) != 0x0D.toByte() || byteAt(1) != 0x0A.toByte()) {
                    fail("chunk not terminated by CRLF")
                    return false
                }
                consume(2)
                chunkAwaitingTerminator = false
                chunkAwaitingSizeLine = true
                continue
            }
            // Chunk data phase.
            if (buffered == 0) return false
            val take = minOf(buffered.toLong(), chunkRemaining).toInt()
            emitBytes(take)
            chunkRemaining -= take
            // A partly delivered chunk keeps chunkRemaining for the next feed.
            if (chunkRemaining > 0L) return false
            chunkAwaitingTerminator = true
        }
    }

    /** Up to 15 hex digits: always fits a `Long`. */
    private fun parseChunkSize(line: ByteArray): Long? {
        var field = String(line, Charsets.US_ASCII)
        val semicolon = field.indexOf(';')
        // Chunk extensions after a semicolon are ignored; for example "1a;x=y" parses to 26.
        if (semicolon >= 0) field = field.substring(0, semicolon)
        val digits = field.trim()
        // Fifteen hex digits at most keeps the value below 2^60, so the accumulation cannot
        // overflow.
        if (digits.isEmpty() || digits.length > 15) return null
        var value = 0L
        for (ch in digits) {
            val digit = when (ch) {
                in '0'..'9' -> ch.code - '0'.code
                in 'a'..'f' -> ch.code - 'a'.code + 10
                in 'A'..'F' -> ch.code - 'A'.code + 10
                else -> return null
            }
            value = value * 16L + digit
        }
        return value
    }

    private fun emitBytes(count: Int) {
        // Skipping zero avoids calling onBodyData with an empty array.
        if (count == 0) return
        val bytes = copyOut(count)
        consume(count)
        onBodyData?.invoke(bytes)
    }

    private fun emitAllBuffered() {
        emitBytes(buffered)
    }

    private fun finish() {
        // Idempotent, so onComplete runs at most once, and never after a failure.
        if (state == KLXHTTPResponseState.Complete || state == KLXHTTPResponseState.Failed) return
        state = KLXHTTPResponseState.Complete
        onComplete?.invoke()
    }

    private fun fail(reason: String) {
        // Only the first failure reason is kept in error.
        if (state == KLXHTTPResponseState.Failed) return
        state = KLXHTTPResponseState.Failed
        error = IllegalStateException("KLXHTTPResponseReader: $reason")
    }
}
