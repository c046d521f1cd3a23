package com.CalreZa.KLNEKit.Shadowsocks

import java.security.SecureRandom
import java.util.Base64

/** simple-obfs (`obfs-local`) preamble for Shadowsocks (HTTP request preamble & TLS ClientHello
 *  preamble) over TCP. */
class KLSimpleObfs(mode: String, host: String) {
    private val mode: String = mode.lowercase()
    /** Camouflage host; a blank host defaults to "cloudfront.net". */
    val obfsHost: String = if (host.isBlank()) DEFAULT_HOST else host

    /** True once an obfs mode is active (`http` / `tls`); otherwise traffic passes through. */
    val isEnabled: Boolean get() = mode == "http" || mode == "tls"

    private var obfsStage = 0   // 0=waiting, 1=done
    private var deobfsStage = 0 // 0=waiting, 1=done

    private var httpMajor = 0
    private var httpMinor = 0
    private var pendingHead: ByteArray? = null

    private var frameIdx = 0
    private var frameLen = 0
    private val frameLenBuf = ByteArray(2)

    private val random = SecureRandom()

    /** Wraps the shadowsocks handshake into the obfs preamble (first call only; later HTTP calls
     *  pass payload through, later TLS calls are framed as application data). */
    fun obfsRequest(data: ByteArray): ByteArray {
        if (obfsStage < 0) return data

        return if (mode == "http") {
            if (obfsStage != 0) return data
            // Later requests in HTTP mode skip the preamble because of the check above.
            obfsStage++
            if (httpMajor == 0) httpMajor = random.nextInt(51)
            if (httpMinor == 0) httpMinor = random.nextInt(2)
            val keyBytes = ByteArray(16).also { random.nextBytes(it) }
            val key = Base64.getEncoder().encodeToString(keyBytes)
            val request = "GET / HTTP/1.1\r\n" +
                "Host: $obfsHost\r\n" +
                "User-Agent: curl/7.$httpMajor.$httpMinor\r\n" +
                "Upgrade: websocket\r\n" +
                "Connection: Upgrade\r\n" +
                "Sec-WebSocket-Key: $key\r\n" +
                "Content-Length: ${data.size}\r\n" +
                "\r\n"
            request.toByteArray() + data
        } else {
            tlsObfsRequest(data)
        }
    }

    /** Strips the obfs response preamble. Returns:
     *  - `null` if the response is malformed,
     *  - an empty array while the header is still incomplete (the bytes are kept for the next call),
     *  - the deobfuscated payload once the preamble is consumed. */
    fun deobfsResponse(data: ByteArray): ByteArray? {
        var buffer = data
        if (deobfsStage < 0) return buffer
        if (deobfsStage > 0) {
            // After the preamble, HTTP mode passes data through unchanged, while TLS mode keeps
            // removing application-data frame headers.
            return if (mode == "http") buffer else deobfsAppData(buffer, 0)
        }

        // Bytes kept from an incomplete head are put in front of the new chunk, so the header scan
        // always starts at the start of the response.
        pendingHead?.let {
            buffer = it + buffer
        }
        pendingHead = null

        return when (val head = if (mode == "http") deobfsHttpHeader(buffer) else deobfsTlsResponse(buffer)) {
            is Head.Done -> head.rest
            Head.Failed -> null
            Head.NeedMore -> {
                // A response head that is still incomplete after more than 16 KiB is treated as
                // malformed rather than buffered without bound.
                if (buffer.size > MAX_RESPONSE_HEAD_BYTES) return null
                pendingHead = buffer
                ByteArray(0)
            }
        }
    }

    /** Result of scanning the response head. [NeedMore]=buffer and retry, [Failed]=cancel,
     *  [Done]=header consumed (state advanced), remaining bytes enter the PLAIN stage. */
    sealed class Head {
        object NeedMore : Head()
        object Failed : Head()
        /**
         * rest is null when frames after the TLS head are malformed, and deobfsResponse then
         * returns null.
         */
        class Done(val rest: ByteArray?) : Head()
    }

    private fun deobfsHttpHeader(bs: ByteArray): Head {
        // Look for the CR LF CR LF end-of-HTTP-header marker (0x0D 0x0A 0x0D 0x0A).
        var i = 0
        while (i + 4 <= bs.size) {
            if (bs[i] == CR && bs[i + 1] == LF && bs[i + 2] == CR && bs[i + 3] == LF) {
                deobfsStage++
                return Head.Done(bs.copyOfRange(i + 4, bs.size))
            }
            i++
        }
        return Head.NeedMore
    }

