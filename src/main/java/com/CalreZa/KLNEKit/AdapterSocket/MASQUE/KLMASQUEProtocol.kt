/*
 * Builds and reads the HTTP/3 wire pieces a MASQUE proxy client needs: QUIC variable-length
 * integers, DATA/HEADERS/SETTINGS frames, the extended CONNECT request, stream-type prefixes and
 * HTTP datagrams. Requests flow connectHeaders → headersFrame (QPACK-encoded block) → frame →
 * encodeVarint. Responses flow back through parseConnectResponse, which walks frames with
 * decodeVarint until it reaches a HEADERS frame. The object holds no mutable state, so its calls
 * can be made in any order.
 */
package com.CalreZa.KLNEKit.AdapterSocket.MASQUE

import com.CalreZa.KLNEKit.AdapterSocket.Hysteria2.KLQPACKEncoder
import com.CalreZa.KLNEKit.Utils.KLUtils

object KLMASQUEProtocol {
    private const val FRAME_DATA = 0L
    private const val FRAME_HEADERS = 1L
    private const val FRAME_SETTINGS = 4L
    /**
     * The largest value that fits in 62 bits; the top two bits of a varint's first byte hold its
     * length code.
     */
    private const val MAX_VARINT = (1L shl 62) - 1L

    const val KEEP_ALIVE_SECONDS = 15
    const val MAX_CONNECT_RESPONSE_BYTES = 64 * 1024
    const val UDP_REBUILD_COOLDOWN_NANOS = 2_000_000_000L

    /**
     * Picks the shortest of the 1-, 2-, 4- or 8-byte forms and puts the length code in the first
     * byte; for example, 300 falls in the 2-byte range and encodes as 0x41 (0x40 | 300 ushr 8)
     * followed by 0x2C.
     */
    fun encodeVarint(value: Long): ByteArray {
        require(value in 0..MAX_VARINT) { "QUIC varint is out of range: $value" }

        return when {
            value <= 63 -> byteArrayOf(value.toByte())
            value <= 16_383 -> byteArrayOf(
                (0x40 or (value.toInt() ushr 8)).toByte(),
                value.toByte(),
            )
            value <= 1_073_741_823 -> byteArrayOf(
                (0x80 or (value.toInt() ushr 24)).toByte(),
                (value ushr 16).toByte(),
                (value ushr 8).toByte(),
                value.toByte(),
            )
            else -> byteArrayOf(
                (0xC0 or (value ushr 56).toInt()).toByte(),
                (value ushr 48).toByte(),
                (value ushr 40).toByte(),
                (value ushr 32).toByte(),
                (value ushr 24).toByte(),
                (value ushr 16).toByte(),
                (value ushr 8).toByte(),
                value.toByte(),
            )
        }
    }

    fun decodeVarint(data: ByteArray, offset: Int): KLMASQUEDecodedVarint? {
        if (offset < 0 || offset >= data.size) return null
        // The top two bits give the byte count as 1 shl code (1, 2, 4 or 8); a first byte of 0x41
        // gives code 1, so 2 bytes.
        val length = 1 shl (data[offset].toInt().and(0xFF) ushr 6)
        // Returns null when the integer runs past the end of data, so callers can treat the input
        // as not yet complete.
        if (offset > data.size - length) return null

        // The 0x3F mask drops both the length bits and the sign extension from toLong.
        var value = (data[offset].toLong() and 0x3F)
        for (index in 1 until length) {
            value = (value shl 8) or (data[offset + index].toLong() and 0xFF)
        }
        return KLMASQUEDecodedVarint(value, length)
    }

    fun frame(type: Long, payload: ByteArray): ByteArray {
        return encodeVarint(type) + encodeVarint(payload.size.toLong()) + payload
    }

    fun connectHeaders(
        targetHost: String,
        targetPort: Int,
        mode: KLMASQUEMode,
        token: String?,
        connectUDPHost: String?,
        connectUDPHostOverridePort: Int,
    ): List<Pair<String, String>> {
        val headers = mutableListOf<Pair<String, String>>()
        headers += Pair(":method", "CONNECT")

        if (mode == KLMASQUEMode.ConnectUDP) {
            // Connect-UDP may send its own authority; a blank host or a port of 0 or
            // less falls back to the target.
            val authorityHost = connectUDPHost?.takeUnless { it.isBlank() } ?: targetHost
            val authorityPort = connectUDPHostOverridePort.takeIf { it > 0 } ?: targetPort
            headers += Pair(":protocol", "connect-udp")
            headers += Pair(":scheme", "https")
            headers += Pair(":authority", authority(authorityHost, authorityPort))
            // Colons are percent-encoded as %3A so an IPv6 target stays a single path segment;
            // "2001:db8::1" becomes "2001%3Adb8%3A%3A1".
            val ipv6Path = if (KLUtils.isIPv6(targetHost)) targetHost.replace(":", "%3A") else targetHost
            headers += Pair(":path", "/.well-known/masque/udp/$ipv6Path/$targetPort/")
        } else {
            headers += Pair(":authority", authority(targetHost, targetPort))
        }

        // This header is sent in both modes, as is the user-agent below; authorization is added
        // only for a non-empty token.
        headers += Pair("capsule-protocol", "?1")
        if (!token.isNullOrEmpty()) headers += Pair("authorization", "Bearer $token")
        headers += Pair("user-agent", "KLNEKit-MASQUE/0.1")
        return headers
    }

