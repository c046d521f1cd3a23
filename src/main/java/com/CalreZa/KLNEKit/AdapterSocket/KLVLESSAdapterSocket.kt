/*
 * Implements a VLESS client adapter that builds the VLESS request header, strips the response
 * header and relays payload between the delegate and a transport assembled from the constructor
 * options. openSocket resets per-connection state and layers gRPC, XHTTP, WebSocket, REALITY, XTLS
 * or uTLS sockets over the base socket. startAdapter then moves to Forwarding, after which write
 * and tcpSocketDidRead carry traffic; the first write, or sendRequestForSilentClient, sends the
 * header once. With an xtls-rprx-vision flow, outgoing flights become padded frames and reads go
 * through VisionUnpadder, while both directions sniff the inner TLS handshake under visionLock to
 * decide when padding ends and raw copying begins.
 */
package com.CalreZa.KLNEKit.AdapterSocket

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.Network.KLECHConfig
import com.CalreZa.KLNEKit.Network.KLEXTLSSocket
import com.CalreZa.KLNEKit.Network.KLGRPCSocket
import com.CalreZa.KLNEKit.Network.KLREALITYTLSSocket
import com.CalreZa.KLNEKit.Network.KLWebSocket
import com.CalreZa.KLNEKit.Network.KLXHTTPConfig
import com.CalreZa.KLNEKit.Network.KLXHTTPSocket
import com.CalreZa.KLNEKit.Network.KLuTLSSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import com.CalreZa.KLNEKit.Utils.decodeUUID
import com.CalreZa.KLNEKit.Utils.toHex
import java.io.ByteArrayOutputStream
import java.security.SecureRandom

/**
 * VLESS client adapter whose constructor values are read while layering the transport in
 * openSocket and while building the request. The tls and xtls flags are reinterpreted when flow
 * names a vision flow; see enableTLS and enableXTLS.
 */