    private fun deobfsTlsResponse(bs: ByteArray): Head {
        // Wait until the whole ServerHello has arrived.
        if (bs.size <= SERVER_HELLO_LEN) return Head.NeedMore

        // Server Hello byte
        if ((bs[0].toInt() and 0xFF) != 0x16) return Head.Failed

        // TLS_RESPONSE_HEAD_LEN is 96 + 6 + 5 = 107. At least one byte past the head is needed
        // before bytes 105 and 106 are read as the first frame length.
        if (bs.size <= TLS_RESPONSE_HEAD_LEN) return Head.NeedMore

        // Length of the first application-data frame, stored in the last two head bytes.
        val dataRemaining = ((bs[TLS_RESPONSE_HEAD_LEN - 2].toInt() and 0xFF) shl 8) or
            (bs[TLS_RESPONSE_HEAD_LEN - 1].toInt() and 0xFF)

        // bs1 starts at the first payload byte. Its first dataRemaining bytes belong to the first
        // frame and stay where they are.
        val bs1 = bs.copyOfRange(TLS_RESPONSE_HEAD_LEN, bs.size)
        deobfsStage++
        if (bs1.size > dataRemaining) {
            // Parsing starts at dataRemaining so the first frame's bytes are kept, and the
            // following frames have their headers removed. A malformed later frame makes this
            // null, which the caller reports as failure.
            return Head.Done(deobfsAppData(bs1, dataRemaining))
        }
        // A first frame longer than the bytes received leaves a zero or negative index. For
        // example, with dataRemaining 200 and 150 bytes left, frameIdx becomes -50, so the next 50
        // bytes are copied through as payload before a new header is expected.
        frameIdx = bs1.size - dataRemaining
        return Head.Done(bs1)
    }

    /** Frame parser: `17 03 03 <len2>` + payload, repeated. */
    private fun deobfsAppData(bs: ByteArray, start: Int): ByteArray? {
        // The output is built in place in a copy of the input. di never passes si because header
        // bytes are skipped, so the copy never overwrites unread input.
        val data = bs.copyOf()
        var si = if (start >= 0) start else 0
        var di = if (start >= 0) start else 0

        // frameIdx, frameLen and frameLenBuf are fields, so a header or payload split across
        // chunks resumes on the next call. Indices 0..2 match the header and 3..4 collect the
        // big-endian length.
        while (si < bs.size) {
            if (frameLen == 0) {
                if (0 <= frameIdx && frameIdx < 3) {
                    if (bs[si] != TLS_DATA_HEADER[frameIdx]) return null
                    frameIdx++
                    si++
                } else if (3 <= frameIdx && frameIdx < 5) {
                    frameLenBuf[frameIdx - 3] = bs[si]
                    frameIdx++
                    si++
                    if (frameIdx == 5) {
                        frameLen = ((frameLenBuf[0].toInt() and 0xFF) shl 8) or
                            (frameLenBuf[1].toInt() and 0xFF)
                        frameIdx = 0
                    }
                } else {
                    // A negative index counts bytes still owed to a frame begun in an earlier
                    // chunk; they stay in place in the output.
                    if (frameIdx < 0) {
                        di++
                    }
                    frameIdx++
                    si++
                }
            } else if (frameLen > 16384) {
                return null
            } else {
                val available = bs.size - si
                // When a chunk ends exactly at the end of a frame, the else branch runs and still
                // brings frameLen to 0.
                if (available > frameLen) {
                    System.arraycopy(bs, si, data, di, frameLen)
                    si += frameLen
                    di += frameLen
                    frameLen = 0
                } else {
                    System.arraycopy(bs, si, data, di, available)
                    si = bs.size
                    di += available
                    frameLen -= available
                }
            }
        }
        return data.copyOf(di)
    }

