/*
 * Speaks the client side of HTTP/2 over bytes that the caller moves itself. Outgoing frames
 * collect in sendBuffer until drainSendBuffer takes them, and raw socket bytes go in through
 * receiveBytes. receiveBytes reassembles frames, prepareFrame and validateFrameHeader check each
 * header, and handleFrame routes the frame to a handler. The handler updates the streams map, the
 * flow-control windows and the HPACK state, then calls the delegate, the connection observer or a
 * stream's KLHTTP2LinkUser. Stream 1 carries the gRPC request opened by start; openStream adds
 * further odd-numbered streams, queued while the peer's concurrency limit is reached. Most public
 * methods run under lock, and terminate shuts the session down and tells every party.
 */
package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.SSL.HTTP2HpackHuffman

import java.io.ByteArrayOutputStream
import java.util.LinkedHashMap

/**
 * HTTP/2 client session that carries a gRPC request stream and further
 * streams over one connection.
 */
class KLHTTP2ClientSession(
    private val serviceName: String,
    private val multiMode: Boolean,
) : KLGRPCClientSession {
    companion object {
        /**
         * Fixed 24-byte connection preface; start and startWithoutStream queue it before the first
         * SETTINGS frame.
         */
        private val CLIENT_PREFACE = "PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n"
            .toByteArray(Charsets.US_ASCII)
        /**
         * Every frame starts with 3 length bytes, 1 type byte, 1 flags byte and 4 stream id bytes.
         */
        private const val HTTP2_FRAME_HEADER_LENGTH = 9
        /**
         * Largest value a 24-bit length field can hold, 16777215; it is the upper bound accepted
         * for a peer's SETTINGS_MAX_FRAME_SIZE.
         */
        const val MAX_FRAME_PAYLOAD_SIZE = (1 shl 24) - 1
        /**
         * Frame size limit until a peer raises it. This session never raises its own, so inbound
         * frames above 16384 bytes are rejected and outbound header blocks are split at this size.
         */
        const val DEFAULT_MAX_FRAME_PAYLOAD_SIZE = 16384
        /**
         * Window that every connection and stream starts with before any SETTINGS or WINDOW_UPDATE
         * changes it.
         */
        const val DEFAULT_INITIAL_WINDOW_SIZE = 65535
        /**
         * 1 MiB receive window per stream, announced in SETTINGS_INITIAL_WINDOW_SIZE.
         */
        const val ADVERTISED_INITIAL_STREAM_WINDOW = 1024 * 1024
        const val DEFAULT_DYNAMIC_TABLE_BYTES = 4096
        const val MAXIMUM_HEADER_LIST_BYTES = 65536
        /**
         * Flow-control windows may not pass 2^31 - 1; the value is kept as a Long so additions can
         * be checked before they overflow.
         */
        const val MAXIMUM_FLOW_CONTROL_WINDOW = Int.MAX_VALUE.toLong()
        /**
         * 2^32 - 1, the largest 32-bit SETTINGS value, is read here as no limit on concurrent
         * streams.
         */
        private const val UNLIMITED_CONCURRENT_STREAMS = 0xffff_ffffL
        // Assumed until the peer's SETTINGS replace it.
        const val INITIAL_PEER_MAX_CONCURRENT_STREAMS = 100L
        /**
         * Most chunks a single stream may hold queued in outboundData.
         */
        const val MAXIMUM_PENDING_WRITE_COUNT = 4096
        /**
         * Connection receive window announced at start: 4 MiB on Android runtimes, 16 MiB
         * elsewhere.
         */
        val DEFAULT_CONNECTION_WINDOW: Long =
            if (isAndroidRuntime()) 4L * 1024L * 1024L else 16L * 1024L * 1024L
        /**
         * Cap on the bytes queued per stream, on a single write and on sendBuffer as a whole: 8
         * MiB on Android, 32 MiB elsewhere.
         */
        internal val MAXIMUM_PENDING_WRITE_BYTES: Int =
            if (isAndroidRuntime()) 8 * 1024 * 1024 else 32 * 1024 * 1024
        /**
         * A single receiveBytes call larger than this closes the session.
         */
        internal val MAXIMUM_RECEIVE_CALL_BYTES: Int = MAXIMUM_PENDING_WRITE_BYTES

        const val FRAME_DATA = 0
        const val FRAME_HEADERS = 1
        const val FRAME_PRIORITY = 2
        const val FRAME_RST_STREAM = 3
        const val FRAME_SETTINGS = 4
        const val FRAME_PUSH_PROMISE = 5
        const val FRAME_PING = 6
        const val FRAME_GOAWAY = 7
        const val FRAME_WINDOW_UPDATE = 8
        const val FRAME_CONTINUATION = 9

        /**
         * END_STREAM and ACK share bit 0x1; the frame type decides which of the two it means.
         */
        const val FLAG_END_STREAM = 0x1
        const val FLAG_ACK = 0x1
        const val FLAG_END_HEADERS = 0x4
        const val FLAG_PADDED = 0x8
        const val FLAG_PRIORITY = 0x20

        /**
         * Client streams use odd ids. Stream 1 is the gRPC request stream, and later streams take
         * 3, 5, 7 and so on.
         */
        const val REQUEST_STREAM_ID = 1
        const val ERROR_CANCEL = 0x8
        const val ERROR_CANCEL_CODE = 0x8L
        const val ERROR_PROTOCOL_ERROR = 0x1L
        const val ERROR_CODE_LENGTH = 4
        const val PRIORITY_PAYLOAD_LENGTH = 5
        const val PING_PAYLOAD_LENGTH = 8
        const val GOAWAY_MINIMUM_PAYLOAD_LENGTH = 8
        const val WINDOW_UPDATE_PAYLOAD_LENGTH = 4
        const val SETTINGS_ENTRY_LENGTH = 6
        const val SETTINGS_ENABLE_PUSH = 0x2
        const val SETTINGS_MAX_CONCURRENT_STREAMS = 0x3
        const val SETTINGS_INITIAL_WINDOW_SIZE = 0x4
        const val SETTINGS_MAX_FRAME_SIZE = 0x5
        const val SETTINGS_MAX_HEADER_LIST_SIZE = 0x6
        const val ERROR_NO_ERROR = 0x0L
        const val ERROR_INTERNAL_ERROR = 0x2L
        const val ERROR_REFUSED_STREAM = 0x7L

        /**
         * HPACK static table in wire order. Position i in the list is table index i + 1, so index
         * 3 is :method POST, index 7 is :scheme https and index 31 is content-type.
         */
        private val STATIC_TABLE = listOf(
            ":authority" to "", ":method" to "GET", ":method" to "POST",
            ":path" to "/", ":path" to "/index.html", ":scheme" to "http",
            ":scheme" to "https",
            ":status" to "200", ":status" to "204", ":status" to "206",
            ":status" to "304", ":status" to "400", ":status" to "404",
            ":status" to "500", "accept-charset" to "", "accept-encoding" to "gzip, deflate",
            "accept-language" to "", "accept-ranges" to "", "accept" to "",
            "access-control-allow-origin" to "", "age" to "", "allow" to "",
            "authorization" to "", "cache-control" to "", "content-disposition" to "",
            "content-encoding" to "", "content-language" to "", "content-length" to "",
            "content-location" to "", "content-range" to "", "content-type" to "",
            "cookie" to "", "date" to "", "etag" to "", "expect" to "", "expires" to "",
            "from" to "", "host" to "", "if-match" to "", "if-modified-since" to "",
            "if-none-match" to "", "if-range" to "", "if-unmodified-since" to "",
            "last-modified" to "", "link" to "", "location" to "", "max-forwards" to "",
            "proxy-authenticate" to "", "proxy-authorization" to "", "range" to "",
            "referer" to "", "refresh" to "", "retry-after" to "", "server" to "",
            "set-cookie" to "", "strict-transport-security" to "", "transfer-encoding" to "",
            "user-agent" to "", "vary" to "", "via" to "", "www-authenticate" to ""
        )

        /**
         * Writes the 9-byte header: the payload length as three big-endian bytes, then type and
         * flags, then the stream id with its reserved top bit cleared by the 0x7f mask. Example: a
         * 4-byte WINDOW_UPDATE on stream 3 starts 00 00 04 08 00 00 00 00 03.
         */
        private fun buildFrame(type: Int, flags: Int, streamId: Int, payload: ByteArray): ByteArray {
            val frame = ByteArray(payload.size + HTTP2_FRAME_HEADER_LENGTH)
            frame[0] = (payload.size ushr 16 and 0xff).toByte()
            frame[1] = (payload.size ushr 8 and 0xff).toByte()
            frame[2] = (payload.size and 0xff).toByte()
            frame[3] = type.toByte()
            frame[4] = flags.toByte()
            frame[5] = (streamId ushr 24 and 0x7f).toByte()
            frame[6] = (streamId ushr 16 and 0xff).toByte()
            frame[7] = (streamId ushr 8 and 0xff).toByte()
            frame[8] = (streamId and 0xff).toByte()
            payload.copyInto(frame, HTTP2_FRAME_HEADER_LENGTH)
            return frame
        }

        /**
         * Reads the 24-bit big-endian payload length from the first three header bytes; 00 40 00
         * gives 16384.
         */
        private fun frameLength(bytes: ByteArray, offset: Int): Int =
            (bytes[offset].toInt() and 0xff) shl 16 or
                ((bytes[offset + 1].toInt() and 0xff) shl 8) or
                (bytes[offset + 2].toInt() and 0xff)

        /**
         * Treats the runtime as Android when, after lowercasing, the runtime name contains android
         * or the VM name contains dalvik or art. An absent property counts as empty.
         */
        private fun isAndroidRuntime(): Boolean {
            val runtimeName = System.getProperty("java.runtime.name").orEmpty().lowercase()
            val vmName = System.getProperty("java.vm.name").orEmpty().lowercase()
            return runtimeName.contains("android") ||
                vmName.contains("dalvik") ||
                vmName.contains("art")
        }

        /**
         * One 6-byte SETTINGS entry: a 16-bit identifier, then a 32-bit value, both big-endian.
         */
        private fun setting(identifier: Int, value: Int): ByteArray =
            byteArrayOf(
                (identifier ushr 8 and 0xff).toByte(),
                (identifier and 0xff).toByte(),
                (value ushr 24 and 0xff).toByte(),
                (value ushr 16 and 0xff).toByte(),
                (value ushr 8 and 0xff).toByte(),
                (value and 0xff).toByte(),
            )

        /**
         * Reads a 31-bit stream id and drops the reserved high bit, so 80 00 00 00 reads as 0.
         */
        private fun readStreamId(bytes: ByteArray, offset: Int): Int =
            (bytes[offset].toInt() and 0x7f) shl 24 or
                ((bytes[offset + 1].toInt() and 0xff) shl 16) or
                ((bytes[offset + 2].toInt() and 0xff) shl 8) or
                (bytes[offset + 3].toInt() and 0xff)

        private fun uint16At(bytes: ByteArray, offset: Int): Int =
            (bytes[offset].toInt() and 0xff) shl 8 or (bytes[offset + 1].toInt() and 0xff)

        /**
         * Four big-endian bytes of value; negative Ints come out as their two's-complement bytes.
         */
        private fun uint32(value: Int): ByteArray =
            byteArrayOf(
                (value ushr 24 and 0xff).toByte(),
                (value ushr 16 and 0xff).toByte(),
                (value ushr 8 and 0xff).toByte(),
                (value and 0xff).toByte(),
            )

        /**
         * Reads four bytes as an unsigned 32-bit value inside a Long, so values from 2^31 up stay
         * positive; ff ff ff ff gives 4294967295.
         */
        private fun uint32At(bytes: ByteArray, offset: Int): Long {
            val high = (bytes[offset].toLong() and 0xffL) shl 24 or
                ((bytes[offset + 1].toLong() and 0xffL) shl 16) or
                ((bytes[offset + 2].toLong() and 0xffL) shl 8)
            return (bytes[offset + 3].toLong() and 0xffL) or high
        }
    }

    /**
     * One complete inbound frame, handed from receiveBytes to handleFrame.
     */
    data class HTTP2Frame(val type: Int, val flags: Int, val streamId: Int, val payload: ByteArray)

    /**
     * Header block being assembled from a HEADERS frame and its CONTINUATION frames. compressed
     * holds only the HPACK fragments, while compressedBytes counts whole frame payloads, padding
     * and priority fields included; the 65536-byte limit is checked against compressedBytes.
     */
    data class HeaderBlock(
        val streamId: Int,
        val endStream: Boolean,
        var compressedBytes: Int,
        val compressed: ByteArrayOutputStream = ByteArrayOutputStream(),
    )

    /**
     * Decodes HPACK header blocks received on this connection. The dynamic table persists across
     * calls, so every block must be decoded in arrival order, including blocks for streams that
     * are already closed.
     */
    class HPACKDecoder(private val maximumHeaderListBytes: Int) {
        data class IntegerResult(val value: Int, val nextOffset: Int)
        data class StringResult(val value: String, val nextOffset: Int)
        data class HeaderResult(val name: String, val value: String, val nextOffset: Int)

        /**
         * Sum of entrySize over dynamicTable; addDynamicHeader and evictDynamicHeaders keep the
         * two in step.
         */
        private var dynamicTableBytes = 0
        /**
         * The newest entry sits at position 0, so HPACK index 62 is dynamicTable[0].
         */
        private val dynamicTable = ArrayList<Pair<String, String>>()
        /**
         * Current dynamic table limit. The peer may lower it with a size update but may not raise
         * it above 4096, because settingsFrame never changes the table size.
         */
        private var maximumDynamicTableBytes = DEFAULT_DYNAMIC_TABLE_BYTES

        /**
         * Walks the block one representation at a time and picks the kind from the high bits of
         * the first byte: 1xxxxxxx is indexed, 01xxxxxx is a literal added to the table, 001xxxxx
         * is a table size update, and 0000xxxx or 0001xxxx is a literal that is not added. Each
         * decoded field adds its entrySize toward maximumHeaderListBytes. An empty block yields an
         * empty list.
         */
        fun decode(block: ByteArray): List<Pair<String, String>> {
            val headers = ArrayList<Pair<String, String>>()
            var offset = 0
            var totalBytes = 0
            var sawHeaderField = false
            while (offset < block.size) {
                val first = block[offset].toInt() and 0xff
                val header = when {
                    first and 0x80 != 0 -> {
                        val index = readInteger(block, offset, 7)
                        offset = index.nextOffset
                        // Index 0, or an index past the end of the static and dynamic tables
                        // together, is a protocol error.
                        indexedHeader(index.value)
                            ?: throw KLHTTP2ProtocolException("Invalid HPACK indexed header")
                    }
                    first and 0x40 != 0 -> {
                        val result = readLiteral(block, offset, 6)
                        offset = result.nextOffset
                        (result.name to result.value).also(::addDynamicHeader)
                    }
                    // A size update is valid only before the first header field of a block; once a
                    // field has been decoded, an update throws.
                    first and 0xe0 == 0x20 -> {
                        if (sawHeaderField) {
                            throw KLHTTP2ProtocolException("Late HPACK dynamic table size update")
                        }
                        val newSize = readInteger(block, offset, 5)
                        if (newSize.value > DEFAULT_DYNAMIC_TABLE_BYTES) {
                            throw KLHTTP2ProtocolException("HPACK dynamic table size exceeded its limit")
                        }
                        maximumDynamicTableBytes = newSize.value
                        // Lowering the limit evicts the oldest entries at once. Example: with 3000
                        // bytes held and a new limit of 1000, entries are dropped from the tail
                        // until at most 1000 bytes remain.
                        evictDynamicHeaders()
                        offset = newSize.nextOffset
                        null
                    }
                    // A literal without indexing and a never-indexed literal decode the same way
                    // here; neither enters the dynamic table.
                    first and 0xf0 == 0x10 || first and 0xf0 == 0x00 -> {
                        val result = readLiteral(block, offset, 4)
                        offset = result.nextOffset
                        result.name to result.value
                    }
                    else -> throw KLHTTP2ProtocolException("Invalid HPACK representation")
                }
                if (header != null) {
                    val headerBytes = entrySize(header)
                    // Written as a subtraction so that totalBytes + headerBytes is never formed.
                    // Example: with 65500 bytes already counted, a 40-byte field exceeds the 36
                    // bytes left and throws.
                    if (headerBytes > maximumHeaderListBytes - totalBytes) {
                        throw KLHTTP2ResourceLimitException("HTTP/2 response headers exceeded their limit")
                    }
                    totalBytes += headerBytes
                    headers.add(header)
                    sawHeaderField = true
                }
            }
            return headers
        }

        /**
         * Maps a 1-based HPACK index: 1 to 61 come from STATIC_TABLE, and 62 and up come from the
         * dynamic table, newest first. Any other index returns null.
         */
        private fun indexedHeader(index: Int): Pair<String, String>? {
            if (index <= 0) return null
            if (index <= STATIC_TABLE.size) return STATIC_TABLE[index - 1]
            return dynamicTable.getOrNull(index - STATIC_TABLE.size - 1)
        }

        /**
         * An entry larger than the whole table empties the table and is not stored. Otherwise it
         * goes in front, and older entries are evicted until the size fits again.
         */
        private fun addDynamicHeader(header: Pair<String, String>) {
            val size = entrySize(header)
            if (size > maximumDynamicTableBytes) {
                dynamicTable.clear()
                dynamicTableBytes = 0
                return
            }
            dynamicTable.add(0, header)
            dynamicTableBytes += size
            evictDynamicHeaders()
        }

        private fun evictDynamicHeaders() {
            while (dynamicTableBytes > maximumDynamicTableBytes && dynamicTable.isNotEmpty()) {
                val removed = dynamicTable.removeAt(dynamicTable.lastIndex)
                dynamicTableBytes -= entrySize(removed)
            }
        }

        /**
         * HPACK entry size is 32 bytes of overhead plus the UTF-8 lengths of name and value, so
         * content-type: application/grpc counts 32 + 12 + 16 = 60.
         */
        private fun entrySize(header: Pair<String, String>): Int =
            32 + header.first.toByteArray(Charsets.UTF_8).size +
                header.second.toByteArray(Charsets.UTF_8).size

        /**
         * Reads a literal field whose first byte carries the name index in its low prefixBits
         * bits. Index 0 means the name follows as a string; otherwise the name comes from the
         * table and only the value string follows.
         */
        private fun readLiteral(bytes: ByteArray, offset: Int, prefixBits: Int): HeaderResult {
            var position = offset
            val nameIndex = readInteger(bytes, position, prefixBits)
            position = nameIndex.nextOffset
            val name = if (nameIndex.value == 0) {
                val value = readString(bytes, position)
                position = value.nextOffset
                value.value
            } else {
                indexedHeader(nameIndex.value)?.first
                    ?: throw KLHTTP2ProtocolException("Invalid HPACK header name index")
            }
            val value = readString(bytes, position)
            return HeaderResult(name, value.value, value.nextOffset)
        }

        /**
         * Reads an HPACK string. The high bit of the first byte selects Huffman coding, and the
         * low 7 bits start the length integer. The length is checked against the bytes left before
         * copying, so a declared length past the end of the block throws instead of reading beyond
         * it. Plain strings are read as UTF-8.
         */
        private fun readString(bytes: ByteArray, offset: Int): StringResult {
            if (offset >= bytes.size) {
                throw KLHTTP2ProtocolException("Truncated HPACK string")
            }
            val huffman = bytes[offset].toInt() and 0x80 != 0
            val length = readInteger(bytes, offset, 7)
            if (length.value > bytes.size - length.nextOffset) {
                throw KLHTTP2ProtocolException("Truncated HPACK string")
            }
            val raw = bytes.copyOfRange(length.nextOffset, length.nextOffset + length.value)
            val decoded = if (huffman) {
                HTTP2HpackHuffman.decode(raw)
                    ?: throw KLHTTP2ProtocolException("Invalid HPACK Huffman string")
            } else {
                raw.toString(Charsets.UTF_8)
            }
            return StringResult(decoded, length.nextOffset + length.value)
        }

        /**
         * Reads an HPACK prefixed integer. If the prefix bits are not all ones, they are the
         * value; otherwise 7-bit groups follow, least significant first, each with a continuation
         * bit. Example with a 5-bit prefix: bytes 1f 9a 0a give 31, then 31 + 26 = 57, then 57 +
         * (10 shl 7) = 1337.
         */
        private fun readInteger(bytes: ByteArray, offset: Int, prefixBits: Int): IntegerResult {
            if (offset >= bytes.size) {
                throw KLHTTP2ProtocolException("Truncated HPACK integer")
            }
            val prefixMask = (1 shl prefixBits) - 1
            var value = (bytes[offset].toInt() and 0xff) and prefixMask
            var position = offset + 1
            if (value < prefixMask) {
                return IntegerResult(value, position)
            }
            var shift = 0
            while (position < bytes.size) {
                val next = bytes[position].toInt()
                val addition = ((next and 0x7f).toLong() shl shift)
                // Checked before the addition, so value never wraps past Int.MAX_VALUE.
                if (addition > Int.MAX_VALUE.toLong() - value.toLong()) {
                    throw KLHTTP2ProtocolException("HPACK integer overflow")
                }
                value += addition.toInt()
                position += 1
                if (next and 0x80 == 0) {
                    return IntegerResult(value, position)
                }
                shift += 7
                // Shifts of 0, 7, 14, 21 and 28 are allowed, so at most five continuation bytes
                // may follow the prefix.
                if (shift > 28) {
                    throw KLHTTP2ProtocolException("HPACK integer overflow")
                }
            }
            // Input ended while the continuation bit was still set.
            throw KLHTTP2ProtocolException("Truncated HPACK integer")
        }
    }

    /**
     * Guards the mutable session state below. The handlers reached from receiveBytes run with it
     * already held.
     */
    private val lock = Any()
    /**
     * Read directly by handlers that already hold lock; the delegate property takes lock around
     * every access.
     */
    private var delegateRef: KLGRPCClientSessionDelegate? = null

    /**
     * Told of peer SETTINGS, PING acknowledgements and GOAWAY. It is volatile, so a value set from
     * another thread is seen without taking lock.
     */
    @Volatile
    var connectionObserver: KLHTTP2ConnectionObserver? = null

    /**
     * Open and queued streams by id. A mutableMapOf iterates in insertion order, which sets the
     * order in which flushPendingData serves streams and openQueuedStreams opens them.
     */
    private val streams = mutableMapOf<Int, KLHTTP2StreamState>()
    private val hpackDecoder = HPACKDecoder(MAXIMUM_HEADER_LIST_BYTES)

    /**
     * Outgoing bytes waiting for drainSendBuffer; draining or discarding replaces the stream
     * instead of clearing it.
     */
    private var sendBuffer = ByteArrayOutputStream()
    /**
     * Receive reassembly state. frameHeader and frameHeaderBytes hold a partly read header,
     * framePayload and framePayloadBytes hold a partly read payload, and the current frame fields
     * keep the parsed header until the payload is complete.
     */
    private val frameHeader = ByteArray(HTTP2_FRAME_HEADER_LENGTH)
    private var frameHeaderBytes = 0
    private var framePayload: ByteArray? = null
    private var framePayloadBytes = 0
    private var currentFrameType = 0
    private var currentFrameFlags = 0
    private var currentFrameStreamId = 0
    /**
     * A HEADERS block waiting for CONTINUATION. While it is set, validateFrameHeader rejects any
     * frame that is not a CONTINUATION on the same stream.
     */
    private var headerBlock: HeaderBlock? = null

    /**
     * started means the preface was queued, ready means the delegate was told the session is
     * usable, and closed is terminal: almost every method returns early once it is set.
     */
    private var started = false
    private var ready = false
    private var closed = false
    /**
     * Highest local stream id assigned so far; openStream hands out nextStreamId + 2.
     */
    private var nextStreamId = REQUEST_STREAM_ID
    /**
     * activeStreamCount counts streams whose HEADERS were written, and pendingStreamCount counts
     * those still holding pendingHeaders. removeStream decrements whichever one applies.
     */
    private var activeStreamCount = 0
    private var pendingStreamCount = 0
    /**
     * Set by a graceful GOAWAY. It stops openStream and openQueuedStreams.
     */
    private var goAwayReceived = false
    /**
     * Credit the peer has given for DATA this session sends. flushPendingData spends it, and a
     * WINDOW_UPDATE on stream 0 raises it.
     */
    private var outboundConnectionWindow = DEFAULT_INITIAL_WINDOW_SIZE.toLong()
    /**
     * Credit this session has given the peer. It starts at 65535 and becomes the clamped
     * connectionWindow once announceConnectionWindow queues its update.
     */
    private var inboundConnectionWindow = DEFAULT_INITIAL_WINDOW_SIZE.toLong()
    // Receive credit announced for the whole connection at start.
    var connectionWindow: Long = DEFAULT_CONNECTION_WINDOW
    // Receive window advertised in SETTINGS and given to each new stream.
    var initialStreamWindow = ADVERTISED_INITIAL_STREAM_WINDOW
    /**
     * The peer's SETTINGS_INITIAL_WINDOW_SIZE, used as the send window of each stream that
     * openStream creates.
     */
    private var peerInitialStreamWindow = DEFAULT_INITIAL_WINDOW_SIZE.toLong()
    private var peerSettingsReceived = false
    /**
     * 100 until the first SETTINGS arrives; openStream and openQueuedStreams compare
     * activeStreamCount against it.
     */
    private var peerMaxConcurrentStreams = INITIAL_PEER_MAX_CONCURRENT_STREAMS
    /**
     * Caps each DATA frame that flushPendingData builds.
     */
    private var peerMaxFramePayloadSize = DEFAULT_MAX_FRAME_PAYLOAD_SIZE

    /**
     * Bytes queued across all streams but not yet framed into sendBuffer.
     */
    internal fun bufferedOutboundBytesForTesting(): Int =
        synchronized(lock) { streams.values.sumOf { it.outboundBufferedBytes } }

    /**
     * Bytes of a partly received frame, plus any header block waiting for CONTINUATION.
     */
    internal fun bufferedReceiveBytesForTesting(): Int =
        synchronized(lock) { frameHeaderBytes + framePayloadBytes + (headerBlock?.compressed?.size() ?: 0) }

    override var delegate: KLGRPCClientSessionDelegate?
        get() = synchronized(lock) { delegateRef }
        set(value) {
            synchronized(lock) { delegateRef = value }
        }

    /**
     * Null until the peer's SETTINGS arrive, and also when the peer left the limit at 2^32 - 1 or
     * omitted it from its first SETTINGS.
     */
    val remoteMaxConcurrentStreams: Long?
        get() = synchronized(lock) {
            if (peerSettingsReceived && peerMaxConcurrentStreams < UNLIMITED_CONCURRENT_STREAMS) {
                peerMaxConcurrentStreams
            } else {
                null
            }
        }

    val isGoingAway: Boolean
        get() = synchronized(lock) { goAwayReceived }

    /**
     * True while the stream waits for a concurrency slot with its HEADERS unsent.
     */
    fun isStreamQueued(streamId: Int): Boolean = synchronized(lock) {
        streams[streamId]?.pendingHeaders != null
    }

    /**
     * Builds the request HEADERS first, so an oversized header list fails before anything is
     * queued. Then it queues, in order, the preface, SETTINGS, the connection WINDOW_UPDATE and
     * the HEADERS, and registers stream 1. It returns false if the session is already started or
     * closed, and closes it on any failure. Nothing reaches the wire until drainSendBuffer is
     * called.
     */
    override fun start(authority: String): Boolean {
        synchronized(lock) {
            if (closed || started) return false
            // Called with the default endStream of true, which leaves END_STREAM off, so the
            // request stream stays open for writeData.
            val headerFrames = requestHeadersFrames(
                authority,
                grpcHeaders(authority),
            )
            // failStart closes the session without calling the delegate or terminate.
            if (headerFrames == null) return failStart()
            if (!appendSendData(CLIENT_PREFACE) || !appendSendData(settingsFrame())
                || !announceConnectionWindow()
            ) {
                return failStart()
            }
            for (headerFrame in headerFrames) {
                if (!appendSendData(headerFrame)) return failStart()
            }
            started = true
            // Stream 1 receives with the advertised initialStreamWindow, and its events go to
            // socketUser.
            streams[REQUEST_STREAM_ID] = KLHTTP2StreamState(
                streamId = REQUEST_STREAM_ID,
                user = socketUser,
                inboundStreamWindow = initialStreamWindow.toLong(),
            )
            activeStreamCount += 1
            return true
        }
    }

    /**
     * Sends the connection preface, SETTINGS and connection window without
     * opening the request stream.
     */
    fun startWithoutStream(): Boolean {
        // Leaves nextStreamId at 1 and no stream 1 in the map, so the first openStream uses id 3
        // and close later sends no final frame.
        synchronized(lock) {
            if (closed || started) return false
            if (!appendSendData(CLIENT_PREFACE) || !appendSendData(settingsFrame())
                || !announceConnectionWindow()
            ) {
                return failStart()
            }
            started = true
            return true
        }
    }

    /**
     * Data for stream 1, which start created; fails when start was never called or only
     * startWithoutStream was.
     */
    override fun writeData(data: ByteArray): Boolean = writeDataToStream(REQUEST_STREAM_ID, data)

    /** Queues data on a stream and sends as much of it as flow control allows. */
    fun writeDataToStream(streamId: Int, data: ByteArray): Boolean {
        // Checked before copying and locking. The copy keeps the caller's later changes out of the
        // queue.
        if (data.size > MAXIMUM_PENDING_WRITE_BYTES) return false
        val payload = data.copyOf()
        synchronized(lock) {
            if (closed || !started) return false
            // An empty write is accepted without queuing or sending anything.
            if (payload.isEmpty()) return true
            val stream = streams[streamId] ?: return false
            // Per-stream limits: at most 4096 queued chunks and at most
            // MAXIMUM_PENDING_WRITE_BYTES queued bytes. Hitting either refuses this write but
            // leaves the session open.
            if (stream.outboundData.size >= MAXIMUM_PENDING_WRITE_COUNT) return false
            if (payload.size > MAXIMUM_PENDING_WRITE_BYTES - stream.outboundBufferedBytes) return false
            stream.outboundData.addLast(payload)
            stream.outboundBufferedBytes += payload.size
            // Sends what the windows allow now. flushPendingData fails only when sendBuffer is
            // full, and that failure closes the session.
            return if (flushPendingData()) {
                true
            } else {
                terminate(KLHTTP2ResourceLimitException("HTTP/2 send buffer exceeded its limit"), false)
                false
            }
        }
    }

    /**
     * Ends stream 1 and the session but keeps sendBuffer, so the closing frames can still be
     * drained.
     */
    override fun close() {
        synchronized(lock) {
            if (closed) return
            val request = streams[REQUEST_STREAM_ID]
            // Unsent request data is discarded. If there was any, the stream is reset with CANCEL
            // instead of ended with END_STREAM.
            val hadPendingData = request?.outboundBufferedBytes ?: 0 > 0
            request?.outboundData?.clear()
            request?.outboundDataOffset = 0
            request?.outboundBufferedBytes = 0
            val finalFrame = when {
                started && request != null && hadPendingData -> buildFrame(
                    FRAME_RST_STREAM,
                    0,
                    REQUEST_STREAM_ID,
                    uint32(ERROR_CANCEL),
                )
                // With nothing pending, an empty DATA frame carrying END_STREAM ends the request.
                // No frame is sent before start, or when stream 1 was never opened.
                started && request != null -> buildFrame(FRAME_DATA, FLAG_END_STREAM, REQUEST_STREAM_ID, ByteArray(0))
                else -> null
            }
            if (finalFrame != null && !appendSendData(finalFrame)) {
                terminate(KLHTTP2ResourceLimitException("Failed to close HTTP/2 request stream"), false)
                return
            }
            // terminate reports a close with a null error to the delegate and fails all other
            // streams.
            terminate(null, keepSendBuffer = true)
        }
    }

    /**
     * Closes at once and discards any frames not yet drained.
     */
    override fun forceClose() {
        synchronized(lock) { terminate(null, keepSendBuffer = false) }
    }

    /**
     * Hands over everything queued and starts a fresh buffer. Null means there is nothing to send.
     */
    override fun drainSendBuffer(): ByteArray? {
        synchronized(lock) {
            if (sendBuffer.size() == 0) return null
            return sendBuffer.toByteArray().also { sendBuffer = ByteArrayOutputStream() }
        }
    }

    /**
     * Feeds raw connection bytes. A frame may arrive split over any number of calls, or many
     * frames may arrive in one call, because the reassembly state persists between calls. Each
     * complete frame is dispatched before the next byte is read, and a handler that closes the
     * session stops the loop.
     */
    override fun receiveBytes(data: ByteArray) {
        if (data.isEmpty()) return
        // Input larger than MAXIMUM_RECEIVE_CALL_BYTES closes the session before it is copied.
        if (data.size > MAXIMUM_RECEIVE_CALL_BYTES) {
            synchronized(lock) {
                terminate(
                    KLHTTP2ResourceLimitException("HTTP/2 receive input exceeded its snapshot limit"),
                    keepSendBuffer = false,
                )
            }
            return
        }
        // Copied before locking, so the caller may reuse its array.
        val input = data.copyOf()
        var offset = 0
        synchronized(lock) {
            if (closed || !started) return
            while (offset < input.size && !closed) {
                // Header phase: copy up to the header bytes still missing. Example: a call with 5
                // bytes leaves frameHeaderBytes at 5 and breaks; the next call copies the other 4
                // and prepares the frame.
                if (frameHeaderBytes < HTTP2_FRAME_HEADER_LENGTH) {
                    val count = minOf(
                        HTTP2_FRAME_HEADER_LENGTH - frameHeaderBytes,
                        input.size - offset,
                    )
                    input.copyInto(frameHeader, destinationOffset = frameHeaderBytes, startIndex = offset, endIndex = offset + count)
                    frameHeaderBytes += count
                    offset += count
                    if (frameHeaderBytes < HTTP2_FRAME_HEADER_LENGTH) break
                    // A rejected header has already terminated the session, and the rest of this
                    // input is dropped.
                    if (!prepareFrame()) return
                }

                // Payload phase. A zero-length payload completes in the same pass as its header,
                // even when no input is left.
                val payload = framePayload ?: break
                val count = minOf(payload.size - framePayloadBytes, input.size - offset)
                if (count > 0) {
                    input.copyInto(payload, destinationOffset = framePayloadBytes, startIndex = offset, endIndex = offset + count)
                    framePayloadBytes += count
                    offset += count
                }
                if (framePayloadBytes == payload.size) {
                    val frame = HTTP2Frame(
                        type = currentFrameType,
                        flags = currentFrameFlags,
                        streamId = currentFrameStreamId,
                        payload = payload,
                    )
                    // Reset before dispatch, so reassembly state is clean for the next header
                    // whatever the handler does.
                    resetCurrentFrame()
                    handleFrame(frame)
                }
            }
        }
    }

    // Link user of the request stream: its body goes to the delegate and its
    // close or failure ends the whole session.
    private val socketUser = object : KLHTTP2LinkUser {
        // Stream 1 ignores its status here; finishHeaderBlock terminates on any final status other
        // than 200 on stream 1 before this is called.
        override fun h2LinkStreamDidReceiveStatus(streamId: Int, statusCode: Int) = Unit

        override fun h2LinkStreamDidReceiveBody(streamId: Int, data: ByteArray) {
            delegateRef?.grpcSessionDidReceivePayload(this@KLHTTP2ClientSession, data)
        }

        // Any close of stream 1, clean or not, ends the session; a null error reaches the delegate
        // as a clean close.
        override fun h2LinkStreamDidClose(streamId: Int, error: Exception?) {
            if (error == null) {
                terminate(null, keepSendBuffer = false)
            } else {
                terminate(error, keepSendBuffer = false)
            }
        }

        override fun h2LinkDidFail(exception: Exception?) =
            terminate(exception, keepSendBuffer = false)
    }

    /**
     * Parses the completed 9-byte header and validates it. It then allocates a payload buffer of
     * exactly the declared size, which validation keeps at 16384 bytes or less.
     */
    private fun prepareFrame(): Boolean {
        val payloadSize = frameLength(frameHeader, 0)
        val type = frameHeader[3].toInt() and 0xff
        val flags = frameHeader[4].toInt() and 0xff
        val streamId = readStreamId(frameHeader, 5)
        validateFrameHeader(payloadSize, type, flags, streamId)?.let {
            terminate(it, keepSendBuffer = false)
            return false
        }
        currentFrameType = type
        currentFrameFlags = flags
        currentFrameStreamId = streamId
        framePayload = ByteArray(payloadSize)
        framePayloadBytes = 0
        return true
    }

    /**
     * Returns the error for a header that breaks framing rules, or null. The size check comes
     * first, then the header-block rule, then per-type checks on stream id and payload length.
     * Unknown frame types pass here and are dropped by handleFrame.
     */
    private fun validateFrameHeader(payloadSize: Int, type: Int, flags: Int, streamId: Int): KLHTTP2ClientException? {
        // This session's SETTINGS never raise SETTINGS_MAX_FRAME_SIZE, so the peer must keep to
        // the default.
        if (payloadSize > DEFAULT_MAX_FRAME_PAYLOAD_SIZE) {
            return KLHTTP2ProtocolException("HTTP/2 frame exceeded the advertised maximum size")
        }
        val block = headerBlock
        // A header block in progress must be continued on its own stream before any other frame
        // arrives.
        if (block != null && (type != FRAME_CONTINUATION || streamId != block.streamId)) {
            return KLHTTP2ProtocolException("HTTP/2 header block was interrupted before END_HEADERS")
        }
        if (type == FRAME_CONTINUATION && block == null) {
            return KLHTTP2ProtocolException("Unexpected HTTP/2 CONTINUATION frame")
        }
        return when (type) {
            FRAME_DATA -> requireStream(streamId, "DATA")
            FRAME_HEADERS -> requireStream(streamId, "HEADERS")
            FRAME_PRIORITY -> when {
                streamId == 0 -> KLHTTP2ProtocolException("HTTP/2 PRIORITY used stream 0")
                payloadSize != PRIORITY_PAYLOAD_LENGTH -> KLHTTP2ProtocolException("Invalid HTTP/2 PRIORITY length")
                else -> null
            }
            FRAME_RST_STREAM -> when {
                streamId == 0 -> KLHTTP2ProtocolException("HTTP/2 RST_STREAM used stream 0")
                payloadSize != ERROR_CODE_LENGTH -> KLHTTP2ProtocolException("Invalid HTTP/2 RST_STREAM length")
                else -> null
            }
            FRAME_SETTINGS -> when {
                streamId != 0 -> KLHTTP2ProtocolException("HTTP/2 SETTINGS used a non-zero stream")
                // An ACK must be empty, and a non-ACK must hold whole 6-byte entries: 12 bytes is
                // two entries, while 13 bytes fails.
                flags and FLAG_ACK != 0 && payloadSize != 0 ->
                    KLHTTP2ProtocolException("HTTP/2 SETTINGS ACK had a payload")
                flags and FLAG_ACK == 0 && payloadSize % SETTINGS_ENTRY_LENGTH != 0 ->
                    KLHTTP2ProtocolException("Invalid HTTP/2 SETTINGS length")
                else -> null
            }
            // settingsFrame sends SETTINGS_ENABLE_PUSH as 0, so any PUSH_PROMISE is a protocol
            // error.
            FRAME_PUSH_PROMISE -> KLHTTP2ProtocolException("HTTP/2 server push is disabled")
            FRAME_PING -> when {
                streamId != 0 -> KLHTTP2ProtocolException("HTTP/2 PING used a non-zero stream")
                payloadSize != PING_PAYLOAD_LENGTH -> KLHTTP2ProtocolException("Invalid HTTP/2 PING length")
                else -> null
            }
            FRAME_GOAWAY -> when {
                streamId != 0 -> KLHTTP2ProtocolException("HTTP/2 GOAWAY used a non-zero stream")
                payloadSize < GOAWAY_MINIMUM_PAYLOAD_LENGTH -> KLHTTP2ProtocolException("Invalid HTTP/2 GOAWAY length")
                else -> null
            }
            // WINDOW_UPDATE is allowed on any stream id, including 0, which stands for the
            // connection.
            FRAME_WINDOW_UPDATE -> if (payloadSize == WINDOW_UPDATE_PAYLOAD_LENGTH) {
                null
            } else {
                KLHTTP2ProtocolException("Invalid HTTP/2 WINDOW_UPDATE length")
            }
            FRAME_CONTINUATION -> requireStream(streamId, "CONTINUATION")
            else -> null
        }
    }

    private fun requireStream(streamId: Int, frameName: String): KLHTTP2ClientException? =
        if (streamId == 0) KLHTTP2ProtocolException("HTTP/2 $frameName used stream 0") else null

    /**
     * Dispatches a validated frame. PUSH_PROMISE never reaches this point, and unknown types are
     * dropped.
     */
    private fun handleFrame(frame: HTTP2Frame) {
        when (frame.type) {
            FRAME_SETTINGS -> handleSettings(frame)
            FRAME_HEADERS -> handleHeaders(frame)
            FRAME_CONTINUATION -> handleContinuation(frame)
            FRAME_DATA -> handleData(frame)
            FRAME_RST_STREAM -> handleReset(frame)
            FRAME_WINDOW_UPDATE -> handleWindowUpdate(frame)
            FRAME_PING -> handlePing(frame)
            FRAME_GOAWAY -> handleGoAway(frame)
            FRAME_PRIORITY -> handlePriority(frame)
            else -> Unit
        }
    }

    /**
     * Applies a peer SETTINGS frame. Values are gathered into next variables and committed only
     * after the whole payload is read; stream send windows, though, change as each window entry is
     * read. Then the ACK is queued, the session marked ready, the observer told, queued streams
     * opened and pending data flushed, with closed rechecked after each callback.
     */
    private fun handleSettings(frame: HTTP2Frame) {
        // An ACK of this session's SETTINGS needs no action.
        if (frame.flags and FLAG_ACK != 0) return
        var index = 0
        var nextInitialWindowSize = peerInitialStreamWindow
        var nextMaxFrameSize = peerMaxFramePayloadSize
        // Before the first SETTINGS the limit is 100. A first SETTINGS that omits the entry means
        // no limit, while a later one keeps the value already set.
        var nextMaxConcurrentStreams =
            if (peerSettingsReceived) peerMaxConcurrentStreams else UNLIMITED_CONCURRENT_STREAMS
        while (index < frame.payload.size) {
            val identifier = uint16At(frame.payload, index)
            val value = uint32At(frame.payload, index + 2)
            index += SETTINGS_ENTRY_LENGTH
            when (identifier) {
                // A server may not send SETTINGS_ENABLE_PUSH, so receiving it closes the session.
                SETTINGS_ENABLE_PUSH -> {
                    terminate(KLHTTP2ProtocolException("Server sent SETTINGS_ENABLE_PUSH"), false)
                    return
                }
                SETTINGS_MAX_CONCURRENT_STREAMS -> nextMaxConcurrentStreams = value
                SETTINGS_INITIAL_WINDOW_SIZE -> {
                    if (value > Int.MAX_VALUE.toLong()) {
                        terminate(KLHTTP2FlowControlException("Invalid SETTINGS_INITIAL_WINDOW_SIZE"), false)
                        return
                    }
                    // A new initial window shifts every stream's send window by the difference
                    // from the value before it, counting an earlier entry in the same frame.
                    // Example: going from 65535 to 131070 adds 65535 to each stream. Lowering it
                    // may leave windows negative, and flushPendingData treats a negative window as
                    // no credit.
                    val delta = value - nextInitialWindowSize
                    for (stream in streams.values) {
                        val next = stream.outboundStreamWindow + delta
                        if (next > Int.MAX_VALUE.toLong() || next < -Int.MAX_VALUE.toLong()) {
                            terminate(KLHTTP2FlowControlException("HTTP/2 stream window overflow"), false)
                            return
                        }
                        stream.outboundStreamWindow = next
                    }
                    nextInitialWindowSize = value
                }
                SETTINGS_MAX_FRAME_SIZE -> {
                    // Valid frame sizes run from 16384 to 16777215 inclusive.
                    if (value !in DEFAULT_MAX_FRAME_PAYLOAD_SIZE.toLong()..MAX_FRAME_PAYLOAD_SIZE.toLong()) {
                        terminate(KLHTTP2ProtocolException("Invalid SETTINGS_MAX_FRAME_SIZE"), false)
                        return
                    }
                    nextMaxFrameSize = value.toInt()
                }
                else -> Unit
            }
        }
        peerInitialStreamWindow = nextInitialWindowSize
        peerMaxFramePayloadSize = nextMaxFrameSize
        peerMaxConcurrentStreams = nextMaxConcurrentStreams
        peerSettingsReceived = true
        // The ACK is queued before markReady, ahead of any queued stream's HEADERS or data.
        if (!appendSendData(buildFrame(FRAME_SETTINGS, FLAG_ACK, 0, ByteArray(0)))) {
            terminate(KLHTTP2ResourceLimitException("HTTP/2 send buffer exceeded its limit"), false)
            return
        }
        // The first SETTINGS marks the session ready even before stream 1's response headers;
        // markReady reports readiness only once.
        markReady()
        if (!closed) {
            connectionObserver?.h2SessionDidReceivePeerSettings(
                peerMaxConcurrentStreams.takeIf { it < UNLIMITED_CONCURRENT_STREAMS },
            )
        }
        if (closed) return
        // The new limit or windows may admit queued streams and release pending data.
        openQueuedStreams()
        if (closed) return
        if (!flushPendingData()) {
            terminate(KLHTTP2ResourceLimitException("HTTP/2 send buffer exceeded its limit"), false)
        }
    }

    /**
     * A PING ACK is reported to the observer. Any other PING is echoed back with ACK and the same
     * 8 bytes.
     */
    private fun handlePing(frame: HTTP2Frame) {
        if (frame.flags and FLAG_ACK != 0) {
            connectionObserver?.h2SessionDidReceivePingAck()
            return
        }
        if (appendSendData(buildFrame(FRAME_PING, FLAG_ACK, 0, frame.payload))) return
        terminate(KLHTTP2ResourceLimitException("HTTP/2 send buffer exceeded its limit"), false)
    }

    /**
     * A GOAWAY with an error code, or with a last stream id of 0, closes the session. A graceful
     * GOAWAY marks the session going away and fails only the non-request streams that are queued
     * or above lastStreamId. Stream 1 and the accepted streams keep running.
     */
    private fun handleGoAway(frame: HTTP2Frame) {
        val lastStreamId = readStreamId(frame.payload, 0)
        val errorCode = uint32At(frame.payload, 4)
        if (errorCode != ERROR_NO_ERROR || lastStreamId < REQUEST_STREAM_ID) {
            terminate(KLHTTP2GoAwayException(errorCode, lastStreamId), false)
            return
        }
        goAwayReceived = true
        // Streams the peer will not process: those still queued and those
        // above its last accepted stream id.
        val streamsToFail = streams.values.filter { stream ->
            stream.streamId != REQUEST_STREAM_ID &&
                (stream.pendingHeaders != null || stream.streamId > lastStreamId)
        }
        // The return inside forEach leaves handleGoAway once a user callback closes the session. A
        // null from removeStream skips a stream that an earlier callback already removed.
        streamsToFail.forEach { stream ->
            if (closed) return
            if (removeStream(stream.streamId) != null) {
                stream.user.h2LinkStreamDidClose(
                    stream.streamId,
                    KLHTTP2StreamUnprocessedException("HTTP/2 stream abandoned by GOAWAY"),
                )
            }
        }
        if (!closed) connectionObserver?.h2SessionIsGoingAway(lastStreamId)
    }

    /**
     * PRIORITY frames are otherwise ignored; only a stream that depends on itself is rejected.
     */
    private fun handlePriority(frame: HTTP2Frame) {
        if (readStreamId(frame.payload, 0) == frame.streamId) {
            terminate(KLHTTP2ProtocolException("HTTP/2 PRIORITY stream depended on itself"), false)
        }
    }

    /**
     * Accepts HEADERS for a known stream, or for a locally closed one whose block must still be
     * decoded to keep HPACK in step.
     */
    private fun handleHeaders(frame: HTTP2Frame) {
        if (!streams.containsKey(frame.streamId) && !isClosedLocalStreamId(frame.streamId)) {
            terminate(KLHTTP2ProtocolException("HEADERS received for an unknown HTTP/2 stream"), false)
            return
        }
        val fragment = headerBlockPayload(frame) ?: run {
            terminate(KLHTTP2ProtocolException("Invalid HTTP/2 HEADERS payload"), false)
            return
        }
        // The check uses the full frame payload, padding and priority fields included.
        if (frame.payload.size > MAXIMUM_HEADER_LIST_BYTES) {
            terminate(KLHTTP2ResourceLimitException("HTTP/2 compressed header block exceeded its limit"), false)
            return
        }
        val block = HeaderBlock(
            streamId = frame.streamId,
            endStream = frame.flags and FLAG_END_STREAM != 0,
            compressedBytes = frame.payload.size,
        )
        block.compressed.write(fragment)
        // A complete block is decoded now; otherwise it waits in headerBlock for CONTINUATION.
        if (frame.flags and FLAG_END_HEADERS != 0) {
            finishHeaderBlock(block)
        } else {
            headerBlock = block
        }
    }

    private fun handleContinuation(frame: HTTP2Frame) {
        val block = headerBlock ?: run {
            terminate(KLHTTP2ProtocolException("Unexpected HTTP/2 CONTINUATION frame"), false)
            return
        }
        // Limits the running compressed total across CONTINUATION frames, written as a subtraction
        // to avoid overflow.
        if (frame.payload.size > MAXIMUM_HEADER_LIST_BYTES - block.compressedBytes) {
            terminate(KLHTTP2ResourceLimitException("HTTP/2 compressed header block exceeded its limit"), false)
            return
        }
        block.compressedBytes += frame.payload.size
        block.compressed.write(frame.payload)
        if (frame.flags and FLAG_END_HEADERS != 0) {
            headerBlock = null
            finishHeaderBlock(block)
        }
    }

    /**
     * Decodes a finished block and applies it. The first block on a stream must carry :status. A
     * 1xx status is skipped, 200 marks the response headers received, and any other code closes
     * the session on stream 1 or is reported to the user on other streams. A later block is
     * trailers without status. A grpc-status other than 0 closes the session.
     */
    private fun finishHeaderBlock(block: HeaderBlock) {
        headerBlock = null
        val state = streams[block.streamId]
        if (state == null && !isClosedLocalStreamId(block.streamId)) {
            terminate(KLHTTP2ProtocolException("HEADERS finished for an unknown HTTP/2 stream"), false)
            return
        }
        // Decoded even for a locally closed stream so the HPACK table stays in step.
        val headers = try {
            hpackDecoder.decode(block.compressed.toByteArray())
        } catch (error: KLHTTP2ClientException) {
            terminate(error, false)
            return
        }
        // A locally closed stream: its block was decoded only to keep the table state.
        if (state == null) return
        // HTTP/2 field names must be lowercase; an uppercase name is a protocol error.
        var statusValue: String? = null
        val responseHeaders = mutableMapOf<String, String>()
        var grpcStatus: String? = null
        var grpcMessage: String? = null
        var sawRegularHeader = false
        headers.forEach { (rawName, value) ->
            if (rawName.any(Char::isUpperCase)) {
                terminate(KLHTTP2ProtocolException("HTTP/2 response contained an uppercase header name"), false)
                return
            }
            if (rawName.contains(':')) {
                // Pseudo-headers must come before regular fields, only :status is allowed, it may
                // appear once, and none may appear in trailers.
                if (
                    sawRegularHeader ||
                    state.responseHeadersReceived ||
                    rawName != ":status" ||
                    statusValue != null
                ) {
                    terminate(KLHTTP2ProtocolException("Invalid HTTP/2 response pseudo-header"), false)
                    return
                }
                statusValue = value
                return@forEach
            }
            sawRegularHeader = true
            val name = rawName.lowercase()
            // A repeated field name keeps its last value.
            responseHeaders[name] = value
            if (name == "grpc-status") grpcStatus = value
            if (name == "grpc-message") grpcMessage = value
        }
        val statusCode = if (!state.responseHeadersReceived) {
            // Exactly three digit characters are accepted, so 20 and 2000 both fail.
            val normalizedStatus = statusValue?.takeIf { it.length == 3 && it.all(Char::isDigit) }
            val code = normalizedStatus?.toIntOrNull()
                ?: run {
                    terminate(KLHTTP2ProtocolException("HTTP/2 response omitted a valid HTTP status"), false)
                    return
                }
            // Informational responses are skipped and the stream keeps waiting for its final
            // headers; a 1xx that carries END_STREAM is an error.
            if (code in 100..199) {
                if (block.endStream) {
                    terminate(KLHTTP2ProtocolException("Informational HTTP response ended the stream"), false)
                }
                return
            }
            if (code != 200) {
                val error = KLHTTP2ProtocolException("HTTP status $code")
                if (block.streamId == REQUEST_STREAM_ID) {
                    terminate(error, false)
                    return
                }
                state.responseHeadersReceived = true
                state.user.h2LinkStreamDidReceiveHeaders(block.streamId, code, responseHeaders)
                // A callback may close the session, or remove or replace the stream. The identity
                // check against state confirms it is still the same live stream.
                if (closed || streams[block.streamId] !== state) return
                state.user.h2LinkStreamDidReceiveStatus(block.streamId, code)
                if (closed || streams[block.streamId] !== state) return
                if (block.endStream) {
                    handleRemoteEndStream(block.streamId)
                }
                return
            }
            state.responseHeadersReceived = true
            200
        } else {
            null
        }
        // Checked in any block that carries grpc-status, trailers included; a status of 0 passes.
        grpcStatus?.let { status ->
            if (status != "0") {
                val detail = grpcMessage?.takeIf { it.isNotEmpty() }?.let { ": $it" }.orEmpty()
                terminate(KLHTTP2ProtocolException("gRPC status $status$detail"), false)
                return
            }
        }
        if (statusCode == 200) {
            // A 200 on stream 1 makes the session ready unless the peer's SETTINGS already did.
            if (block.streamId == REQUEST_STREAM_ID) markReady()
            state.user.h2LinkStreamDidReceiveHeaders(block.streamId, 200, responseHeaders)
            if (closed || streams[block.streamId] !== state) return
            state.user.h2LinkStreamDidReceiveStatus(block.streamId, 200)
            if (closed || streams[block.streamId] !== state) return
        }
        if (block.endStream) {
            handleRemoteEndStream(block.streamId)
        }
    }

    /**
     * Delivers DATA for a stream. Flow-control windows are checked against the full payload,
     * padding included, and spent before padding is removed. Credit is then handed back at once as
     * WINDOW_UPDATE frames, except the stream credit that a consumer-paced stream holds back.
     */
    private fun handleData(frame: HTTP2Frame) {
        val state = streams[frame.streamId]
        if (state == null) {
            // DATA for an id that was opened and later closed is tolerated instead of treated as
            // an error.
            if (isClosedLocalStreamId(frame.streamId)) {
                // DATA for a stream closed locally: return its credit, drop its payload.
                dropData(frame)
                return
            }
            terminate(KLHTTP2ProtocolException("DATA received for an unknown HTTP/2 stream"), false)
            return
        }
        if (!state.responseHeadersReceived) {
            terminate(KLHTTP2ProtocolException("HTTP/2 DATA arrived before response headers"), false)
            return
        }
        val payloadSize = frame.payload.size.toLong()
        // Exceeding either the connection or the stream receive window is a flow-control error.
        if (payloadSize > inboundConnectionWindow ||
            payloadSize > state.inboundStreamWindow
        ) {
            terminate(KLHTTP2FlowControlException("HTTP/2 inbound flow-control window was exceeded"), false)
            return
        }
        inboundConnectionWindow -= payloadSize
        state.inboundStreamWindow -= payloadSize
        val payload = dataPayload(frame) ?: run {
            terminate(KLHTTP2ProtocolException("Invalid padded HTTP/2 DATA frame"), false)
            return
        }
        if (payloadSize > 0L) {
            // Stream credit for a consumer-paced stream's payload is withheld
            // until consumeBytes() reports it consumed; connection credit and
            // the credit of other streams are returned at once.
            val withheldBytes = if (state.consumerPaced) {
                // Example: a padded frame of 100 bytes with pad length 9 carries 90 data bytes. A
                // consumer-paced stream withholds those 90 and returns the other 10 at once, while
                // the connection gets all 100 back.
                payload.size.toLong()
            } else {
                0L
            }
            val immediateStreamBytes = payloadSize - withheldBytes
            if (
                !appendSendData(windowUpdateFrame(0, payloadSize.toInt())) ||
                (
                    immediateStreamBytes > 0L &&
                        !appendSendData(
                            windowUpdateFrame(frame.streamId, immediateStreamBytes.toInt()),
                        )
                    )
            ) {
                terminate(KLHTTP2ResourceLimitException("HTTP/2 send buffer exceeded its limit"), false)
                return
            }
            // Credit is restored only after the updates are queued, so both windows match what the
            // peer has been told.
            inboundConnectionWindow += payloadSize
            state.inboundStreamWindow += immediateStreamBytes
            state.unconsumedBytes += withheldBytes
        }
        // An empty DATA frame reaches no user; only its END_STREAM flag is acted on.
        if (payload.isNotEmpty()) {
            state.user.h2LinkStreamDidReceiveBody(frame.streamId, payload)
            if (closed || streams[frame.streamId] !== state) {
                return
            }
        }
        if (frame.flags and FLAG_END_STREAM != 0) {
            handleRemoteEndStream(frame.streamId)
        }
    }

    /**
     * Spends and returns connection credit for DATA on a closed stream without delivering it. No
     * stream window is touched, because the stream is no longer tracked.
     */
    private fun dropData(frame: HTTP2Frame) {
        val payloadSize = frame.payload.size.toLong()
        if (payloadSize > inboundConnectionWindow) {
            terminate(KLHTTP2FlowControlException("HTTP/2 inbound flow-control window was exceeded"), false)
            return
        }
        if (dataPayload(frame) == null) {
            terminate(KLHTTP2ProtocolException("Invalid padded HTTP/2 DATA frame"), false)
            return
        }
        if (payloadSize > 0L && !appendSendData(windowUpdateFrame(0, payloadSize.toInt()))) {
            terminate(KLHTTP2ResourceLimitException("HTTP/2 send buffer exceeded its limit"), false)
        }
    }

    /**
     * Adds peer credit. The reserved high bit is masked off, and an increment of 0 is an error.
     * Either window may grow to at most 2^31 - 1. An update for an untracked stream is ignored
     * unless it names an odd id above any this session has assigned.
     */
    private fun handleWindowUpdate(frame: HTTP2Frame) {
        val increment = uint32At(frame.payload, 0) and 0x7fff_ffffL
        if (increment == 0L) {
            terminate(KLHTTP2ProtocolException("Invalid WINDOW_UPDATE increment: 0"), false)
            return
        }
        if (frame.streamId == 0) {
            if (outboundConnectionWindow > MAXIMUM_FLOW_CONTROL_WINDOW - increment) {
                terminate(KLHTTP2FlowControlException("HTTP/2 connection window overflow"), false)
                return
            }
            outboundConnectionWindow += increment
        } else {
            val stream = streams[frame.streamId]
            if (stream == null) {
                if (isIdleLocalStreamId(frame.streamId)) {
                    terminate(KLHTTP2ProtocolException("WINDOW_UPDATE received for an idle HTTP/2 stream"), false)
                }
                return
            }
            if (stream.outboundStreamWindow > MAXIMUM_FLOW_CONTROL_WINDOW - increment) {
                terminate(KLHTTP2FlowControlException("HTTP/2 stream window overflow"), false)
                return
            }
            stream.outboundStreamWindow += increment
        }
        // New credit may release queued data.
        if (!flushPendingData()) {
            terminate(KLHTTP2ResourceLimitException("HTTP/2 send buffer exceeded its limit"), false)
        }
    }

    /**
     * Handles END_STREAM from the peer. On stream 1 it closes the session: cleanly if response
     * headers came first, with an error otherwise. Other streams are removed and their user is
     * told. A tunnel stream not yet ended locally first has its unsent data discarded and is reset
     * with code 0.
     */
    private fun handleRemoteEndStream(streamId: Int) {
        val state = streams[streamId] ?: run {
            terminate(KLHTTP2ProtocolException("HTTP/2 stream ended for an unknown stream"), false)
            return
        }
        state.endStreamReceived = true
        if (!state.responseHeadersReceived) {
            if (streamId == REQUEST_STREAM_ID) {
                terminate(KLHTTP2ProtocolException("HTTP/2 stream ended before gRPC became ready"), false)
                return
            }
            // Removal frees a concurrency slot, so queued streams are offered it.
            removeStream(streamId)
            state.user.h2LinkStreamDidClose(
                streamId,
                KLHTTP2ProtocolException("HTTP/2 stream ended before response headers"),
            )
            openQueuedStreams()
            return
        }
        if (streamId == REQUEST_STREAM_ID) {
            terminate(null, keepSendBuffer = false)
        } else {
            if (state.tunnel && !state.endStreamSent) {
                // A tunnel stream the local side has not ended is reset.
                state.outboundData.clear()
                state.outboundDataOffset = 0
                state.outboundBufferedBytes = 0
                state.endStreamPending = false
                if (!appendSendData(buildFrame(FRAME_RST_STREAM, 0, streamId, uint32(0)))) {
                    terminate(KLHTTP2ResourceLimitException("HTTP/2 send buffer exceeded its limit"), false)
                    return
                }
            }
            removeStream(streamId)
            state.user.h2LinkStreamDidClose(streamId, null)
            openQueuedStreams()
        }
    }

    /**
     * A RST_STREAM with NO_ERROR is treated as the end of the stream. Any other code closes the
     * session when it names stream 1, and otherwise closes just that stream with
     * KLHTTP2StreamResetException. A reset for an untracked stream is ignored, unless it names an
     * id never assigned.
     */
    private fun handleReset(frame: HTTP2Frame) {
        val state = streams[frame.streamId] ?: run {
            if (isIdleLocalStreamId(frame.streamId)) {
                terminate(KLHTTP2ProtocolException("RST_STREAM received for an idle HTTP/2 stream"), false)
            }
            return
        }
        val errorCode = uint32At(frame.payload, 0)
        if (errorCode == ERROR_NO_ERROR) {
            handleRemoteEndStream(frame.streamId)
        } else if (frame.streamId == REQUEST_STREAM_ID) {
            terminate(KLHTTP2ProtocolException("RST_STREAM received: $errorCode"), false)
        } else {
            removeStream(frame.streamId)
            state.user.h2LinkStreamDidClose(
                frame.streamId,
                KLHTTP2StreamResetException(errorCode),
            )
            openQueuedStreams()
        }
    }

    /**
     * Strips padding: the first byte is the pad length, and that many trailing bytes are dropped.
     * Example: 10 bytes with pad length 3 leave bytes 1 to 6, six data bytes. A pad length that
     * reaches past the payload returns null.
     */
    private fun dataPayload(frame: HTTP2Frame): ByteArray? {
        if (frame.flags and FLAG_PADDED == 0) return frame.payload.copyOf()
        if (frame.payload.isEmpty()) return null
        val padSize = frame.payload[0].toInt() and 0xff
        if (padSize > frame.payload.size - 1) return null
        return frame.payload.copyOfRange(1, frame.payload.size - padSize)
    }

    /**
     * Returns the HPACK fragment of a HEADERS frame: the bytes after an optional pad-length byte
     * and optional 5 priority bytes, and before the padding. Null comes back for a payload too
     * short for its flags, or for a priority naming its own stream.
     */
    private fun headerBlockPayload(frame: HTTP2Frame): ByteArray? {
        var start = 0
        var end = frame.payload.size
        if (frame.flags and FLAG_PADDED != 0) {
            if (frame.payload.isEmpty()) return null
            val padSize = frame.payload[0].toInt() and 0xff
            if (padSize > end - 1) return null
            start += 1
            end -= padSize
        }
        if (frame.flags and FLAG_PRIORITY != 0) {
            if (end - start < PRIORITY_PAYLOAD_LENGTH) return null
            if (readStreamId(frame.payload, start) == frame.streamId) return null
            start += PRIORITY_PAYLOAD_LENGTH
        }
        return frame.payload.copyOfRange(start, end)
    }

    /**
     * Reports readiness to the delegate once, and never after close.
     */
    private fun markReady() {
        if (ready || closed) return
        ready = true
        delegateRef?.grpcSessionDidBecomeReady(this)
    }

    /**
     * The six request headers for stream 1 in a fixed order; requestHeadersFrames relies on that
     * order for its hard-coded encoding.
     */
    private fun grpcHeaders(authority: String): List<Pair<String, String>> =
        listOf(
            ":method" to "POST",
            ":scheme" to "https",
            ":path" to KLGRPCSocket.requestPath(serviceName, multiMode),
            ":authority" to authority,
            "content-type" to "application/grpc",
            "te" to "trailers",
        )

    /**
     * Encodes a header list with HPACK, without Huffman coding, and splits the result into frames.
     * The list size is estimated with the 32-byte entry overhead and must fit in 65536 bytes, or
     * null is returned. A six-entry list with an authority is encoded in grpcHeaders' layout.
     * Other lists use a full static match, then a static name match, then a literal new name.
     */
    private fun requestHeadersFrames(
        authority: String?,
        headers: List<Pair<String, String>>,
        streamId: Int = REQUEST_STREAM_ID,
        endStream: Boolean = true,
    ): List<ByteArray>? {
        val estimatedSize = headers.sumOf { (name, value) ->
            32 + name.toByteArray(Charsets.UTF_8).size + value.toByteArray(Charsets.UTF_8).size
        }
        if (estimatedSize > MAXIMUM_HEADER_LIST_BYTES) return null
        val payload = if (
            authority != null &&
            headers.size == 6
        ) {
            // Fixed gRPC header list: POST and https are indexed, the rest are literals.
            byteArrayOf(0x83.toByte(), 0x87.toByte()) +
                hpackLiteralWithIndexedName(4, headers[2].second) +
                hpackLiteralWithIndexedName(1, headers[3].second) +
                hpackLiteralWithIndexedName(31, headers[4].second) +
                hpackLiteralWithNewName(headers[5].first, headers[5].second)
        } else {
            val output = ByteArrayOutputStream()
            headers.forEach { (name, value) ->
                val fullIndex = STATIC_TABLE.indexOfFirst {
                    it.first == name && it.second == value
                }
                when {
                    // Example: :method POST fully matches index 3 and becomes 0x83, while te has
                    // no static entry and is written as a literal with a new name.
                    fullIndex >= 0 -> output.write(hpackIndexed(fullIndex + 1))
                    STATIC_TABLE.indexOfFirst { it.first == name } >= 0 -> {
                        output.write(hpackLiteralWithIndexedName(
                            STATIC_TABLE.indexOfFirst { it.first == name } + 1,
                            value,
                        ))
                    }
                    else -> output.write(hpackLiteralWithNewName(name, value))
                }
            }
            output.toByteArray()
        }
        // One HEADERS frame followed by CONTINUATION frames of at most 16384 bytes.
        val frames = ArrayList<ByteArray>()
        var offset = 0
        var first = true
        while (true) {
            // Example: a 40000-byte block becomes a HEADERS frame of 16384, a CONTINUATION of
            // 16384 and a CONTINUATION of 7232 with END_HEADERS. An empty block still yields one
            // HEADERS frame with END_HEADERS.
            val count = minOf(DEFAULT_MAX_FRAME_PAYLOAD_SIZE, payload.size - offset)
            val last = offset + count == payload.size
            val type = if (first) FRAME_HEADERS else FRAME_CONTINUATION
            var flags = 0
            // END_STREAM goes on the HEADERS frame only when endStream is false; openStream
            // records the same state by setting endStreamSent to !endStream.
            if (first && !endStream) flags = flags or FLAG_END_STREAM
            if (last) flags = flags or FLAG_END_HEADERS
            frames.add(buildFrame(type, flags, streamId, payload.copyOfRange(offset, offset + count)))
            if (last) return frames
            offset += count
            first = false
        }
    }

    private fun hpackIndexed(index: Int): ByteArray = hpackInteger(0x80, 7, index)

    /**
     * Inverse of readInteger. A value below the prefix mask fits in the first byte; otherwise the
     * mask fills the prefix and the rest follows in 7-bit groups. Example: 1337 with a 5-bit
     * prefix gives 0x1f, then 1306 as 0x9a and 0x0a.
     */
    private fun hpackInteger(prefix: Int, prefixBits: Int, value: Int): ByteArray {
        val prefixMask = (1 shl prefixBits) - 1
        if (value < prefixMask) {
            return byteArrayOf((prefix or value).toByte())
        }
        val output = ByteArrayOutputStream()
        output.write(prefix or prefixMask)
        var remaining = value - prefixMask
        while (remaining >= 128) {
            output.write(0x80 or (remaining and 0x7f))
            remaining = remaining ushr 7
        }
        output.write(remaining)
        return output.toByteArray()
    }

    /**
     * Literal with incremental indexing (0x40 pattern) that names a static table index; the value
     * is not Huffman coded.
     */
    private fun hpackLiteralWithIndexedName(index: Int, value: String): ByteArray =
        hpackInteger(0x40, 6, index) + hpackString(value.toByteArray(Charsets.UTF_8))

    /**
     * A first byte of 0 is a literal without indexing whose name follows as a string.
     */
    private fun hpackLiteralWithNewName(name: String, value: String): ByteArray =
        byteArrayOf(0) + hpackString(name.toByteArray(Charsets.UTF_8)) +
            hpackString(value.toByteArray(Charsets.UTF_8))

    /**
     * Length with the Huffman bit clear, followed by the raw bytes.
     */
    private fun hpackString(bytes: ByteArray): ByteArray = hpackInteger(0, 7, bytes.size) + bytes

    /**
     * Advertises at most 256 concurrent streams from the peer, push off, initialStreamWindow as
     * each stream's receive window and a 65536-byte header list limit. Frame size and table size
     * stay at their defaults.
     */
    private fun settingsFrame(): ByteArray =
        buildFrame(
            FRAME_SETTINGS,
            0,
            0,
            setting(SETTINGS_MAX_CONCURRENT_STREAMS, 256) +
                setting(SETTINGS_ENABLE_PUSH, 0) +
                setting(SETTINGS_INITIAL_WINDOW_SIZE, initialStreamWindow) +
                setting(SETTINGS_MAX_HEADER_LIST_SIZE, MAXIMUM_HEADER_LIST_BYTES),
        )

    /**
     * Raises the connection receive window from 65535 to connectionWindow, clamped to
     * 65535..2^31-1. Example: 16 MiB gives an update of 16777216 - 65535 = 16711681. A value at or
     * below 65535 queues nothing.
     */
    private fun announceConnectionWindow(): Boolean {
        val setWindow = connectionWindow.coerceIn(
            DEFAULT_INITIAL_WINDOW_SIZE.toLong(),
            MAXIMUM_FLOW_CONTROL_WINDOW,
        )
        val increment = setWindow - DEFAULT_INITIAL_WINDOW_SIZE
        if (increment <= 0L) return true
        if (!appendSendData(windowUpdateFrame(0, increment.toInt()))) return false
        inboundConnectionWindow = setWindow
        return true
    }

    /**
     * Removes a stream and decrements the counter for its phase. It returns null if the stream was
     * already gone, so callers can tell whether they removed it.
     */
    private fun removeStream(streamId: Int): KLHTTP2StreamState? {
        val removed = streams.remove(streamId) ?: return null
        if (removed.pendingHeaders != null) {
            removed.pendingHeaders = null
            pendingStreamCount -= 1
        } else {
            activeStreamCount -= 1
        }
        return removed
    }

    /**
     * An odd id above 1 that was assigned and is no longer tracked. Stream 1 and even ids never
     * count.
     */
    private fun isClosedLocalStreamId(streamId: Int): Boolean =
        streamId % 2 == 1 && streamId > REQUEST_STREAM_ID &&
            streamId <= nextStreamId && streamId !in streams

    /**
     * An odd id this session has not assigned yet.
     */
    private fun isIdleLocalStreamId(streamId: Int): Boolean =
        streamId % 2 == 1 && streamId > nextStreamId

    private fun windowUpdateFrame(streamId: Int, increment: Int): ByteArray =
        buildFrame(FRAME_WINDOW_UPDATE, 0, streamId, uint32(increment))

    /**
     * Stops sending on a stream. It returns true when the stream was dropped or reset and removed.
     * It returns false when the stream was only ended with END_STREAM and stays open for the
     * response, when the stream is unknown, or when the session failed.
     */
    fun closeStream(streamId: Int): Boolean {
        synchronized(lock) {
            val stream = streams[streamId] ?: return false
            if (stream.pendingHeaders != null) {
                // A queued stream never reached the peer; drop it locally.
                removeStream(streamId)
                stream.outboundData.clear()
                stream.outboundDataOffset = 0
                stream.outboundBufferedBytes = 0
                stream.endStreamPending = false
                return true
            }
            // Queued data is discarded in every case; whether any existed decides between ending
            // the stream and resetting it.
            val pending = stream.outboundBufferedBytes > 0
            stream.outboundData.clear()
            stream.outboundDataOffset = 0
            stream.outboundBufferedBytes = 0
            stream.endStreamPending = false
            // With nothing left unsent the stream is ended and stays open for
            // the response; otherwise it is reset and removed.
            if (!pending && !stream.endStreamSent) {
                if (!appendSendData(buildFrame(FRAME_DATA, FLAG_END_STREAM, streamId, ByteArray(0)))) {
                    terminate(KLHTTP2ResourceLimitException("Failed to close HTTP/2 stream"), false)
                } else {
                    stream.endStreamSent = true
                }
                return false
            }
            // Reached with unsent data, or when END_STREAM was already sent; either way the stream
            // is reset with CANCEL.
            if (!appendSendData(buildFrame(FRAME_RST_STREAM, 0, streamId, uint32(ERROR_CANCEL)))) {
                terminate(KLHTTP2ResourceLimitException("Failed to close HTTP/2 stream"), false)
                return false
            }
            removeStream(streamId)
            openQueuedStreams()
            return true
        }
    }

    /**
     * Queues the HEADERS of queued streams in creation order while the peer's limit leaves room.
     * It then flushes their data and tells each user its stream is open. After a GOAWAY it does
     * nothing.
     */
    private fun openQueuedStreams() {
        if (closed || pendingStreamCount == 0 || goAwayReceived) return
        val opened = mutableListOf<KLHTTP2StreamState>()
        for (stream in streams.values) {
            // Respect the peer's SETTINGS_MAX_CONCURRENT_STREAMS.
            if (activeStreamCount >= peerMaxConcurrentStreams) break
            val headers = stream.pendingHeaders ?: continue
            headers.forEach { header ->
                if (!appendSendData(header)) {
                    terminate(KLHTTP2ResourceLimitException("HTTP/2 send buffer exceeded its limit"), false)
                    return
                }
            }
            stream.pendingHeaders = null
            pendingStreamCount -= 1
            activeStreamCount += 1
            opened.add(stream)
            if (pendingStreamCount == 0) break
        }
        // Users are told only after all HEADERS and data are queued, and a user that closes the
        // session stops the remaining notifications.
        if (opened.isEmpty()) return
        if (!flushPendingData()) {
            terminate(KLHTTP2ResourceLimitException("HTTP/2 send buffer exceeded its limit"), false)
            return
        }
        opened.forEach { stream ->
            if (closed) return
            stream.user.h2LinkStreamDidOpen(stream.streamId)
        }
    }

    private fun resetCurrentFrame() {
        frameHeaderBytes = 0
        framePayload = null
        framePayloadBytes = 0
        currentFrameType = 0
        currentFrameFlags = 0
        currentFrameStreamId = 0
    }

    /**
     * Start failure: closes without notifying anyone and drops anything queued.
     */
    private fun failStart(): Boolean {
        closed = true
        sendBuffer = ByteArrayOutputStream()
        clearOutboundData()
        return false
    }

    /**
     * Closes the session once; later calls return at once. closed is set first, so callbacks that
     * re-enter see it and return. The delegate learns of the close with the given error, and users
     * of all other streams get h2LinkDidFail with that error or a generic one. Only stream 1's
     * entry remains, emptied of queued data.
     */
    private fun terminate(error: Exception?, keepSendBuffer: Boolean) {
        if (closed) return
        closed = true
        ready = false
        if (!keepSendBuffer) sendBuffer = ByteArrayOutputStream()
        resetCurrentFrame()
        headerBlock = null
        clearOutboundData()
        // The delegate observes the whole connection; the users of the other
        // streams are told of the failure below.
        delegateRef?.grpcSessionDidClose(this, error)
        val connectionPeers = streams
            .filterKeys { it != REQUEST_STREAM_ID }
            .values
            .map { it.user }
            .toList()
        // Only the request stream is kept.
        streams.keys.retainAll(setOf(REQUEST_STREAM_ID))
        streams.values.forEach { it.pendingHeaders = null }
        pendingStreamCount = 0
        activeStreamCount = 0
        val wireError = error ?: KLHTTP2ProtocolException("HTTP/2 session closed")
        connectionPeers.forEach { peer -> peer.h2LinkDidFail(wireError) }
    }

    private fun clearOutboundData() {
        streams.values.forEach {
            it.outboundData.clear()
            it.outboundDataOffset = 0
            it.outboundBufferedBytes = 0
            it.endStreamPending = false
        }
    }

    /**
     * Sends queued DATA in passes, one frame per stream per pass in map order. Each frame is
     * limited by the chunk remainder, the peer's max frame size, the connection window and the
     * stream window. Example: a 40000-byte chunk, a 20000 stream window, a 65535 connection window
     * and a 16384 frame size go out as 16384 then 3616. Afterwards, deferred END_STREAM frames go
     * out for streams with nothing left. Returns false only when sendBuffer is full.
     */
    private fun flushPendingData(): Boolean {
        var progressed = true
        while (progressed && outboundConnectionWindow > 0) {
            progressed = false
            for (stream in streams.values) {
                if (stream.outboundStreamWindow <= 0 || stream.pendingHeaders != null) continue
                val chunk = stream.outboundData.firstOrNull() ?: continue
                // Drops a chunk that has been fully sent.
                if (stream.outboundDataOffset >= chunk.size) {
                    stream.outboundData.removeFirst()
                    stream.outboundDataOffset = 0
                    progressed = true
                    continue
                }
                val count = minOf(
                    (chunk.size - stream.outboundDataOffset).toLong(),
                    peerMaxFramePayloadSize.toLong(),
                    outboundConnectionWindow,
                    stream.outboundStreamWindow,
                ).toInt()
                if (count <= 0) continue
                val slice = chunk.copyOfRange(stream.outboundDataOffset, stream.outboundDataOffset + count)
                // Counters change only after the frame is queued, so a full buffer leaves them
                // matching what was sent.
                if (!appendSendData(buildFrame(FRAME_DATA, 0, stream.streamId, slice))) return false
                stream.outboundDataOffset += count
                stream.outboundBufferedBytes -= count
                outboundConnectionWindow -= count
                stream.outboundStreamWindow -= count
                if (stream.outboundDataOffset == chunk.size) {
                    stream.outboundData.removeFirst()
                    stream.outboundDataOffset = 0
                }
                progressed = true
            }
        }
        for (stream in streams.values) {
            if (!stream.endStreamPending || stream.outboundBufferedBytes != 0 || stream.pendingHeaders != null) continue
            stream.endStreamPending = false
            if (!appendSendData(buildFrame(FRAME_DATA, FLAG_END_STREAM, stream.streamId, ByteArray(0)))) return false
            stream.endStreamSent = true
        }
        return true
    }

    /**
     * Refuses a write that would push sendBuffer past MAXIMUM_PENDING_WRITE_BYTES; the subtraction
     * keeps the sum from overflowing.
     */
    private fun appendSendData(data: ByteArray): Boolean {
        if (data.size > MAXIMUM_PENDING_WRITE_BYTES - sendBuffer.size()) return false
        sendBuffer.write(data)
        return true
    }

    /** Opens a further stream; returns its id, or -1 when it cannot be opened. */
    fun openStream(headers: List<Pair<String, String>>, endStream: Boolean, user: KLHTTP2LinkUser,
                   consumerPaced: Boolean = false, initialReceiveWindow: Int = 0,
                   tunnel: Boolean = false): Int {
        synchronized(lock) {
            if (closed || !started || goAwayReceived) return -1
            // Ids rise by 2 from the last one assigned: 3, then 5, and so on.
            val candidateStreamId = nextStreamId + 2
            // Frames are built before any state changes, so a null result returns -1 with nothing
            // altered.
            var headerFrames = requestHeadersFrames(null, headers, candidateStreamId, endStream) ?: return -1
            val initialWindow = initialStreamWindow.toLong()
            val openingStream = KLHTTP2StreamState(
                streamId = candidateStreamId,
                user = user,
                inboundStreamWindow = initialWindow,
            )
            openingStream.consumerPaced = consumerPaced
            openingStream.tunnel = tunnel
            // The send window starts at the peer's current initial window.
            openingStream.outboundStreamWindow = peerInitialStreamWindow
            openingStream.endStreamSent = !endStream
            val desired = minOf(initialReceiveWindow.toLong(), MAXIMUM_FLOW_CONTROL_WINDOW)
            // Example: with initialStreamWindow at 1048576 and initialReceiveWindow at 4194304, a
            // WINDOW_UPDATE of 3145728 follows the HEADERS.
            if (desired > initialWindow) {
                // The larger receive window is announced right after the HEADERS.
                headerFrames = headerFrames + windowUpdateFrame(candidateStreamId, (desired - initialWindow).toInt())
                openingStream.inboundStreamWindow = desired
                openingStream.receiveWindow = desired
            }
            // A stream that is already queued keeps the new one queued too, so streams open in
            // creation order.
            if (pendingStreamCount <= 0 && activeStreamCount < peerMaxConcurrentStreams) {
                for (header in headerFrames) {
                    if (!appendSendData(header)) {
                        terminate(KLHTTP2ResourceLimitException("HTTP/2 send buffer exceeded its limit"), false)
                        return -1
                    }
                }
                activeStreamCount += 1
            } else {
                // Queued until the peer's concurrent stream limit admits it.
                openingStream.pendingHeaders = headerFrames
                pendingStreamCount += 1
            }
            // The id is taken even for a queued stream, so later ids stay above earlier ones.
            nextStreamId = candidateStreamId
            streams[candidateStreamId] = openingStream
            return candidateStreamId
        }
    }

    /** Bytes accepted by a stream but not yet written out. */
    fun outboundBufferedBytes(streamId: Int): Int = synchronized(lock) {
        streams[streamId]?.outboundBufferedBytes ?: 0
    }

    /**
     * Ends the local side. END_STREAM goes out now if nothing is queued; otherwise
     * endStreamPending makes flushPendingData send it once the data is sent and the HEADERS are
     * out.
     */
    fun finishStream(streamId: Int) {
        synchronized(lock) {
            val stream = streams[streamId] ?: return
            if (stream.endStreamSent) return
            if (stream.outboundBufferedBytes <= 0 && stream.pendingHeaders == null) {
                if (!appendSendData(buildFrame(FRAME_DATA, FLAG_END_STREAM, streamId, ByteArray(0)))) {
                    terminate(KLHTTP2ResourceLimitException("Failed to finish HTTP/2 stream"), false)
                } else {
                    stream.endStreamSent = true
                }
            } else {
                stream.endStreamPending = true
            }
        }
    }

    /**
     * Resets a stream other than stream 1 with the given code. A queued stream is only removed,
     * because its HEADERS never went out. The code is sent as its low 32 bits.
     */
    fun resetStream(streamId: Int, errorCode: Long): Boolean {
        synchronized(lock) {
            if (closed || streamId == REQUEST_STREAM_ID) return false
            val stream = streams[streamId] ?: return false
            stream.outboundData.clear()
            stream.outboundDataOffset = 0
            stream.outboundBufferedBytes = 0
            stream.endStreamPending = false
            // True when the HEADERS were already written, so the peer knows the stream and must
            // receive RST_STREAM.
            val consumedStream = stream.pendingHeaders == null
            removeStream(streamId)
            if (!consumedStream) {
                openQueuedStreams()
                return true
            }
            if (!appendSendData(buildFrame(FRAME_RST_STREAM, 0, streamId, uint32(errorCode.toInt())))) {
                terminate(KLHTTP2ResourceLimitException("Failed to reset HTTP/2 stream"), false)
                return false
            }
            openQueuedStreams()
            return true
        }
    }

    /** Connection and stream receive windows; the stream window is null for an unknown stream. */
    fun receiveWindows(streamId: Int): Pair<Long, Long?> = synchronized(lock) {
        // How much the peer may still send before more WINDOW_UPDATE frames.
        inboundConnectionWindow to streams[streamId]?.inboundStreamWindow
    }

    /** Flow-control state of the connection and of each of its streams. */
    fun flowDiagnostics(): Map<String, Any?> = synchronized(lock) {
        // Keys are stream ids as strings, in map order; the values are the raw counters.
        val perStream = LinkedHashMap<String, Any?>()
        for ((streamId, stream) in streams) {
            perStream[streamId.toString()] = mapOf(
                "localWindow" to stream.inboundStreamWindow,
                "remoteWindow" to stream.outboundStreamWindow,
                "unconsumed" to stream.unconsumedBytes,
                "outbound" to stream.outboundBufferedBytes,
                "queued" to (stream.pendingHeaders != null),
                "remoteEnded" to stream.endStreamReceived,
                "localEnded" to stream.endStreamSent,
            )
        }
        val connection = LinkedHashMap<String, Any?>()
        connection["closed"] = closed
        connection["localWindow"] = inboundConnectionWindow
        connection["remoteWindow"] = outboundConnectionWindow
        connection["sendBuffer"] = sendBuffer.size()
        connection["activeStreams"] = activeStreamCount
        connection["queuedStreams"] = pendingStreamCount
        connection["peerMaxConcurrentStreams"] = peerMaxConcurrentStreams
        connection["goingAway"] = goAwayReceived
        connection["streams"] = perStream
        connection
    }

    /**
     * Sends a PING whose 8-byte payload is System.nanoTime in big-endian order. The ACK reaches
     * connectionObserver without that payload.
     */
    fun sendPing(): Boolean {
        synchronized(lock) {
            if (closed || !started) return false
            val payload = ByteArray(PING_PAYLOAD_LENGTH)
            val value = System.nanoTime()
            for (index in payload.indices) {
                payload[index] = (value ushr (56 - index * 8)).toByte()
            }
            if (!appendSendData(buildFrame(FRAME_PING, 0, 0, payload))) {
                terminate(KLHTTP2ResourceLimitException("HTTP/2 send buffer exceeded its limit"), false)
                return false
            }
            return true
        }
    }

    /**
     * Sets the target receive window of a consumer-paced stream. Growing it sends the difference
     * as a WINDOW_UPDATE, less any credit withheld by an earlier shrink; shrinking sends nothing
     * and adds the difference to withheldCredit. Example: shrinking from 1048576 to 262144
     * withholds 786432, and growing then to 2097152 sends 1835008 - 786432 = 1048576.
     */
    fun setReceiveWindow(streamId: Int, windowSize: Int) {
        synchronized(lock) {
            if (closed) return
            val stream = streams[streamId] ?: return
            // Ignored once the peer has ended the stream, since no more DATA can arrive on it.
            if (!stream.consumerPaced || stream.endStreamReceived) return
            // Targets are clamped to 1..2^31-1.
            val desired = windowSize.toLong().coerceIn(1L, MAXIMUM_FLOW_CONTROL_WINDOW)
            if (desired > stream.receiveWindow) {
                val declaredIncrement = desired - stream.receiveWindow
                val withheldIncrement = minOf(declaredIncrement, stream.withheldCredit)
                stream.withheldCredit -= withheldIncrement
                val immediateIncrement = declaredIncrement - withheldIncrement
                if (immediateIncrement > 0L) {
                    val update = windowUpdateFrame(streamId, immediateIncrement.toInt())
                    val pendingHeaders = stream.pendingHeaders
                    if (pendingHeaders != null) {
                        // The update may not precede the stream's unsent HEADERS.
                        stream.pendingHeaders = pendingHeaders + update
                        // Counted as granted now, since the update goes out right behind the
                        // stream's HEADERS.
                        stream.inboundStreamWindow += immediateIncrement
                        stream.receiveWindow = desired
                    } else if (appendSendData(update)) {
                        stream.inboundStreamWindow += immediateIncrement
                        stream.receiveWindow = desired
                    } else {
                        terminate(KLHTTP2ResourceLimitException("HTTP/2 send buffer exceeded its limit"), false)
                    }
                } else {
                    stream.receiveWindow = desired
                }
            } else {
                if (desired < stream.receiveWindow) {
                    // A smaller window withholds the difference from later credit.
                    val retained = stream.receiveWindow - desired + stream.withheldCredit
                    stream.withheldCredit = retained
                }
                stream.receiveWindow = desired
            }
        }
    }

    /**
     * Returns stream credit for bytes of a consumer-paced stream that the consumer has processed,
     * capped at what is still unconsumed, with withheld credit taking its share first. Example:
     * with 50000 unconsumed and 30000 withheld, consuming 40000 brings withheld to 0 and sends a
     * WINDOW_UPDATE of 10000.
     */
    fun consumeBytes(streamId: Int, byteCount: Int) {
        synchronized(lock) {
            if (byteCount <= 0 || closed) return
            val stream = streams[streamId] ?: return
            if (!stream.consumerPaced || stream.endStreamReceived) return
            val consumedBytes = minOf(byteCount.toLong(), stream.unconsumedBytes)
            if (consumedBytes <= 0L) return
            stream.unconsumedBytes -= consumedBytes
            // Withheld credit absorbs the release first.
            val withheldRelease = minOf(consumedBytes, stream.withheldCredit)
            stream.withheldCredit -= withheldRelease
            val immediateRelease = consumedBytes - withheldRelease
            if (immediateRelease > 0L &&
                !appendSendData(windowUpdateFrame(streamId, immediateRelease.toInt()))
            ) {
                terminate(
                    KLHTTP2ResourceLimitException("HTTP/2 send buffer exceeded its limit"),
                    keepSendBuffer = false,
                )
                return
            }
            // Only the released part reaches the window; the absorbed part stays off it.
            stream.inboundStreamWindow += immediateRelease
        }
    }
}
