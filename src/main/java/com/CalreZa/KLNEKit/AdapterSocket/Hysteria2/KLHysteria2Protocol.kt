/*
 * Builds and parses the byte messages of a Hysteria2 client: an authentication request carried as
 * an HTTP/3-style HEADERS frame with a QPACK header block, setting and stream-preamble bytes, TCP
 * relay requests and responses, and UDP datagrams with fragmentation. Lengths and frame types use
 * QUIC variable-length integers through varint and decodeVarint. QPACK header fields use prefixed
 * integers. Parsers take the bytes buffered so far and return Incomplete until a whole message is
 * present, Failure on a bad or oversized one, and Success with the number of bytes consumed. The
 * object holds no mutable state beyond the shared Random used for padding.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Hysteria2

import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import kotlin.random.Random

object KLHysteria2Protocol {
    const val TCP_REQUEST_ID = 0x401L
    /**
     * The limit is 1 MiB (1,048,576 bytes) when the runtime name contains "Android" and 16 MiB
     * otherwise; parseTcpResponse rejects whole buffers and declared lengths above it.
     */
    val MAX_RELAY_RESPONSE_BYTES = if (isAndroidRuntime()) 1 shl 20 else 16 shl 20

    /**
     * 64 KiB cap on both the buffered auth response and any single frame length inside it.
     */
    const val MAX_AUTH_RESPONSE_BYTES = 64 shl 10

    /**
     * Incomplete asks the caller to read more bytes and retry with the grown buffer;
     * Success.consumed is how many leading bytes the auth response used.
     */
    sealed class AuthParseResult {
        data object Incomplete : AuthParseResult()

        data object Failure : AuthParseResult()

        data class Success(val consumed: Int) : AuthParseResult()
    }

    /**
     * Success.remaining holds bytes after the response header, which already belong to the relayed
     * stream.
     */
    sealed class TcpParseResult {
        data object Incomplete : TcpParseResult()

        data object Failure : TcpParseResult()

        data class Success(
            val consumed: Int,
            val remaining: ByteArray,
        ) : TcpParseResult()
    }

    data class UdpDatagram(
        val sessionId: Int,
        val packetId: Int,
        val fragId: Int,
        val fragCount: Int,
        val host: String,
        val port: Int,
        val payload: ByteArray,
    )

    fun authHeadersFrame(
        auth: String,
        ccRx: Int = 0,
    ): ByteArray {
        /**
         * A positive ccRx is multiplied by 125,000 in Long arithmetic, so ccRx 10 gives "1250000";
         * zero or negative sends "0".
         */
        val ccRxValue = if (ccRx > 0) (ccRx.toLong() * 125_000L).toString() else "0"
        val headers = mutableListOf<Pair<String, String>>()
        headers.add(":authority" to "hysteria")
        headers.add(":method" to "POST")
        headers.add(":path" to "/auth")
        headers.add(":scheme" to "https")
        headers.add("content-length" to "0")
        headers.add("user-agent" to "KLNEKit-Hysteria2/0.1")
        headers.add("hysteria-auth" to auth)
        headers.add("hysteria-cc-rx" to ccRxValue)
        /**
         * Random padding changes the frame length on each call, so identical credentials do not
         * yield identical request sizes.
         */
        headers.add("hysteria-padding" to randomPadding())

        val headerBlock = qpackHeaderBlock(headers)
        /**
         * Frame type 0x01 followed by the block length, so the peer can split frames without
         * parsing QPACK.
         */
        return varint(0x01) + varint(headerBlock.size.toLong()) + headerBlock
    }

    fun settingsFrame(): ByteArray {
        // Two setting pairs, each set to value zero, wrapped as frame type 0x04 with its payload
        // length.
        val payload = varint(0x01) + varint(0x00) + varint(0x07) + varint(0x00)
        return varint(0x04) + varint(payload.size.toLong()) + payload
    }

    fun emptySettingsFrame(): ByteArray = varint(0x04) + varint(0x00)

    fun qpackEncoderStream(): ByteArray = byteArrayOf(0x02, 0x20)

    fun qpackDecoderStream(): ByteArray = byteArrayOf(0x03)

    fun tcpRequest(
        host: String,
        port: Int,
    ): ByteArray {
        val address = "${KLNetworkUtils.ipFormat(host)}:$port".toByteArray()
        // Layout is request id, length-prefixed "host:port" address, then a zero padding length,
        // so the request carries no padding bytes.
        return varint(TCP_REQUEST_ID) + varint(address.size.toLong()) + address + varint(0L)
    }

    fun parseAuthResponse(buffer: ByteArray): AuthParseResult {
        if (buffer.size > MAX_AUTH_RESPONSE_BYTES) {
            return AuthParseResult.Failure
        }

        var offset = 0
        while (offset < buffer.size) {
            // A null decode means the varint runs past the buffered bytes, so more data is needed
            // rather than the response being bad.
            val type = decodeVarint(buffer, offset) ?: return AuthParseResult.Incomplete
            offset += type.consumed
            val length = decodeVarint(buffer, offset) ?: return AuthParseResult.Incomplete
            offset += length.consumed
            // Checked before toInt so a declared length above Int.MAX_VALUE cannot wrap to a
            // negative size.
            if (length.value > MAX_AUTH_RESPONSE_BYTES || length.value > Int.MAX_VALUE) {
                return AuthParseResult.Failure
            }
            val frameLength = length.value.toInt()
            if (frameLength > buffer.size - offset) {
                return AuthParseResult.Incomplete
            }
            val frame = buffer.sliceArray(offset until offset + frameLength)
            offset += frameLength
            // Frames of other types are skipped whole; only the first type 0x01 frame decides the
            // outcome.
            if (type.value != 0x01L) {
                continue
            }

            // Servers name :status by its QPACK static-table entry, which the simple decoder
            // leaves to the full one.
            val headers = decodeSimpleQpackHeaderBlock(frame).takeIf { ":status" in it }
                ?: KLQPACKEncoder().decodeHeaders(frame, 0L)
            // A missing or non-numeric :status becomes null and fails unless the byte-pattern
            // fallback matches.
            val status = headers[":status"]?.toIntOrNull()
            if (status == 233 || containsObjcSuccessPattern(frame)) {
                // offset now points just past the deciding frame, so the caller can drop exactly
                // those bytes and keep anything later.
                return AuthParseResult.Success(offset)
            }
            return AuthParseResult.Failure
        }
        return AuthParseResult.Incomplete
    }

    fun parseTcpResponse(buffer: ByteArray): TcpParseResult {
        if (buffer.isEmpty()) {
            return TcpParseResult.Incomplete
        }
        if (buffer.size > MAX_RELAY_RESPONSE_BYTES) {
            return TcpParseResult.Failure
        }

        // Response layout is one status byte, varint message length, message, varint padding
        // length, padding. For 00 00 00 AA, status 0, both lengths 0, offset ends at 3 and
        // remaining is [AA].
        val status = buffer[0].toInt() and 0xff
        val messageLength = decodeVarint(buffer, 1) ?: return TcpParseResult.Incomplete
        var offset = 1 + messageLength.consumed
        if (messageLength.value > MAX_RELAY_RESPONSE_BYTES || messageLength.value > Int.MAX_VALUE) {
            return TcpParseResult.Failure
        }
        val message = messageLength.value.toInt()
        if (message > buffer.size - offset) {
            return TcpParseResult.Incomplete
        }
        offset += message

        val paddingLength = decodeVarint(buffer, offset) ?: return TcpParseResult.Incomplete
        offset += paddingLength.consumed
        if (paddingLength.value > MAX_RELAY_RESPONSE_BYTES || paddingLength.value > Int.MAX_VALUE) {
            return TcpParseResult.Failure
        }
        val padding = paddingLength.value.toInt()
        if (padding > buffer.size - offset) {
            return TcpParseResult.Incomplete
        }
        offset += padding

        // Status is judged only after the full header is buffered, so a non-zero status never
        // reports Failure while bytes are still missing.
        if (status != 0) {
            return TcpParseResult.Failure
        }
        return TcpParseResult.Success(offset, buffer.sliceArray(offset until buffer.size))
    }

    fun udpDatagram(
        sessionId: Int,
        packetId: Int,
        host: String,
        port: Int,
        payload: ByteArray,
    ): ByteArray = udpMessages(sessionId, packetId, host, port, payload, 0)!!.first()

    // Splits the payload into fragments so each message fits maxDatagramSize; null if that is impossible.
    fun udpMessages(
        sessionId: Int,
        packetId: Int,
        host: String,
        port: Int,
        payload: ByteArray,
        maxDatagramSize: Int,
    ): List<ByteArray>? {
        // Each fragment repeats this address metadata, so the fixed cost per message is 8 header
        // bytes plus metadata.size.
        val address = "${KLNetworkUtils.ipFormat(host)}:$port".toByteArray()
        val metadata = varint(address.size.toLong()) + address
        val overhead = 8 + metadata.size
        var chunkSize = payload.size
        val fragCount: Int
        // A maxDatagramSize of 0 or less disables splitting, which is why udpDatagram can pass 0
        // and safely take the single result with !!.first().
        if (maxDatagramSize > 0 && payload.size + overhead > maxDatagramSize) {
            if (maxDatagramSize <= overhead) {
                return null
            }
            chunkSize = maxDatagramSize - overhead
            // Ceiling division: with a 10-byte formatted address, metadata is 11 and overhead 19;
            // payload 100 and max 60 give chunkSize 41 and fragCount 3 (41, 41 and 18 bytes).
            fragCount = (payload.size + chunkSize - 1) / chunkSize
            // The fragment count must fit in one byte of the header, so more than 255 pieces
            // cannot be expressed.
            if (fragCount > 255) {
                return null
            }
        } else {
            fragCount = 1
        }

        return (0 until fragCount).map { index ->
            val start = index * chunkSize
            // minOf trims the last fragment; an empty payload still yields one message with no
            // payload bytes.
            val end = minOf(payload.size, start + chunkSize)
            // Header is sessionId in 4 bytes and packetId in 2, big-endian, then fragment index
            // and count one byte each.
            uint32(sessionId) + uint16(packetId) + byteArrayOf(index.toByte(), fragCount.toByte()) + metadata + payload.sliceArray(start until end)
        }
    }

    fun parseUdpDatagram(data: ByteArray): UdpDatagram? {
        // 8 bytes is the fixed header size; anything shorter cannot hold session, packet and
        // fragment fields.
        if (data.size < 8) return null
        val sessionId = readUint32(data, 0)
        val packetId = readUint16(data, 4)
        val fragId = data[6].toInt() and 0xff
        val fragCount = data[7].toInt() and 0xff
        var offset = 8
        val addressLength = decodeVarint(data, offset) ?: return null
        offset += addressLength.consumed
        if (offset + addressLength.value > data.size) return null
        val address = data.sliceArray(offset until offset + addressLength.value.toInt())
        offset += addressLength.value.toInt()
        val payload = data.sliceArray(offset until data.size)

        val addressString = String(address)
        // lastIndexOf keeps colons inside a bracketed IPv6 host, and the brackets are then
        // stripped; a colon at index 0 or none at all leaves the whole string as host with port 0.
        val portSeparator = addressString.lastIndexOf(':')
        val host = if (portSeparator > 0) addressString.substring(0, portSeparator) else addressString
        val normalizedHost = host.removeSurrounding("[", "]")
        // A port that is not a number also becomes 0 rather than rejecting the datagram.
        val port = if (portSeparator > 0) addressString.substring(portSeparator + 1).toIntOrNull() ?: 0 else 0

        return UdpDatagram(
            sessionId = sessionId,
            packetId = packetId,
            fragId = fragId,
            fragCount = fragCount,
            host = normalizedHost,
            port = port,
            payload = payload,
        )
    }

    /**
     * Encodes a QUIC variable-length integer: the top two bits of the first byte select 1, 2, 4 or
     * 8 bytes. For example 300 (0x12C) becomes 0x41 0x2C.
     */
    fun varint(value: Long): ByteArray =
        when {
            value < 0L -> throw IllegalArgumentException("varint value must be positive")
            value <= 63L -> byteArrayOf(value.toByte())
            value <= 16_383L -> byteArrayOf(
                (0x40 or (value shr 8).toInt()).toByte(),
                (value and 0xff).toByte(),
            )
            value <= 1_073_741_823L -> byteArrayOf(
                (0x80 or (value shr 24).toInt()).toByte(),
                ((value shr 16) and 0xff).toByte(),
                ((value shr 8) and 0xff).toByte(),
                (value and 0xff).toByte(),
            )
            else -> byteArrayOf(
                (0xc0 or (value shr 56).toInt()).toByte(),
                ((value shr 48) and 0xff).toByte(),
                ((value shr 40) and 0xff).toByte(),
                ((value shr 32) and 0xff).toByte(),
                ((value shr 24) and 0xff).toByte(),
                ((value shr 16) and 0xff).toByte(),
                ((value shr 8) and 0xff).toByte(),
                (value and 0xff).toByte(),
            )
        }

    data class DecodedVarint(
        val value: Long,
        val consumed: Int,
    )

    private fun decodeVarint(
        bytes: ByteArray,
        offset: Int,
    ): DecodedVarint? {
        if (offset >= bytes.size) return null
        val first = bytes[offset].toInt() and 0xff
        /**
         * Length comes from the top two bits: 0x41 gives 1 shl 1 = 2 bytes, and the loop rebuilds
         * 0x01 then 0x012C = 300.
         */
        val length = 1 shl (first shr 6)
        if (offset + length > bytes.size) return null
        var value = (first and 0x3f).toLong()
        for (index in 1 until length) {
            value = (value shl 8) or (bytes[offset + index].toLong() and 0xff)
        }
        return DecodedVarint(value, length)
    }

    private fun qpackHeaderBlock(headers: List<Pair<String, String>>): ByteArray {
        // Required insert count and delta base are both zero, so the block never refers to a
        // dynamic table.
        var block = varint(0L) + varint(0L)
        for ((name, value) in headers) {
            block += encodeLiteralHeader(name, value)
        }
        return block
    }

    private fun encodeLiteralHeader(
        name: String,
        value: String,
    ): ByteArray {
        val nameBytes = name.toByteArray()
        val valueBytes = value.toByteArray()
        // 0x30 marks a literal field with a literal name and leaves the Huffman bits clear, so
        // names and values travel as raw bytes; the name length has a 3-bit prefix and the value
        // length a 7-bit one.
        return qpackPrefixedInteger(0x30, 3, nameBytes.size) + nameBytes +
            qpackPrefixedInteger(0x00, 7, valueBytes.size) + valueBytes
    }

    private fun qpackPrefixedInteger(
        prefix: Int,
        prefixBits: Int,
        value: Int,
    ): ByteArray {
        require(prefixBits in 1..8)
        require(value >= 0)
        val maxPrefix = (1 shl prefixBits) - 1
        // Values below the all-ones prefix fit in the first byte; e.g. length 5 with 3 prefix bits
        // gives prefix or 5.
        if (value < maxPrefix) {
            return byteArrayOf((prefix or value).toByte())
        }

        var bytes = byteArrayOf((prefix or maxPrefix).toByte())
        // Larger values fill the prefix and continue in 7-bit groups, low group first: 10 with 3
        // bits becomes prefix or 7, then 0x03.
        var remaining = value - maxPrefix
        while (remaining >= 128) {
            bytes += byteArrayOf(((remaining and 0x7f) or 0x80).toByte())
            remaining = remaining ushr 7
        }
        bytes += byteArrayOf(remaining.toByte())
        return bytes
    }

    data class DecodedQpackInt(
        val value: Int,
        val consumed: Int,
    )

    private fun decodeQpackPrefixedInteger(
        prefixByte: Int,
        bytes: ByteArray,
        offset: Int,
        prefixBits: Int,
    ): DecodedQpackInt? {
        val maxPrefix = (1 shl prefixBits) - 1
        var value = prefixByte and maxPrefix
        /**
         * The returned consumed counts only continuation bytes after the prefix byte, which
         * callers have already stepped past.
         */
        if (value < maxPrefix) {
            return DecodedQpackInt(value, 0)
        }

        var shift = 0
        var cursor = offset
        while (cursor < bytes.size) {
            val current = bytes[cursor].toInt() and 0xff
            value += (current and 0x7f) shl shift
            cursor += 1
            if ((current and 0x80) == 0) {
                return DecodedQpackInt(value, cursor - offset)
            }
            shift += 7
        }
        return null
    }

    private fun decodeSimpleQpackHeaderBlock(frame: ByteArray): Map<String, String> {
        val headers = mutableMapOf<String, String>()
        var offset = 0
        val requiredInsertCount = decodeVarint(frame, offset) ?: return headers
        offset += requiredInsertCount.consumed
        val deltaBase = decodeVarint(frame, offset) ?: return headers
        offset += deltaBase.consumed

        while (offset < frame.size) {
            val first = frame[offset].toInt() and 0xff
            when {
                (first and 0xe0) == 0x20 -> {
                    // The prefix byte is skipped before decoding because
                    // decodeQpackPrefixedInteger reads continuation bytes from offset.
                    offset += 1
                    val nameLength = decodeQpackPrefixedInteger(first, frame, offset, 3) ?: return headers
                    offset += nameLength.consumed
                    if (offset + nameLength.value > frame.size) return headers
                    val name = String(frame, offset, nameLength.value)
                    offset += nameLength.value

                    if (offset >= frame.size) return headers
                    val valueFirst = frame[offset].toInt() and 0xff
                    offset += 1
                    val valueLength = decodeQpackPrefixedInteger(valueFirst, frame, offset, 7) ?: return headers
                    offset += valueLength.consumed
                    if (offset + valueLength.value > frame.size) return headers
                    val value = String(frame, offset, valueLength.value)
                    offset += valueLength.value
                    // Names are lowercased so lookups such as ":status" match however the server
                    // cased them.
                    headers[name.lowercase()] = value
                }
                first == 0x83 -> {
                    // The single byte 0x83 is taken as :status 233 without further decoding.
                    headers[":status"] = "233"
                    offset += 1
                }
                else -> return headers
            }
        }
        return headers
    }

    // Fallback check for the byte sequence 83 4D 96 97 anywhere in the frame.
    private fun containsObjcSuccessPattern(frame: ByteArray): Boolean {
        // When the frame is shorter than four bytes, limit is negative, the range 0..limit is
        // empty and the result is false.
        val pattern = byteArrayOf(0x83.toByte(), 'M'.code.toByte(), 0x96.toByte(), 0x97.toByte())
        val limit = frame.size - pattern.size
        for (index in 0..limit) {
            if ((0 until pattern.size).all { frame[index + it] == pattern[it] }) {
                return true
            }
        }
        return false
    }

    private fun randomPadding(): String {
        // Yields 16 to 63 characters, each a lowercase letter a to z.
        val length = Random.nextInt(16, 64)
        val builder = StringBuilder(length)
        repeat(length) {
            builder.append(('a'.code + Random.nextInt(26)).toChar())
        }
        return builder.toString()
    }

    private fun readUint16(
        bytes: ByteArray,
        offset: Int,
    ): Int = ((bytes[offset].toInt() and 0xff) shl 8) or (bytes[offset + 1].toInt() and 0xff)

    /**
     * Returns a signed Int, so session ids at or above 2^31 come back negative; uint32 writes them
     * out again with the same bits.
     */
    private fun readUint32(
        bytes: ByteArray,
        offset: Int,
    ): Int =
        ((bytes[offset].toInt() and 0xff) shl 24) or
            ((bytes[offset + 1].toInt() and 0xff) shl 16) or
            ((bytes[offset + 2].toInt() and 0xff) shl 8) or
            (bytes[offset + 3].toInt() and 0xff)

    private fun uint16(value: Int): ByteArray =
        byteArrayOf(((value ushr 8) and 0xff).toByte(), (value and 0xff).toByte())

    private fun uint32(value: Int): ByteArray =
        byteArrayOf(
            ((value ushr 24) and 0xff).toByte(),
            ((value ushr 16) and 0xff).toByte(),
            ((value ushr 8) and 0xff).toByte(),
            (value and 0xff).toByte(),
        )

    private fun isAndroidRuntime(): Boolean =
        System.getProperty("java.runtime.name", "").contains("Android", ignoreCase = true)
}