    /** Builds the obfs TLS ClientHello that carries the shadowsocks request as its session ticket. */
    private fun tlsClientHello(bs: ByteArray): ByteArray {
        val hostBytes = obfsHost.toByteArray()
        val shadowsocksRequestLen = bs.size
        // For example, with a 100-byte request and "cloudfront.net" (14 bytes), this is 138 + 4 +
        // 100 + 9 + 14 + 66 = 331. CLIENT_HELLO_LEN covers 78 fixed bytes, the 56 cipher-suite
        // bytes and 4 more bytes for the compression fields and the extensions length.
        val bufLen = CLIENT_HELLO_LEN + SESSION_TICKET_EXT_LEN + shadowsocksRequestLen +
            SERVER_NAME_EXT_LEN + hostBytes.size + OTHERS_EXT_LEN
        val buf = ByteArray(bufLen)

        // Hello header
        buf[0] = 0x16
        buf[1] = 0x03
        buf[2] = 0x01

        // The record length leaves out the 5-byte record header. In the example above it is 326.
        writeU16BE(buf, 3, bufLen - 5)
        // Handshake header
        buf[5] = 0x01 // Client Hello
        buf[6] = 0x00 // uint24 length
        // Length = bufLen - 9
        writeU16BE(buf, 7, bufLen - 9)
        buf[9] = 0x03 // Client Version
        buf[10] = 0x03 //   (TLS 1.2)
        // Random (uint32_t gmt_unix_time + 28 bytes) = 32 bytes
        writeU32BE(buf, 11, (System.currentTimeMillis() / 1000L).toInt())
        val random28 = ByteArray(28).also { random.nextBytes(it) }
        random28.copyInto(buf, 15)
        // Session ID length: 32
        buf[43] = 0x20
        // Session ID (32 bytes)
        val sessionId = ByteArray(32).also { random.nextBytes(it) }
        sessionId.copyInto(buf, 44)
        // Cipher suites length: 0x0038
        buf[76] = 0x00
        buf[77] = 0x38
        // Cipher suites (28 suites)
        CIPHER_SUITES.copyInto(buf, 78)
        // Compression methods length: 1
        buf[78 + CIPHER_SUITES.size] = 0x01
        // Compression methods (1 method: 0x00)
        buf[78 + CIPHER_SUITES.size + 1] = 0x00

        // Extensions length (uint16_t)
        writeU16BE(buf, 78 + CIPHER_SUITES.size + 2,
            hostBytes.size + shadowsocksRequestLen + 13 + OTHERS_EXT_LEN)
        // Session ticket extension
        buf[78 + CIPHER_SUITES.size + 4] = 0x00
        buf[78 + CIPHER_SUITES.size + 5] = 0x23
        // Session ticket extension len
        writeU16BE(buf, 78 + CIPHER_SUITES.size + 6, shadowsocksRequestLen)
        // Shadowsocks request (session ticket)
        bs.copyInto(buf, 78 + CIPHER_SUITES.size + 8)
        // Server name extension
        buf[78 + CIPHER_SUITES.size + 8 + shadowsocksRequestLen] = 0x00
        buf[78 + CIPHER_SUITES.size + 8 + shadowsocksRequestLen + 1] = 0x00
        // Server name extension len
        writeU16BE(buf, 78 + CIPHER_SUITES.size + 8 + shadowsocksRequestLen + 2, hostBytes.size + 5)
        // Server name list len
        writeU16BE(buf, 78 + CIPHER_SUITES.size + 8 + shadowsocksRequestLen + 4, hostBytes.size + 3)
        // Server name type (host name)
        buf[78 + CIPHER_SUITES.size + 8 + shadowsocksRequestLen + 6] = 0x00
        // Server name length
        writeU16BE(buf, 78 + CIPHER_SUITES.size + 8 + shadowsocksRequestLen + 7, hostBytes.size)
        // Server name
        hostBytes.copyInto(buf, 78 + CIPHER_SUITES.size + 8 + shadowsocksRequestLen + 9)
        // Other extensions
        OTHERS_EXT.copyInto(buf, 78 + CIPHER_SUITES.size + 8 + shadowsocksRequestLen + 9 + hostBytes.size)

        val end = 78 + CIPHER_SUITES.size + 8 + shadowsocksRequestLen + 9 + hostBytes.size +
            OTHERS_EXT.size
        // Fails fast if the size constants and the offsets written above ever disagree.
        check(end == bufLen) { "TLS obfs ClientHello layout mismatch: $end != $bufLen" }

        return buf
    }