class KLVLESSAdapterSocket(
    val host: String,
    val port: Int,
    private val uuid: String,
    tls: Boolean,
    xtls: Boolean,
    private val peerName: String?,
    private val skipVerify: Boolean,
    private val alpn: List<String> = emptyList(),
    private val wsEnable: Boolean,
    private val wsPath: String,
    private val wsHeaders: Map<String, String>,
    private val flow: String,
    private val reality : Boolean = false,
    private val realityShortId : String = "",
    private val realityPublicKey : String = "",
    private val realityServerName : String = "",
    private val realityFingerprint : String = "",
    private val realitySpiderX : String = "",
    private val grpcEnable : Boolean = false,
    private val grpcServiceName : String = "",
    private val grpcMultiMode : Boolean = false,
    private val xhttpConfig : KLXHTTPConfig? = null,
    private val xhttpFingerprint : String = "",
    private val tlsFingerprint : String = "",
    private val ech : Boolean = false,
    private val echConfig : String = "",
    private val echPublicName : String = "",
) : KLAdapterSocket() {

    companion object {
        /**
         * Protocol version byte; every request starts with it and parseResponseData rejects a
         * response whose first byte differs.
         */
        private const val VERSION = 0
        /** VLESS command for TCP. */
        const val COMMAND_TCP = 1
        /**
         * Command byte for UDP, written in the same header slot that COMMAND_TCP occupies.
         */
        const val COMMAND_UDP = 2

        /**
         * xtls-rprx-vision command bytes carried in each padding frame header.  CONTINUE = another
         * frame follows; END = the padding stops and the rest stays inside TLS; DIRECT = the padding
         * stops and the rest goes raw below TLS.
         */
        private const val VISION_COMMAND_PADDING_CONTINUE = 0
        private const val VISION_COMMAND_PADDING_END = 1
        private const val VISION_COMMAND_PADDING_DIRECT = 2
        /** xtls-rprx-vision outgoing piece ceiling. */
        internal const val VISION_FRAME_SIZE = 8192
        /**
         * Delay returned by silentClientRequestDelayMillis when vision is on.
         */
        private const val VISION_SILENT_CLIENT_REQUEST_DELAY_MILLIS = 500L
        /**
         * Delay returned by silentClientRequestDelayMillis without vision.
         */
        private const val SILENT_CLIENT_REQUEST_DELAY_MILLIS = 100L

        /**
         * Forward search in which the whole match must end before min(limit, bytes.size); returns
         * the start index or -1. Example: limit 10 with a 6-byte pattern tries starts 0 to 4. A
         * negative end makes the range empty and yields -1.
         */
        private fun indexOf(bytes: ByteArray, pattern: ByteArray, limit: Int): Int {
            val end = minOf(limit, bytes.size) - pattern.size
            for (i in 0..end) {
                var matched = true
                for (j in pattern.indices) {
                    if (bytes[i + j] != pattern[j]) {
                        matched = false
                        break
                    }
                }
                if (matched) return i
            }
            return -1
        }

        /**
         * Backward search returning the last start index of pattern, or -1; visionPieces uses it
         * to find the latest TLS application data record start in a chunk.
         */
        private fun lastIndexOf(bytes: ByteArray, pattern: ByteArray): Int {
            for (i in bytes.size - pattern.size downTo 0) {
                var matched = true
                for (j in pattern.indices) {
                    if (bytes[i + j] != pattern[j]) {
                        matched = false
                        break
                    }
                }
                if (matched) return i
            }
            return -1
        }

        private fun startsWith(bytes: ByteArray, prefix: ByteArray): Boolean {
            if (bytes.size < prefix.size) return false
            for (i in prefix.indices) {
                if (bytes[i] != prefix[i]) return false
            }
            return true
        }

        /**
         * Encodes a non-negative Int as a base-128 varint, low 7 bits first, with the high bit set
         * on every byte but the last. Example: 300 gives low bits 0x2c with continuation 0xac,
         * then 300 ushr 7 = 2 gives 0x02, so [0xac, 0x02]; 0 gives the single byte 0x00.
         */
        private fun encodeVarint(value: Int): ByteArray {
            require(value >= 0) { "Varint value must be non-negative" }
            var current = value
            val out = mutableListOf<Byte>()
            do {
                var next = current and 0x7f
                current = current ushr 7
                if (current != 0) next = next or 0x80
                out.add(next.toByte())
            } while (current != 0)
            return out.toByteArray()
        }

        /**
         * Addons on the wire: a blank flow is a single 0x00; otherwise
         * `length(1) 0x0a(1) varint(utf8len) flow`, where `length = 1 + varint_size + utf8len`.
         */
        private fun encodeAddons(json: String): ByteArray {
            // The single zero byte is read by the server as an addons length of zero.
            if (json.isBlank()) return byteArrayOf(0)
            val addonsData = json.toByteArray(Charsets.UTF_8)
            // Example: "xtls-rprx-vision" is 16 UTF-8 bytes, so protobuf is 0x0a, 0x10 and the 16
            // bytes, 18 in all, and the result is 0x12 followed by those 18 bytes.
            val protobuf = byteArrayOf(0x0a) + encodeVarint(addonsData.size) + addonsData
            // The length prefix is one byte, so a protobuf longer than 255 bytes throws
            // IllegalArgumentException instead of writing a wrapped length.
            require(protobuf.size <= 0xff) { "VLESS addons length must fit in one byte" }
            return byteArrayOf(protobuf.size.toByte()) + protobuf
        }

        /**
         * Rewrites the SOCKS5-style address header from KLNetworkUtils into VLESS order, port
         * first and then address. The code takes the first byte as the SOCKS address type and the
         * last two bytes as the big-endian port.
         */
        private fun v2HostPort(host: String, port: Int): ByteArray {
            val socksHeader = KLNetworkUtils.socks5PacketHeader(host, port)
            val port = socksHeader.sliceArray(socksHeader.size - 2 until socksHeader.size)
            // Type mapping: SOCKS 0x01 IPv4 becomes 1, 0x04 IPv6 becomes 3, and anything else is
            // treated as a domain and becomes 2, keeping its length byte and name.
            val address = when (socksHeader[0].toInt() and 0xff) {
                0x01 -> byteArrayOf(0x01) + socksHeader.sliceArray(1 until 5)
                0x04 -> byteArrayOf(0x03) + socksHeader.sliceArray(1 until 17) // IPv6 → type 3
                else -> byteArrayOf(0x02, socksHeader[1]) + socksHeader.sliceArray(2 until socksHeader.size - 2)
            }
            // Example: an IPv4 target on port 443 gives 0x01, 0xbb, then 0x01 and the four address
            // bytes, 7 bytes in all.
            return port + address
        }

        /**
         * Builds the request as version(1), UUID(16), addons, command(1), port(2) and address.
         * Example: a vision flow to an IPv4 target gives 1 + 16 + 19 + 1 + 2 + 5 = 44 bytes.
         * xtlsWriteJumpLength parses this same layout back.
         */
        internal fun encodeRequestHeader(
            uuid: String,
            targetHost: String,
            port: Int,
            flow: String = "",
            command: Int = COMMAND_TCP
        ): ByteArray {
            var data = ByteArray(0)
            data += VERSION.toByte()
            data += uuid.decodeUUID()
            data += encodeAddons(flow)
            data += command.toByte()
            data += v2HostPort(targetHost, port)
            return data
        }

        /**
         * Returns null while the response header is still incomplete, so the caller buffers and
         * reads again. Returns valid=false on a wrong version, otherwise the bytes after
         * version(1), addons length(1) and addons. Example: [0x00, 0x00, 0x41] gives header length
         * 2 and body [0x41]; [0x00, 0x03, 0x01] needs 5 bytes, so null.
         */
        internal fun parseResponseData(data: ByteArray): ResponseParseResult? {
            if (data.size < 2) return null
            val version = (data[0].toInt() and 0xff)
            // The version is checked before the addons length, so a wrong first byte is rejected
            // as soon as 2 bytes arrive.
            if (version != VERSION) return ResponseParseResult(false, byteArrayOf())
            val addonLength = (data[1].toInt() and 0xff)
            val headerLength = 2 + addonLength
            if (data.size < headerLength) return null
            return ResponseParseResult(true, data.sliceArray(headerLength until data.size))
        }

        /**
         * Length of the VLESS response header at the start of data, passed to KLEXTLSSocket as
         * serverJumpProvider. It is 0 while fewer than 2 bytes, or not all the addons, are
         * present.
         */
        internal fun xtlsReadJumpLength(data: ByteArray): Int {
            // `VERSION`(1) + addons length(1) + addons
            if (data.size < 2) return 0
            val addonLength = (data[1].toInt() and 0xff)
            val result = 2 + addonLength
            return if (data.size >= result) result else 0
        }

        /**
         * Length of the full request header at the start of an outgoing buffer, passed to
         * KLEXTLSSocket as clientJumpProvider; 0 when incomplete or when the address type is
         * unknown. Example: blank flow and IPv4 target put the addons length 0 at index 17 and the
         * address type at 21, and the header ends at 26.
         */
        internal fun xtlsWriteJumpLength(data: ByteArray): Int {
            // 22 bytes are the fewest that reach the address type with empty addons: 17 + 1 + 1 +
            // 2 + 1.
            if (data.size < 22) return 0

            // `VERSION`(1) + uuid(16), then the addons length
            var index = 17
            val response = (data[index].toInt() and 0xff)
            // address type after the addons, the command(1) and the port(2)
            val jumpLength = response + 21
            if (data.size <= jumpLength) return 0

            index = jumpLength
            val parseTImeStamp = (data[index].toInt() and 0xff)
            // Address types as written by v2HostPort: 1 is IPv4 (type plus 4 bytes), 2 is a domain
            // (type, length byte, name) and 3 is IPv6 (type plus 16 bytes).
            return when (parseTImeStamp) {
                1 -> {
                    index = jumpLength + 5
                    if (data.size < index) 0 else index
                }
                2 -> {
                    index = jumpLength + 1
                    if (data.size <= index) return 0
                    val sniLength = (data[index].toInt() and 0xff)

                    // Example: an 11-byte name with jumpLength 21 ends the header at 11 + 21 + 2 =
                    // 34.
                    index = sniLength + jumpLength + 2
                    if (data.size < index) 0 else index
                }
                3 -> {
                    index = jumpLength + 17
                    if (data.size < index) 0 else index
                }
                else -> 0
            }
        }

        /**
         * When no complete header is found, the data is returned whole rather than cut.
         */
        internal fun removeXtlsReadHeader(data: ByteArray): ByteArray {
            val jumpLength = xtlsReadJumpLength(data)
            return if (jumpLength > 0) data.sliceArray(jumpLength until data.size) else data
        }

        /**
         * Same rule for the request side: an incomplete header leaves data untouched.
         */
        internal fun removeXtlsWriteHeader(data: ByteArray): ByteArray {
            val jumpLength = xtlsWriteJumpLength(data)
            return if (jumpLength > 0) data.sliceArray(jumpLength until data.size) else data
        }

        /**
         * Trims and lowercases flow, then maps both xtls-rprx-vision and its -udp443 form to the
         * single name sent in the addons. Any other flow returns null, which leaves vision off.
         */
        internal fun visionWireFlow(flow: String?): String? {
            val normalized = flow.orEmpty().trim().lowercase()
            return when (normalized) {
                VISION_FLOW,
                "xtls-rprx-vision-udp443",
                -> VISION_FLOW
                else -> null
            }
        }

        private const val VISION_FLOW = "xtls-rprx-vision"

        /**
         * Number of non-empty buffers visionFilterTLS may inspect, counting both directions,
         * before sniffing stops.
         */
        private const val VISION_PACKETS_TO_FILTER = 8
        /**
         * The 16-byte UUID prelude plus the 5-byte frame header, the most header a frame carries.
         */
        private const val VISION_HEADER_MAX_LEN = 21
        /**
         * Frames with less content than this get long padding, so content plus padding totals 900
         * to 1399 bytes.
         */
        private const val VISION_LONG_PADDING_BELOW = 900
        private const val VISION_LONG_PADDING_BASE = VISION_LONG_PADDING_BELOW
        private const val VISION_LONG_PADDING_SPREAD = 500
        /**
         * Otherwise the padding is a random 0 to 255 bytes.
         */
        private const val VISION_SHORT_PADDING_SPREAD = 256
        /**
         * Record header of TLS application data with version bytes 3.3.
         */
        private val TLS_APPLICATION_DATA_START = byteArrayOf(0x17, 0x03, 0x03)
        /**
         * The supported_versions extension as a ServerHello carries it: type 0x002b, length 2,
         * value 0x0304 for TLS 1.3.
         */
        private val TLS13_SUPPORTED_VERSIONS = byteArrayOf(0x00, 0x2b, 0x00, 0x02, 0x03, 0x04)

    }

    /**
     * Vision unpadding decoder: strips xtls-rprx-vision padding frames (and the 16-byte UUID
     * prelude) from an inbound byte stream, tracking the server's direct-copy switch.
     * `buffer` holds the read bytes, `bufferOffset` is the read cursor.
     */
    class VisionUnpadder(private val uuid: ByteArray) {
        /**
         * Becomes true once the 16-byte prelude has been checked and is never reset; openSocket
         * builds a new unpadder per connection, so the check runs once per connection.
         */
        private var checkedUUID = false
        /**
         * True while frames are being parsed; once false after the check, unpad only passes data
         * through.
         */
        private var unpadding = false
        /**
         * Content and padding bytes of the current frame still to come, carried across calls when
         * a frame spans reads.
         */
        private var contentLeft = 0
        private var paddingLeft = 0
        /**
         * Command of the latest frame header; END or DIRECT takes effect only after that frame's
         * content and padding are consumed.
         */
        private var command = 0
        private var buffer: ByteArray = ByteArray(0)
        private var bufferOffset = 0

        /** Set when the server's padding ended with the direct command — read raw below TLS from here on. */
        var wentDirect = false
            private set

        /**
         * Returns the unread tail and empties the buffer.
         */
        private fun drainBuffer(): ByteArray {
            val out = buffer.sliceArray(bufferOffset until buffer.size)
            buffer = ByteArray(0)
            bufferOffset = 0
            return out
        }

        /**
         * Takes one read and returns its unpadded content, or null when nothing is ready, such as
         * an incomplete prelude or header, or only padding. Unread bytes stay in buffer and are
         * joined to the next call. Example: UUID + [0x01, 0x00, 0x03, 0x00, 0x02] + "abc" + 2
         * padding bytes returns "abc", and since that END frame is fully consumed, later reads
         * pass through unchanged.
         */
        fun unpad(data: ByteArray): ByteArray? {
            if (checkedUUID && !unpadding) {
                // In pass-through mode any leftover tail goes out once, ahead of the new data.
                return if (bufferOffset < buffer.size) drainBuffer().plus(data) else data
            }
            buffer = buffer.sliceArray(bufferOffset until buffer.size) + data
            bufferOffset = 0
            if (!checkedUUID) {
                // A UUID shorter than 16 bytes cannot be compared with the prelude, so the stream
                // is passed through unframed.
                if (uuid.size < 16) {
                    val level = KLLogLevel.Warning
                    if (level.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask
                    ) {
                        KLLogManager.logFromCaller({ "VLESS vision: user id is ${uuid.size} bytes, cannot frame" }, level)
                    }
                    checkedUUID = true
                    unpadding = false
                    return drainBuffer()
                }
                // All 16 prelude bytes are needed before comparing.
                if (buffer.size < 16) return null
                for (i in uuid.indices) {
                    // A mismatch at any prelude byte means the server is not padding.
                    if (buffer[i] != uuid[i]) {
                        checkedUUID = true
                        unpadding = false
                        val level = KLLogLevel.Info
                        if (level.priority <= KLLogManager.fileLogLevel.priority &&
                            KLLogManager.logSection != KLLogSection.None.mask
                        ) {
                            KLLogManager.logFromCaller({ "VLESS vision: peer is not padding, passing the stream through" }, level)
                        }
                        return drainBuffer()
                    }
                }
                // The prelude plus one full 5-byte frame header must be present before parsing
                // starts.
                if (buffer.size < 21) return null
                checkedUUID = true
                unpadding = true
                // Skips the prelude, so bufferOffset points at the first frame header.
                bufferOffset = 16
            }
            val output = ByteArrayOutputStream()
            while (bufferOffset < buffer.size) {
                // Content is copied before its padding is skipped; either may stop short when the
                // buffer ends mid-frame.
                if (contentLeft > 0 || paddingLeft > 0) {
                    if (contentLeft > 0) {
                        val content = minOf(contentLeft, buffer.size - bufferOffset)
                        output.write(buffer, bufferOffset, content)
                        bufferOffset += content
                        contentLeft -= content
                    }
                    if (contentLeft <= 0 && paddingLeft > 0) {
                        val padding = minOf(paddingLeft, buffer.size - bufferOffset)
                        bufferOffset += padding // skipped bytes are discarded
                        paddingLeft -= padding
                    }
                } else {
                    // An END or DIRECT frame has been fully consumed here, so everything after it
                    // belongs to the plain stream.
                    if (command == VISION_COMMAND_PADDING_END || command == VISION_COMMAND_PADDING_DIRECT) {
                        // The padding ends: pass the rest through as it is, raw for DIRECT,
                        // still inside TLS for END
                        output.write(buffer, bufferOffset, buffer.size - bufferOffset)
                        buffer = ByteArray(0)
                        bufferOffset = 0
                        unpadding = false
                        wentDirect = command == VISION_COMMAND_PADDING_DIRECT
                        break
                    }
                    // A partial header stays buffered until the next call.
                    if (buffer.size - bufferOffset < 5) break // cmd + 2 contentLen + 2 paddingLen
                    command = buffer[bufferOffset].toInt() and 0xff
                    // Both lengths are big-endian 16-bit values, as visionFrame writes them.
                    contentLeft = ((buffer[bufferOffset + 1].toInt() and 0xff) shl 8) or (buffer[bufferOffset + 2].toInt() and 0xff)
                    paddingLeft = ((buffer[bufferOffset + 3].toInt() and 0xff) shl 8) or (buffer[bufferOffset + 4].toInt() and 0xff)
                    bufferOffset += 5
                }
            }
            // Covers an END or DIRECT frame that ends exactly at the buffer end: the loop exits
            // before its own check, so unpadding stops here and the next read is not parsed as a
            // frame header.
            if (unpadding && bufferOffset >= buffer.size && contentLeft <= 0 && paddingLeft <= 0 &&
                (command == VISION_COMMAND_PADDING_END || command == VISION_COMMAND_PADDING_DIRECT)
            ) {
                buffer = ByteArray(0)
                bufferOffset = 0
                unpadding = false
                wentDirect = command == VISION_COMMAND_PADDING_DIRECT
            }
            // Empty output is reported as null.
            return output.toByteArray().takeIf { it.isNotEmpty() }
        }
    }

    /**
     * Result of parsing the response header. equals and hashCode compare body by content, since
     * ByteArray equality in a data class would compare references.
     */
    data class ResponseParseResult(val valid: Boolean, val body: ByteArray) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ResponseParseResult) return false

            if (valid != other.valid) return false
            if (!body.contentEquals(other.body)) return false

            return true
        }

        override fun hashCode(): Int {
            var result = valid.hashCode()
            result = 31 * result + body.contentHashCode()
            return result
        }
    }

    /**
     * Lifecycle: Invalid until openSocket, Connecting while the transport connects, Forwarding
     * after startAdapter. Reads are handled and write completions reported only in Forwarding.
     */
    enum class KLVLESSAdapterStatus {
        Invalid,
        Connecting,
        Forwarding,
    }

    private var internalStatus = KLVLESSAdapterStatus.Invalid

    /**
     * Set once the response header is stripped; until then reads accumulate in
     * responseHeaderBuffer.
     */
    private var responseHeaderParsed = false
    private var responseHeaderBuffer = ByteArray(0)
    /**
     * Makes the header go out exactly once, by the first write or by sendRequestForSilentClient.
     */
    private var requestHeaderSent = false
    /**
     * Serializes write and sendRequestForSilentClient, so requestHeaderSent is tested and set
     * atomically and the header precedes data.
     */
    private val writeLock = Any()
    /**
     * Guards the silent-request flags and vision state shared by the read path, the write path and
     * write completions.
     */
    private val visionLock = Any()
    /**
     * True from a silent request's write until the next write completion;
     * ownerWroteBehindSilentRequest records that write sent data in between.
     */
    private var silentRequestCompleting = false
    private var ownerWroteBehindSilentRequest = false
    /**
     * The normalized vision name when flow is a vision flow, otherwise flow as given.
     */
    private val wireFlow = visionWireFlow(flow) ?: flow
    private val vision = visionWireFlow(flow) != null
    // With a vision flow the xtls switch means plain TLS under our padding layer instead of XTLS.
    private val enableXTLS = xtls && !vision
    /**
     * With vision, xtls asks for plain TLS, so TLS is on for tls or for xtls with vision.
     */
    private val enableTLS = tls || (xtls && vision)

    // Vision state: padding and inner-TLS sniffing
    private val visionRandom = SecureRandom()
    /**
     * Lazy, so the UUID is decoded only when vision needs it.
     */
    private val visionUuidBytes by lazy { uuid.decodeUUID() }
    /**
     * The UUID prelude is sent only in the first frame; visionFrame sets this.
     */
    private var visionSentUUID = false
    private var visionUnpadder: VisionUnpadder? = null
    /**
     * Remaining sniff budget; visionFilterTLS lowers it per call and sets it to 0 once the
     * ServerHello is decided.
     */
    private var visionPacketsToFilter = VISION_PACKETS_TO_FILTER
    /**
     * Set when a ClientHello or a ServerHello is seen.
     */
    private var visionIsTLS = false
    /**
     * Set only by a TLS 1.2-style ServerHello record.
     */
    private var visionIsTLS12orAbove = false
    /**
     * True when the ServerHello advertises TLS 1.3 and the cipher is 0x1301 to 0x1304.
     */
    private var visionInnerTLS13 = false
    /**
     * Bytes of the ServerHello record still to scan, or -1 before one is seen.
     */
    private var visionRemainingServerHello = -1
    /**
     * Cipher suite read from the ServerHello.
     */
    private var visionCipher = 0
    /**
     * Set once the read side has acted on the server's DIRECT command.
     */
    private var visionDirect = false
    // Direct-copy switch capabilities of the socket actually built (prepareForRawReadSwitch and
    // supportsRawWriteSwitch in openSocket).
    private var visionRawSwitchReady = false
    /**
     * Volatile because openSocket writes it and visionPieces reads it under visionLock.
     */
    @Volatile
    private var visionRawWriteReady = false
    // Extra socket writes of one logical write whose completions are not reported to the delegate
    private var visionUnreportedWrites = 0
    // Our padding layer stays on until the first application data or the end of the TLS filter
    private var visionWritePadding = true

    // Vision waits longer before the request is sent on behalf of a silent client.
    override fun silentClientRequestDelayMillis(): Long =
        if (vision) VISION_SILENT_CLIENT_REQUEST_DELAY_MILLIS else SILENT_CLIENT_REQUEST_DELAY_MILLIS

    /**
     * Yields the parsed manual ECH config only when ech is on and echConfig is non-empty and
     * parses. Otherwise it returns null, logging a warning on a parse failure, and the uTLS
     * wrapper still receives echEnabled = ech.
     */
    private fun echConfigFromPolicy(): KLECHConfig? {
        if (!ech) return null
        val manualConfig = echConfig.ifEmpty { null } ?: return null
        val parsedConfig = KLuTLSSocket.echConfigFromBase64(manualConfig)
        if (parsedConfig == null) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ "uTLS: manual ech-config could not be parsed for $peerName; falling back to DNS discovery" }, level)
            }
            return null
        }
        return parsedConfig
    }

    /**
     * Uses wireFlow, so either vision spelling goes out as the single wire name.
     */
    private fun requestHeader(targetHost: String, targetPort: Int): ByteArray {
        return encodeRequestHeader(uuid = uuid, targetHost = targetHost, port = targetPort, flow = wireFlow)
    }

    /**
     * Resets per-connection state, then layers the transport: gRPC, XHTTP or WebSocket over the
     * base socket first, then REALITY, XTLS or uTLS on top. Vision's raw-switch abilities are read
     * from the final socket, and connect runs last.
     */
    override fun openSocket(session: KLConnectSession) {
        super.openSocket(session)
        // A cancelled adapter builds no transport and keeps its previous status.
        if (isCancelled()) {
            return
        }

        internalStatus = KLVLESSAdapterStatus.Connecting
        requestHeaderSent = false
        responseHeaderParsed = false
        responseHeaderBuffer = ByteArray(0)
        // The silent flags are reset under visionLock because write completions read them.
        synchronized(visionLock) {
            silentRequestCompleting = false
            ownerWroteBehindSilentRequest = false
        }
        if (vision) {
            // A fresh unpadder per connection makes the prelude check run again.
            visionUnpadder = VisionUnpadder(visionUuidBytes)
            visionRawSwitchReady = false
            visionRawWriteReady = false
            visionDirect = false
            synchronized(visionLock) {
                visionSentUUID = false
                visionPacketsToFilter = VISION_PACKETS_TO_FILTER
                visionIsTLS = false
                visionIsTLS12orAbove = false
                visionInnerTLS13 = false
                visionCipher = 0
                visionRemainingServerHello = -1
                visionWritePadding = true
                visionUnreportedWrites = 0
            }
        }

        // The local alpn is empty for gRPC, XHTTP, WebSocket, REALITY and XTLS; only the uTLS
        // branch and the XHTTP connect use the configured list.
        val alpn = if (grpcEnable || xhttpConfig != null|| wsEnable || reality || enableXTLS) emptyList() else alpn

        // Set when a wrapper already provides TLS, so connect is not asked to add TLS again.
        var grpcTlsSocket = false
        if (grpcEnable && socket != null) {
            // At most one of gRPC, XHTTP and WebSocket wraps the base socket, in that order of
            // precedence; the SNI falls back from realityServerName to peerName to host.
            socket = KLGRPCSocket(
                socket = socket!!,
                serviceName = grpcServiceName,
                multiMode = grpcMultiMode,
                reality = reality,
                fingerprint = if (reality) realityFingerprint else tlsFingerprint,
                realityShortId = realityShortId,
                realityPublicKey = realityPublicKey,
                realitySNI = realityServerName.takeIf { it.isNotBlank() } ?: peerName ?: host,
                realitySpiderX = realitySpiderX
            )
            socket?.delegate = this
        } else if (xhttpConfig != null && socket != null) {
            socket = KLXHTTPSocket(
                seedSocket = socket!!,
                initConfig = xhttpConfig!!,
                fingerprint = xhttpFingerprint,
                reality = reality,
                realityShortId = realityShortId,
                realityPublicKey = realityPublicKey,
                realitySNI = realityServerName.takeIf { it.isNotBlank() } ?: peerName ?: host,
                realitySpiderX = realitySpiderX,
                socketFactory = transportSocketFactory,
                routeKey = xhttpRouteKey(),
                underlyingProxyFactory = underlyingProxyFactory,
            )
            socket?.delegate = this
        } else if (wsEnable && socket != null) {
            var value = socket
            // WebSocket with TLS and a fingerprint puts uTLS with http/1.1 ALPN under the
            // WebSocket; if socketWrapping returns null, the WebSocket sits on the base socket and
            // connect's useTLS applies.
            if (enableTLS && !reality && !enableXTLS && tlsFingerprint.isNotEmpty()) {
                val wrapped = KLuTLSSocket.socketWrapping(
                    socket = socket!!,
                    peerName = peerName,
                    skipVerify = skipVerify,
                    fingerprint = tlsFingerprint,
                    alpn = listOf("http/1.1"),
                    echConfig = echConfigFromPolicy(),
                    echPublicName = echPublicName.takeIf { it.isNotEmpty() },
                    echEnabled = ech
                )
                if (wrapped != null) {
                    wrapped.delegate = this
                    value = wrapped
                    grpcTlsSocket = true
                }
            }
            value = KLWebSocket(
                socket = value!!,
                path = wsPath.takeIf { it.isNotBlank() } ?: "/",
                headers = wsHeaders
            )
            socket = value
            socket?.delegate = this
        }

        // REALITY wraps whatever the previous step produced, which may be the WebSocket.
        if (!grpcEnable && xhttpConfig == null && reality && socket != null) {
            socket = KLREALITYTLSSocket(
                socket = socket!!,
                serverName = realityServerName.takeIf { it.isNotBlank() } ?: peerName ?: host,
                shortId = realityShortId,
                publicKey = realityPublicKey,
                fingerprint = realityFingerprint,
                spiderX = realitySpiderX
            )
            socket?.delegate = this
        } else if (!grpcEnable && enableXTLS && socket != null) {
            socket = KLEXTLSSocket(
                socket = socket!!,
                clientJumpProvider = KLVLESSAdapterSocket.Companion::xtlsWriteJumpLength,
                serverJumpProvider = KLVLESSAdapterSocket.Companion::xtlsReadJumpLength,
                directCopy = true)
            socket?.delegate = this
        } else if (!grpcEnable && xhttpConfig == null && !reality && !enableXTLS && enableTLS && !wsEnable && socket != null) {
            val wrapped = KLuTLSSocket.socketWrapping(
                socket = socket!!,
                peerName = peerName,
                skipVerify = skipVerify,
                fingerprint = tlsFingerprint,
                alpn = alpn,
                echConfig = echConfigFromPolicy(),
                echPublicName = echPublicName.takeIf { it.isNotEmpty() },
                echEnabled = ech
            )
            // Without vision, a null wrapper leaves the socket unwrapped and connect's useTLS
            // supplies TLS.
            if (wrapped != null) {
                wrapped.delegate = this
                socket = wrapped
                grpcTlsSocket = true
            } else if (vision) {
                // No uTLS socket: vision still needs TLS under its padding layer
                socket = KLEXTLSSocket(
                    socket = socket!!,
                    directCopy = false,
                )
                socket?.delegate = this
                grpcTlsSocket = true
            }
        }

        if (vision) {
            // Read from the final socket before connect; visionFollowDirect and visionPieces
            // consult these.
            visionRawSwitchReady = socket?.prepareForRawReadSwitch() == true
            visionRawWriteReady = socket?.supportsRawWriteSwitch == true
        }

        if (xhttpConfig != null) {
            // XHTTP receives enableTLS and the constructor alpn unchanged.
            socket?.connect(host = host, port = port, useTLS = enableTLS, tlsServerName = peerName, skipCertVerification = skipVerify, alpn = this.alpn)
        } else {
            // useTLS is true only when no wrapper supplies TLS. Example: tls=true with a built
            // uTLS wrapper sets grpcTlsSocket, so useTLS is false.
            socket?.connect(host = host, port = port, useTLS = enableTLS && !enableXTLS && !reality && !grpcEnable && !grpcTlsSocket, tlsServerName = peerName, skipCertVerification = skipVerify, alpn = alpn)
        }
    }

    /**
     * A missing host or a missing or non-positive port logs Fatal and disconnects, so the adapter
     * never reaches Forwarding.
     */
    override fun startAdapter() {
        chosen = true
        if (session?.host.isNullOrEmpty() || session?.port == null || session!!.port!! <= 0) {
            val level = KLLogLevel.Fatal
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ "Illegal session" }, level)
            }
            disconnect()
            return
        }

        internalStatus = KLVLESSAdapterStatus.Forwarding
        delegate?.didBecomeReadyToForward(this)
    }

    /**
     * Strips the response header from the first bytes and passes payload to the delegate; with
     * vision each read is unpadded, sniffed for the inner ServerHello and checked for the direct
     * switch. Reads before Forwarding are dropped.
     */
    override fun tcpSocketDidRead(socket: KLTCPBaseSocket, data: ByteArray) {
        val level = KLLogLevel.Developing
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({ "[VLESS-REV] ${data.toHex()}" }, level)
        }
        if (internalStatus == KLVLESSAdapterStatus.Forwarding) {
            if (!responseHeaderParsed) {
                // Buffered bytes and new data are parsed together so a header split across reads
                // is found. Example: reads [0x00] then [0x00, 0x41] give null, buffered, then body
                // [0x41].
                val parseResult = parseResponseData(responseHeaderBuffer + data)
                if (parseResult == null) {
                    responseHeaderBuffer += data
                    readData()
                    return
                }

                if (!parseResult.valid) {
                    disconnect()
                    return
                }

                responseHeaderParsed = true
                responseHeaderBuffer = ByteArray(0)
                var body = parseResult.body
                if (vision) {
                    // A null from unpad, such as an incomplete prelude or header, becomes empty,
                    // so another read is requested.
                    body = (visionUnpadder?.unpad(parseResult.body)) ?: ByteArray(0)
                    visionInspectDownlink(body)
                    visionFollowDirect()
                }
                // An empty body asks for more data instead of delivering nothing.
                if (body.isEmpty()) {
                    readData()
                } else {
                    delegate?.recordDataLength(body.size.toLong(), false)
                    delegate?.didRead(body, this)
                }
            } else {
                var body = data
                if (vision) {
                    body = (visionUnpadder?.unpad(data)) ?: ByteArray(0)
                    visionInspectDownlink(body)
                    visionFollowDirect()
                    if (body.isEmpty()) {
                        readData()
                        return
                    }
                }
                // The recorded length counts unpadded payload bytes only.
                if (body.isNotEmpty()) delegate?.recordDataLength(body.size.toLong(), false)
                delegate?.didRead(body, this)
            }
        }
    }

    /**
     * Reports one didWrite per logical write by absorbing the completion of a silent header and
     * the completions of extra vision pieces counted in visionUnreportedWrites.
     */
    override fun tcpSocketDidWrite(socket: KLTCPBaseSocket, bytesWritten: Int, tag: Int?) {
        super.tcpSocketDidWrite(socket, bytesWritten, tag)
        val rollBackVisionMapping = synchronized(visionLock) {
            // When write sent data behind the silent header, this completion is not absorbed as
            // the header's and falls through to the piece counter.
            val completedSilentRequest = if (silentRequestCompleting) {
                silentRequestCompleting = false
                !ownerWroteBehindSilentRequest
            } else {
                false
            }
            if (!completedSilentRequest && visionUnreportedWrites > 0) {
                visionUnreportedWrites -= 1
                true
            } else {
                completedSilentRequest
            }
        }
        if (!rollBackVisionMapping && internalStatus == KLVLESSAdapterStatus.Forwarding) {
            delegate?.didWrite(null, this)
        }
    }

    /**
     * Runs under writeLock, so it cannot race write over requestHeaderSent.
     */
    override fun sendRequestForSilentClient() {
        synchronized(writeLock) {
            sendRequestForSilentClientLocked()
        }
    }

    private fun sendRequestForSilentClientLocked() {
        val socket = this.socket
        if (isCancelled() || socket == null) return
        // Sends only in Forwarding and only if no write has sent the header yet.
        if (internalStatus != KLVLESSAdapterStatus.Forwarding || requestHeaderSent) return
        val host = session?.host ?: return
        val port = session?.port ?: return
        var header = requestHeader(host, port)
        if (vision) {
            synchronized(visionLock) {
                // While our padding layer is live, the UUID prelude goes out with an empty frame
                if (visionWritePadding) header += visionFrame(ByteArray(0), VISION_COMMAND_PADDING_CONTINUE, true)
            }
        }
        requestHeaderSent = true
        val level = KLLogLevel.Verbose
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({
                "VLESS: the client is silent; the request goes out alone server=${KLLogManager.boundedString(this.host, 253)}:${this.port}"
            }, level)
        }
        // Set before the write so the completion callback finds the flag.
        synchronized(visionLock) {
            silentRequestCompleting = true
            ownerWroteBehindSilentRequest = false
        }
        socket.write(header, null)
    }

    /**
     * Runs under writeLock, so the header and pieces of one write are not interleaved with another
     * write or the silent request.
     */
    override fun write(data: ByteArray, tag: Int?) {
        synchronized(writeLock) {
            writeLocked(data, tag)
        }
    }

    /**
     * Builds the wire pieces, prepends the header to the first piece on the first write and writes
     * every piece, passing the tag only with the last so the caller sees it once. After a DIRECT
     * frame the socket switches to raw writes.
     */
    private fun writeLocked(data: ByteArray, tag: Int?) {
        val socket = this.socket ?: return
        if (isCancelled()) return
        val switchToDirect: Boolean
        val pieces = if (vision) {
            val result = visionPieces(data)
            switchToDirect = result.second
            result.first.toMutableList()
        } else {
            switchToDirect = false
            mutableListOf(data)
        }
        // The header joins the first piece, so header and UUID prelude go out in one socket write.
        if (internalStatus == KLVLESSAdapterStatus.Forwarding && !requestHeaderSent) {
            requestHeaderSent = true
            val header = requestHeader(session!!.host!!, session!!.port!!)
            // Empty data under vision yields no pieces, so the header is written alone.
            if (pieces.isEmpty()) pieces.add(header) else pieces[0] = header + pieces[0]
        } else if (pieces.isEmpty()) {
            // Empty data after the header still produces one empty write, so a completion follows.
            pieces.add(data)
        }
        val level = KLLogLevel.Developing
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({ "[VLESS-SED] ${pieces.size} piece(s) ${pieces.first().toHex()}" }, level)
        }
        // Records the caller's byte count, without header, framing or padding.
        delegate?.recordDataLength(data.size.toLong(), true)
        synchronized(visionLock) {
            if (pieces.size > 1) {
                // Extra pieces are counted so tcpSocketDidWrite absorbs their completions.
                visionUnreportedWrites += pieces.size - 1
            }
            // Warns tcpSocketDidWrite that the next completion may not belong to the silent
            // header.
            if (silentRequestCompleting) ownerWroteBehindSilentRequest = true
        }
        for (i in pieces.indices) {
            socket.write(pieces[i], if (i == pieces.lastIndex) tag else null)
        }
        if (switchToDirect) {
            // Called after all pieces are queued, so the DIRECT frame itself still goes through
            // TLS.
            socket.switchToRawWrite()
        }
    }

    /**
     * Sniffs the TLS handshake passing through vision: marks a ClientHello or ServerHello, reads
     * the chosen cipher and decides whether the inner TLS is 1.3.
     */
    private fun visionFilterTLS(bytes: ByteArray) {
        // Reads the byte at index as an unsigned value.
        fun at(index: Int): Int = bytes[index].toInt() and 0xff

        if (bytes.isEmpty()) return
        // Each non-empty buffer uses one unit of the sniff budget.
        visionPacketsToFilter -= 1
        if (bytes.size >= 6) {
            // A handshake record with version 3.3 and handshake type 2 is a ServerHello; record
            // length plus the 5-byte record header gives the bytes to scan. Example: 16 03 03 00
            // 7a 02 gives 127.
            if (at(0) == 0x16 && at(1) == 0x03 && at(2) == 0x03 && at(5) == 0x02) {
                visionRemainingServerHello = ((at(3) shl 8) or at(4)) + 5
                visionIsTLS12orAbove = true
                visionIsTLS = true
                if (bytes.size >= 79 && visionRemainingServerHello >= 79) {
                    // The session ID length sits at 43 = 5 record + 4 handshake + 2 version + 32
                    // random bytes, and the cipher follows at 44 + length. Example: a 32-byte
                    // session ID puts the cipher at 76 and 77.
                    val sessionIdLen = at(43)
                    if (sessionIdLen + 46 <= bytes.size) {
                        visionCipher = (at(sessionIdLen + 44) shl 8) or
                            at(sessionIdLen + 45)
                    }
                }
            } else if (at(0) == 0x16 && at(1) == 0x03 && at(5) == 0x01) {
                // A ClientHello marks TLS without telling the version.
                visionIsTLS = true
            }
        }
        if (visionRemainingServerHello > 0) {
            // supported_versions is searched only within bytes of the ServerHello; a ServerHello
            // split across calls is tracked by subtracting each buffer's size.
            val remaining = minOf(visionRemainingServerHello, bytes.size)
            visionRemainingServerHello -= bytes.size
            if (indexOf(bytes, TLS13_SUPPORTED_VERSIONS, remaining) >= 0) {
                // Inner TLS 1.3 with a TLS 1.3 cipher suite (0x1301-0x1304)
                visionInnerTLS13 = visionCipher in 0x1301..0x1304
                visionPacketsToFilter = 0
                val level = KLLogLevel.Verbose
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({
                        "VLESS vision: inner TLS 1.3, cipher ${String.format("%04x", visionCipher)} server=${KLLogManager.boundedString(host, 253)}:$port"
                    }, level)
                }
            } else if (visionRemainingServerHello <= 0) {
                visionPacketsToFilter = 0
                val level = KLLogLevel.Verbose
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({
                        "VLESS vision: inner TLS 1.2 or older server=${KLLogManager.boundedString(host, 253)}:$port"
                    }, level)
                }
            }
            // else: the rest of the ServerHello decides on a later call
        }
    }

    /** Read side switches to raw once the server's padding ends with the direct command. */
    private fun visionFollowDirect() {
        // Acts once per connection.
        if (visionDirect) return
        val unpadder = visionUnpadder ?: return
        if (!unpadder.wentDirect) return
        visionDirect = true
        // Without raw read support only a warning is logged; visionDirect is still set, so it is
        // logged once.
        if (visionRawSwitchReady) {
            val level = KLLogLevel.Verbose
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({
                    "VLESS vision: the server switched to direct copy, reading below TLS from here server=$host:$port"
                }, level)
            }
            socket?.switchToRawRead()
        } else {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({
                    "VLESS vision: the server switched to direct copy and this transport cannot read below its TLS; the connection will fail server=$host:$port"
                }, level)
            }
        }
    }

    /** Sniffs the unpadded downlink for the inner TLS handshake while the filter is still running. */
    private fun visionInspectDownlink(bytes: ByteArray) {
        // Runs under visionLock because visionPieces updates the same sniff state from the write
        // path.
        if (!vision || bytes.isEmpty()) return
        synchronized(visionLock) {
            if (visionPacketsToFilter > 0) visionFilterTLS(bytes)
        }
    }

    /**
     * Cuts one outgoing flight into vision padding frames; the second value tells whether the
     * write side switches to raw below TLS afterwards.
     */
    private fun visionPieces(data: ByteArray): Pair<List<ByteArray>, Boolean> {
        // Empty data yields no pieces, and writeLocked then handles the header.
        if (data.isEmpty()) return emptyList<ByteArray>() to false
        var switchToDirect = false
        val result: List<ByteArray> = synchronized(visionLock) {
            // Once padding has ended, data goes out as one unframed piece.
            if (!visionWritePadding) return@synchronized listOf(data)
            // Splits into chunks of at most 8192 bytes; a single small input keeps the same array.
            val chunks = (0 until data.size step VISION_FRAME_SIZE).map {
                val end = minOf(data.size, it + VISION_FRAME_SIZE)
                if (it == 0 && end == data.size) data else data.sliceArray(it until end)
            }
            for (chunk in chunks) {
                // Sniffs the uplink, where the ClientHello appears.
                if (visionPacketsToFilter > 0) visionFilterTLS(chunk)
            }
            // Chunks too large for one frame are split at the last application data record start,
            // or in the middle when there is none in range
            val pieces = mutableListOf<ByteArray>()
            for (chunk in chunks) {
                // A chunk under 8171 bytes fits one frame with the largest header.
                if (chunk.size < VISION_FRAME_SIZE - VISION_HEADER_MAX_LEN) {
                    pieces.add(chunk)
                    continue
                }
                val appDataStart = lastIndexOf(chunk, TLS_APPLICATION_DATA_START)
                // Example: an 8192-byte chunk whose last 17 03 03 is at 5000 splits into 5000 and
                // 3192; with no match, or a match at 10, it splits into 4096 and 4096.
                val splitPosition = if (appDataStart < VISION_HEADER_MAX_LEN || appDataStart > VISION_FRAME_SIZE - VISION_HEADER_MAX_LEN) {
                    VISION_FRAME_SIZE / 2
                } else {
                    appDataStart
                }
                pieces.add(chunk.sliceArray(0 until splitPosition))
                pieces.add(chunk.sliceArray(splitPosition until chunk.size))
            }
            // Direct copy only with inner TLS 1.3 and a socket that can write below its TLS
            val useDirect = visionInnerTLS13 && visionRawWriteReady
            // Long padding applies only once TLS is seen and stops at the first application data.
            var longPadding = visionIsTLS
            val wire = mutableListOf<ByteArray>()
            for (i in pieces.indices) {
                val isLast = i == pieces.lastIndex
                val piece = pieces[i]
                // The first application data record ends our padding: as last piece it gets DIRECT
                // or END, otherwise CONTINUE, and later pieces take the else branch, where the
                // last one closes with DIRECT or END because visionWritePadding is now false.
                if (visionIsTLS && piece.size >= 6 && startsWith(piece, TLS_APPLICATION_DATA_START)) {
                    if (useDirect) switchToDirect = true
                    wire.add(visionFrame(piece, if (isLast) (if (useDirect) VISION_COMMAND_PADDING_DIRECT else VISION_COMMAND_PADDING_END) else VISION_COMMAND_PADDING_CONTINUE, true))
                    visionWritePadding = false
                    longPadding = false
                } else if (!visionIsTLS12orAbove && visionPacketsToFilter <= 1) {
                    // No TLS 1.2+ handshake by the end of the filter: the padding ends here
                    visionWritePadding = false
                    wire.add(visionFrame(piece, VISION_COMMAND_PADDING_END, longPadding))
                    if (!isLast) {
                        // the remaining pieces go out unframed
                        val rest = ByteArrayOutputStream()
                        for (j in i + 1 until pieces.size) rest.write(pieces[j])
                        wire.add(rest.toByteArray())
                    }
                    break
                } else {
                    // While padding stays on, every frame is CONTINUE.
                    wire.add(visionFrame(piece, if (isLast && !visionWritePadding) (if (useDirect) VISION_COMMAND_PADDING_DIRECT else VISION_COMMAND_PADDING_END) else VISION_COMMAND_PADDING_CONTINUE, longPadding))
                }
            }
            if (!visionWritePadding) {
                val level = KLLogLevel.Verbose
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({
                        "VLESS vision: our padding ends (${if (switchToDirect) "direct: writing below TLS from here" else "end: the rest stays inside TLS"}) server=${KLLogManager.boundedString(host, 253)}:$port"
                    }, level)
                }
            }
            wire
        }
        return result to switchToDirect
    }

    /** One frame = uuid(16, first only) cmd(1) cLen(2) pLen(2), content, padding. */
    private fun visionFrame(content: ByteArray, command: Int, longPadding: Boolean): ByteArray {
        val contentLen = content.size
        var paddingLen = if (contentLen < VISION_LONG_PADDING_BELOW && longPadding) {
            VISION_LONG_PADDING_BASE + visionRandom.nextInt(VISION_LONG_PADDING_SPREAD) - contentLen
        } else {
            visionRandom.nextInt(VISION_SHORT_PADDING_SPREAD)
        }
        val room = VISION_FRAME_SIZE - VISION_HEADER_MAX_LEN - minOf(contentLen, VISION_FRAME_SIZE - VISION_HEADER_MAX_LEN)
        if (paddingLen > room) paddingLen = room
        val out = ByteArrayOutputStream(contentLen + VISION_HEADER_MAX_LEN + paddingLen)
        // The UUID prelude goes only into the first frame of a connection; openSocket resets the
        // flag.
        if (!visionSentUUID) {
            out.write(visionUuidBytes)
            visionSentUUID = true
        }
        out.write(byteArrayOf(
            command.toByte(),
            (contentLen ushr 8).toByte(), (contentLen and 0xff).toByte(),
            (paddingLen ushr 8).toByte(), (paddingLen and 0xff).toByte()
        ))
        out.write(content)
        if (paddingLen > 0) {
            // Padding is random bytes from SecureRandom; the server's unpadder discards them as
            // VisionUnpadder does.
            val padding = ByteArray(paddingLen)
            visionRandom.nextBytes(padding)
            out.write(padding)
        }
        return out.toByteArray()
    }

    override val supportsUnderlyingProxy: Boolean
        get() = true

}
