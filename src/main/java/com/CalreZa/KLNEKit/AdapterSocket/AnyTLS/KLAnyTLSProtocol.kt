/*
 * Encodes and decodes AnyTLS frames and builds the settings and handshake bytes that go with them.
 * Each frame is a 7-byte header (command byte, 4-byte big-endian stream id, 2-byte payload length)
 * followed by the payload. The command helpers all delegate to buildFrame. parseFrame reads one
 * frame at an offset and returns the offset after it, so a caller can walk a buffer of
 * back-to-back frames. The padding-scheme code turns a stop count and rows into "key=value" text,
 * hashes that text for the settings payload, parses the same text form back, and splits one row
 * into length ranges and check markers.
 */
package com.CalreZa.KLNEKit.AdapterSocket.AnyTLS

import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import com.CalreZa.KLNEKit.Utils.KLUtils
import java.io.ByteArrayOutputStream
import java.security.MessageDigest

object KLAnyTLSProtocol {
    /**
     * One command byte, four stream-id bytes and two length bytes; parseFrame uses this for both
     * the bounds check and the payload start.
     */
    const val HEADER_LENGTH: Int = 7
    /**
     * Upper bound on a range's max; paddingInfoOrNull rejects larger values.
     */
    const val MAX_PADDING_LENGTH: Int = 16384

    const val COMMAND_WASTE: Int = 0
    const val COMMAND_SYN: Int = 1
    const val COMMAND_PSH: Int = 2
    const val COMMAND_FIN: Int = 3
    const val COMMAND_SETTINGS: Int = 4
    const val COMMAND_ALERT: Int = 5
    const val COMMAND_UPDATE_PADDING_SCHEME: Int = 6
    const val COMMAND_SYNACK: Int = 7
    const val COMMAND_HEART_REQUEST: Int = 8
    const val COMMAND_HEART_RESPONSE: Int = 9
    const val COMMAND_SERVER_SETTINGS: Int = 10

    /**
     * Equals the number of rows in DEFAULT_PADDING_SCHEME; parsePaddingSchemeContent rejects text
     * whose row count differs from its stop value.
     */
    const val DEFAULT_PADDING_STOP_COUNT: Int = 8

    /**
     * Each row is parts joined by "+". A part is either "min-max" or the marker "c".
     */
    val DEFAULT_PADDING_SCHEME: List<String> = listOf(
        "30-30",
        "100-400",
        "400-500+c+500-1000+c+500-1000+c+500-1000+c+500-1000",
        "9-9+500-1000",
        "500-1000",
        "500-1000",
        "500-1000",
        "500-1000",
    )

    /**
     * nextOffset is the index just past this frame's payload in the parsed buffer.
     */
    data class Frame(
        val command: Int,
        val streamId: Int,
        val payload: ByteArray,
        val nextOffset: Int,
    ) {
        // Payload is an array, so the generated equality would compare references; contentEquals
        // compares bytes instead.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Frame) return false
            return command == other.command &&
                streamId == other.streamId &&
                payload.contentEquals(other.payload) &&
                nextOffset == other.nextOffset
        }