    fun connectRequest(
        targetHost: String,
        targetPort: Int,
        mode: KLMASQUEMode,
        token: String?,
        connectUDPHost: String?,
        connectUDPHostOverridePort: Int,
    ): ByteArray {
        return headersFrame(
            connectHeaders(targetHost, targetPort, mode, token, connectUDPHost, connectUDPHostOverridePort),
        )
    }

    // Stream type prefixes of the QPACK decoder and encoder streams.
    fun qpackDecoderStreamData(): ByteArray = encodeVarint(3)

    fun qpackEncoderStreamData(): ByteArray = encodeVarint(2)

    /**
     * A control stream starts with stream type 0, and its first frame is SETTINGS.
     */
    fun controlStreamData(): ByteArray = encodeVarint(0) + settingsFrame()

    fun headersFrame(headers: List<Pair<String, String>>): ByteArray {
        val encoder = KLQPACKEncoder()
        val block = encoder.encodeHeaders(headers)
        return frame(FRAME_HEADERS, block)
    }

    fun dataFrame(payload: ByteArray): ByteArray = frame(FRAME_DATA, payload)

    /**
     * Scans the HTTP/3 response frames up to the first HEADERS frame; other frames
     * are skipped. On a 2xx status, the bytes after that frame are returned.
     */
    fun parseConnectResponse(data: ByteArray, headerLimit: Long): KLMASQUEConnectParseResult {
        var cursor = 0
        while (cursor < data.size) {
            val type = decodeVarint(data, cursor) ?: return KLMASQUEConnectParseResult.Incomplete
            cursor += type.consumed
            val length = decodeVarint(data, cursor) ?: return KLMASQUEConnectParseResult.Incomplete
            cursor += length.consumed
            // Lengths above Int.MAX_VALUE are rejected so the toInt conversions below cannot wrap.
            if (length.value > Int.MAX_VALUE) {
                return KLMASQUEConnectParseResult.Failure(null)
            }
            // Each call scans from offset 0, so a caller that gets Incomplete can append more
            // bytes and pass the whole buffer again.
            if (cursor > data.size - length.value.toInt()) {
                return KLMASQUEConnectParseResult.Incomplete
            }
            val payloadStart = cursor
            cursor += length.value.toInt()

            if (type.value == FRAME_HEADERS) {
                val headers = KLQPACKEncoder().decodeHeaders(data.copyOfRange(payloadStart, cursor), headerLimit)
                val status = headers[":status"]?.toIntOrNull()
                // A missing or non-numeric :status gives Failure(null); any other status outside
                // 2xx is reported as that number.
                if (status == null || status !in 200..299) {
                    return KLMASQUEConnectParseResult.Failure(status)
                }
                // Bytes after the HEADERS frame belong to the proxied stream.
                return KLMASQUEConnectParseResult.Success(data.copyOfRange(cursor, data.size))
            }
        }
        // Also reached for empty data, or when only non-HEADERS frames have arrived.
        return KLMASQUEConnectParseResult.Incomplete
    }

    fun quicDatagram(streamID: Long, contextID: Long, payload: ByteArray): ByteArray {
        // The datagram carries the stream ID divided by 4, so only multiples of 4 are accepted;
        // stream 8 is written as varint 2, then the context ID.
        require(streamID >= 0 && streamID % 4 == 0L) { "Invalid HTTP/3 request stream ID: $streamID" }
        return encodeVarint(streamID / 4) + encodeVarint(contextID) + payload
    }

    fun decodeQuicDatagram(data: ByteArray): KLMASQUEDecodedDatagram? {
        val quarter = decodeVarint(data, 0) ?: return null
        // Caps the quarter ID so that multiplying it by 4 below stays within the 62-bit varint
        // range and cannot overflow a Long.
        if (quarter.value > MAX_VARINT / 4) return null
        val context = decodeVarint(data, quarter.consumed) ?: return null
        // The payload is empty when the data ends right after the context ID.
        val payloadOffset = quarter.consumed + context.consumed
        return KLMASQUEDecodedDatagram(
            streamId = quarter.value * 4,
            contextId = context.value,
            payload = data.copyOfRange(payloadOffset, data.size),
        )
    }

    fun settingsFrame(): ByteArray {
        val payload = encodeVarint(1) + encodeVarint(0) +   // QPACK dynamic table 0
            encodeVarint(7) + encodeVarint(0) +             // QPACK blocked streams 0
            encodeVarint(51) + encodeVarint(1)              // HTTP datagrams
        return frame(FRAME_SETTINGS, payload)
    }

    private fun authority(host: String, port: Int): String {
        // Wraps an IPv6 literal in brackets so its colons are not read as the port separator:
        // "::1" with port 443 gives "[::1]:443", and an already bracketed host is left as it is.
        val bracketed = if (host.contains(':') && !host.startsWith("[")) "[$host]" else host
        return "$bracketed:$port"
    }
}
