package com.CalreZa.KLNEKit.AdapterSocket.UDP

import java.io.ByteArrayOutputStream

/**
 * KLTrojanUDPCodec - Length-prefixed framing used by Trojan inside TLS.
 * <p>
 *   Each datagram frames as
 * `<address><length: 2 bytes, big-endian><CRLF><payload>` with the raw socks-style
 * address of the **peer** (for a reply, the server side) prepended to the payload:
 *
 * ```
 * +------+----------+----------+--------+---------+----------+
 * | ATYP | DST.ADDR | DST.PORT | Length |  CRLF   | Payload  |
 * +------+----------+----------+--------+---------+----------+
 * |  1   | Variable |    2     |   2    |    2    | Variable |
 * +------+----------+----------+--------+---------+----------+
 * ```
 */
object KLTrojanUDPCodec {

    /** The largest payload the 2-byte length field can frame. */
    const val MAXIMUM_DATAGRAM = 0xffff

    /**
     * Frame [payload] for addressing [host]/[port]. Return null when the host cannot be encoded
     * or the payload does not fit the length field.
     */
    fun frame(payload: ByteArray, host: String, port: Int): ByteArray? {
        // 65535 is the largest value two length bytes can carry. Bigger payloads are refused, not
        // truncated.
        if (payload.size > MAXIMUM_DATAGRAM) return null
        val address = KLUoTCodec.socksAddress(host, port) ?: return null
        // Capacity is the address plus 2 length bytes plus CRLF. Example: a 7-byte ipv4 address
        // with a 100-byte payload gives 7 + 4 + 100 = 111 bytes.
        val out = ByteArrayOutputStream(address.size + 4 + payload.size)
        out.write(address)
        // High byte first: a 1000-byte payload writes 0x03, then 0xE8.
        out.write(payload.size ushr 8)
        out.write(payload.size and 0xff)
        out.write('\r'.code)
        out.write('\n'.code)
        out.write(payload)
        return out.toByteArray()
    }

    class Decoder {
        private var buffer = ByteArray(0)

        /** Non-null once the framing turned out malformed. */
        var malformedReason: String? = null
            private set

        /** Bytes waiting for the rest of a frame. */
        val bufferedBytes: Int get() = buffer.size

        /**
         * Feed freshly received stream bytes and return each complete datagram payload in wire order.
         *
         * Partial frames are kept across calls; after [malformedReason] is set the decoder buffers nothing
         * further and returns no datagrams.
         */
        fun append(data: ByteArray): List<ByteArray> {
            if (malformedReason != null) return emptyList()
            // The first chunk is copied, so later changes to the caller's array cannot alter
            // buffered bytes.
            buffer = if (buffer.isEmpty()) data.copyOf() else buffer + data

            val datagrams = mutableListOf<ByteArray>()
            var cursor = 0
            // Every break for missing bytes leaves cursor at the start of the incomplete frame, so
            // that frame is parsed again from its start when more bytes arrive. Only payloads are
            // returned; the address is skipped.
            while (cursor < buffer.size) {
                // ATYP decides how long the address header is, but not whether the frame is complete.
                val atyp = buffer[cursor]
                val addressHeaderSize = when (atyp.toInt() and 0xff) {
                    1 -> 1 + 4 + 2    // ipv4 + port
                    3 -> {            // domain name: 1 length byte, then up to 255 bytes
                        val lengthIndex = cursor + 1
                        if (lengthIndex >= buffer.size) break
                        val nameLength = buffer[lengthIndex].toInt() and 0xff
                        // A zero-length name is treated as malformed instead of being read as a
                        // 4-byte header.
                        if (nameLength == 0) {
                            malformedReason = "empty domain name in a reply frame"
                            break
                        }
                        1 + 1 + nameLength + 2
                    }
                    4 -> 1 + 16 + 2   // ipv6 + port
                    else -> {
                        malformedReason = "unknown address type ${atyp.toInt() and 0xff}"
                        break
                    }
                }

                // Header through the port, the length field and the CRLF must all be present
                // before the payload can be sized at all.
                val payloadStart = cursor + addressHeaderSize + 4
                // Example: an ipv4 frame at cursor 0 has a 7-byte header, so the length sits at
                // bytes 7 and 8, CRLF at 9 and 10, and the payload starts at 11.
                if (payloadStart > buffer.size) break

                val length = ((buffer[cursor + addressHeaderSize].toInt() and 0xff) shl 8) or
                        (buffer[cursor + addressHeaderSize + 1].toInt() and 0xff)
                val crlfMarker = cursor + addressHeaderSize + 2
                if (buffer[crlfMarker] != '\r'.code.toByte() || buffer[crlfMarker + 1] != '\n'.code.toByte()) {
                    // A frame that lands mid-value desyncs. Stop decoding instead of guessing an offset.
                    malformedReason = "a reply frame's length is not followed by CRLF"
                    break
                }

                val payloadEnd = payloadStart + length
                if (payloadEnd > buffer.size) break

                datagrams.add(buffer.copyOfRange(payloadStart, payloadEnd))
                cursor = payloadEnd
            }

            buffer = when {
                // Poisoned input stays poisoned: keep nothing.
                malformedReason != null -> ByteArray(0)
                // Nothing was consumed, so the buffer is kept without a copy.
                cursor == 0 -> buffer
                else -> buffer.copyOfRange(cursor, buffer.size)
            }
            return datagrams
        }
    }
}