        override fun hashCode(): Int {
            var result = command
            result = 31 * result + streamId
            result = 31 * result + payload.contentHashCode()
            result = 31 * result + nextOffset
            return result
        }
    }

    // Frame layout: command (1 byte), stream id (4 bytes), payload length (2 bytes), payload.
    fun buildFrame(command: Int, streamId: Int, payload: ByteArray = ByteArray(0)): ByteArray {
        require(streamId >= 0) { "AnyTLS stream id must be non-negative" }
        // The length field is two bytes, so 65535 is the largest payload that fits.
        require(payload.size <= 65535) { "AnyTLS frame payload is too large" }

        val out = ByteArrayOutputStream()
        out.write(command and 0xff)
        // For example, streamOpenFrame(1) gives 7 bytes: 01, then 00 00 00 01, then two length
        // bytes encoding 0.
        out.write(uint32(streamId))
        out.write(KLUtils.byteFromUint16(payload.size))
        out.write(payload)
        return out.toByteArray()
    }

    fun parseFrame(data: ByteArray, offset: Int = 0): Frame? {
        // Returns null for a negative offset and when fewer than 7 bytes remain from the offset.
        if (offset < 0 || data.size < offset + HEADER_LENGTH) return null
        val command = data[offset].toInt() and 0xff
        val streamId = uint32(data, offset + 1)
        val length = KLUtils.byteToUint16(data.copyOfRange(offset + 5, offset + HEADER_LENGTH))
        // The whole payload must be present. A length of 10 at offset 0 needs 17 bytes and gives
        // nextOffset 17.
        if (length < 0 || data.size < offset + HEADER_LENGTH + length) return null
        val payload = data.copyOfRange(offset + HEADER_LENGTH, offset + HEADER_LENGTH + length)
        return Frame(command, streamId, payload, offset + HEADER_LENGTH + length)
    }

    fun connectFrame(streamId: Int, host: String, port: Int): ByteArray {
        // The target is not sent as a separate command. It travels as a PSH payload holding the
        // address header built by KLNetworkUtils.
        return buildFrame(COMMAND_PSH, streamId, KLNetworkUtils.socks5PacketHeader(host, port))
    }

    fun streamOpenFrame(streamId: Int): ByteArray {
        return buildFrame(COMMAND_SYN, streamId)
    }

    fun finishFrame(streamId: Int): ByteArray {
        return buildFrame(COMMAND_FIN, streamId)
    }

    fun pushFrame(streamId: Int, data: ByteArray): ByteArray {
        return buildFrame(COMMAND_PSH, streamId, data)
    }

    fun settingsFrame(paddingStopCount: Int, paddingScheme: List<String>): ByteArray {
        // Settings are sent on stream id 0, outside any stream.
        return buildFrame(COMMAND_SETTINGS, 0, settingsPayload(paddingStopCount, paddingScheme))
    }

    /**
     * By default the padding is a zero-filled array of the given length, with negative lengths
     * clamped to 0. When padding is passed in, length is ignored.
     */
    fun wasteFrame(length: Int, padding: ByteArray = ByteArray(if (length < 0) 0 else length)): ByteArray {
        return buildFrame(COMMAND_WASTE, 0, padding)
    }

    fun handshakeData(password: String, padding: ByteArray): ByteArray {
        require(padding.size <= 65535) { "AnyTLS handshake padding is too large" }
        // The layout is a 32-byte SHA-256 digest, then a 2-byte padding length, then the padding.
        return sha256(password.toByteArray(Charsets.UTF_8)) + KLUtils.byteFromUint16(padding.size) + padding
    }

    fun settingsPayload(paddingStopCount: Int, paddingScheme: List<String>): ByteArray {
        val schemeContent = paddingSchemeContent(paddingStopCount, paddingScheme)
        // The digest covers the exact serialized text. Any change to row order, separators or
        // newlines changes the padding-md5 value.
        val md5 = MessageDigest.getInstance("MD5").digest(schemeContent.toByteArray(Charsets.UTF_8))
        return "v=2\nclient=KLNEKit/0.0.1\npadding-md5=${hexLower(md5)}".toByteArray(Charsets.UTF_8)
    }

    fun parsePaddingInfos(value: String): List<PaddingInfo> {
        // Both "," and "+" act as separators. Blank parts are dropped, and parts that fail
        // paddingInfoOrNull are silently skipped rather than failing the row.
        return value.replace(",", "+")
            .split("+")
            .filter { !it.isBlank() }
            .mapNotNull { paddingInfoOrNull(it) }
    }

    /**
     * A non-numeric stop value fails the whole parse. Lines without "=" and lines with non-numeric
     * keys are skipped, and a repeated index keeps its last value.
     */
    fun parsePaddingSchemeContent(content: String): PaddingSchemeConfig? {
        var stop = 0
        val values = LinkedHashMap<Int, String>()
        for (line in content.lines()) {
            val parts = line.split("=", limit = 2)
            if (parts.size != 2) continue
            val key = parts[0].trim().lowercase()
            val value = parts[1].trim()
            if (key == "stop") {
                stop = value.toIntOrNull() ?: return null
                continue
            }
            val index = key.toIntOrNull() ?: continue
            values[index] = value.replace(",", "+")
        }
        // The keys must be exactly 0 to stop-1. For example, stop=2 with keys 0 and 2 passes the
        // size check, but values[1] is missing, so the loop returns null.
        if (stop < 0 || values.size != stop) return null
        val scheme = ArrayList<String>()
        for (i in 0 until stop) {
            val row = values[i] ?: return null
            // Only multi-part rows are shape-checked here, and the numbers themselves are not
            // validated.
            if (row.contains("+")) {
                val valid = row.split("+").all { part ->
                    part == "c" || (part.contains("-") && part.split("-").size == 2)
                }
                if (!valid) return null
            }
            scheme.add(row)
        }
        return PaddingSchemeConfig(stop, scheme)
    }

    private fun uint32(value: Int): ByteArray {
        return byteArrayOf(
            ((value ushr 24) and 0xff).toByte(),
            ((value ushr 16) and 0xff).toByte(),
            ((value ushr 8) and 0xff).toByte(),
            (value and 0xff).toByte(),
        )
    }

    /**
     * A set high bit yields a negative Int.
     */
    private fun uint32(data: ByteArray, offset: Int): Int {
        return ((data[offset].toInt() and 0xff) shl 24) or
                ((data[offset + 1].toInt() and 0xff) shl 16) or
                ((data[offset + 2].toInt() and 0xff) shl 8) or
                (data[offset + 3].toInt() and 0xff)
    }

    private fun paddingSchemeContent(paddingStopCount: Int, paddingScheme: List<String>): String {
        val lines = mutableListOf<String>()
        lines.add("stop=$paddingStopCount")
        paddingScheme.forEachIndexed { index, row ->
            lines.add("${index}=${row.replace("+", ",")}")
        }
        return lines.joinToString("\n")
    }

    private fun paddingInfoOrNull(value: String): PaddingInfo? {
        val normalized = value.replace(" ", "").lowercase()
        // A check marker carries no range, and its length() is 0.
        if (normalized == "c") return PaddingInfo(true, 0, 0)
        val parts = normalized.split("-")
        if (parts.size != 2) return null
        // "12abc" reads as 12 and "abc" as 0, so "x-5" becomes the range 0 to 5.
        val min = objcIntegerValue(parts[0])
        val max = objcIntegerValue(parts[1])
        // For example, "500-1000" passes, while "1000-500" and "0-20000" return null.
        if (min < 0 || max < 0 || min > max || max > MAX_PADDING_LENGTH) return null
        return PaddingInfo(false, min, max)
    }

    // Parses the leading digits of the trimmed text; 0 when there are none.
    private fun objcIntegerValue(value: String): Int {
        val text = value.trim()
        val prefix = text.takeWhile { it.isDigit() }
        return prefix.toIntOrNull() ?: 0
    }

    private fun hexLower(bytes: ByteArray): String {
        return bytes.joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }

    private fun sha256(data: ByteArray): ByteArray {
        return MessageDigest.getInstance("SHA-256").digest(data)
    }

    data class PaddingSchemeConfig(
        val stopCount: Int,
        val scheme: List<String>,
    )

    data class PaddingInfo(
        val isCheck: Boolean,
        val minLength: Int,
        val maxLength: Int,
    ) {
        /**
         * Check markers return 0, and equal bounds return the bound without calling random.
         */
        fun length(random: (Int, Int) -> Int = { min, max -> KLUtils.randomNumber(min, max) }): Int {
            if (isCheck) return 0
            if (minLength == maxLength) return minLength
            return random(minLength, maxLength)
        }
    }
}