    private fun tlsObfsRequest(bs: ByteArray): ByteArray {
        // Only the first request becomes a ClientHello. Every later request is sent as an
        // application-data frame.
        return if (obfsStage == 0) {
            obfsStage = 1
            tlsClientHello(bs)
        } else {
            obfsAppData(bs)
        }
    }

    /** Application-data frame: `17 03 03 <len2> + payload`. */
    private fun obfsAppData(bs: ByteArray): ByteArray {
        val buf = ByteArray(bs.size + 5)
        buf[0] = 0x17
        buf[1] = 0x03
        buf[2] = 0x03
        writeU16BE(buf, 3, bs.size)
        // Body of request (Shadowsocks request)
        bs.copyInto(buf, 5)
        return buf
    }

    private fun writeU16BE(buf: ByteArray, idx: Int, v: Int) {
        // Only the low 16 bits of v are written, so lengths must fit in 0..65535.
        buf[idx] = (v ushr 8).toByte()
        buf[idx + 1] = (v and 0xFF).toByte()
    }

    private fun writeU32BE(buf: ByteArray, idx: Int, v: Int) {
        buf[idx] = (v ushr 24).toByte()
        buf[idx + 1] = (v ushr 16).toByte()
        buf[idx + 2] = (v ushr 8).toByte()
        buf[idx + 3] = (v and 0xFF).toByte()
    }

    companion object {
        private fun hexBytes(vararg values: Int): ByteArray = ByteArray(values.size) { values[it].toByte() }

        private const val DEFAULT_HOST = "cloudfront.net"

        private const val MAX_RESPONSE_HEAD_BYTES = 16 * 1024
        private const val CR: Byte = 0x0D
        private const val LF: Byte = 0x0A
        private const val SERVER_HELLO_LEN = 96
        private const val CHANGE_CIPHER_SPEC_LEN = 6
        private const val ENCRYPTED_HANDSHAKE_LEN = 5
        private const val TLS_RESPONSE_HEAD_LEN = SERVER_HELLO_LEN + CHANGE_CIPHER_SPEC_LEN + ENCRYPTED_HANDSHAKE_LEN
        private const val CLIENT_HELLO_LEN = 138
        private const val SESSION_TICKET_EXT_LEN = 4
        private const val SERVER_NAME_EXT_LEN = 9
        private const val OTHERS_EXT_LEN = 66

        /** Cipher suites (28) from the TLS ClientHello template. */
        private val CIPHER_SUITES = hexBytes(
            0xC0, 0x2C, 0xC0, 0x30, 0x00, 0x9F, 0xCC, 0xA9,
            0xCC, 0xA8, 0xCC, 0xAA, 0xC0, 0x2B, 0xC0, 0x2F,
            0x00, 0x9E, 0xC0, 0x24, 0xC0, 0x28, 0x00, 0x6B,
            0xC0, 0x23, 0xC0, 0x27, 0x00, 0x67, 0xC0, 0x0A,
            0xC0, 0x14, 0x00, 0x39, 0xC0, 0x09, 0xC0, 0x13,
            0x00, 0x33, 0x00, 0x9D, 0x00, 0x9C, 0x00, 0x3D,
            0x00, 0x3C, 0x00, 0x35, 0x00, 0x2F, 0x00, 0xFF
        )

        /** TLS `other_extensions` from the obfs ClientHello template. */
        private val OTHERS_EXT = hexBytes(
            0x00, 0x0B, 0x00, 0x04, 0x03, 0x01, 0x00, 0x02,
            0x00, 0x0A, 0x00, 0x0A, 0x00, 0x08, 0x00, 0x1D,
            0x00, 0x17, 0x00, 0x19, 0x00, 0x18, 0x00, 0x0D,
            0x00, 0x20, 0x00, 0x1E, 0x06, 0x01, 0x06, 0x02,
            0x06, 0x03, 0x05, 0x01, 0x05, 0x02, 0x05, 0x03,
            0x04, 0x01, 0x04, 0x02, 0x04, 0x03, 0x03, 0x01,
            0x03, 0x02, 0x03, 0x03, 0x02, 0x01, 0x02, 0x02,
            0x02, 0x03, 0x00, 0x16, 0x00, 0x00, 0x00, 0x17,
            0x00, 0x00
        )

        /** `17 03 03` TLS application-data header matched during frame parsing. */
        private val TLS_DATA_HEADER = byteArrayOf(0x17, 0x03, 0x03)
    }
}
