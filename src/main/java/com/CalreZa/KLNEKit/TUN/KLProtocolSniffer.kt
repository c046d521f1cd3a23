/*
 * Classifies the opening bytes of a flow as TLS or HTTP and extracts a host name from it, and
 * recognises QUIC datagrams and reads the server name from an encrypted QUIC Initial packet. TCP
 * data enters through sniffData. The TLS path first joins handshake records into one Client Hello
 * and then walks its fields to the server_name extension. The HTTP path checks the request method,
 * any proxy form and the Host header. For QUIC, readInitial derives keys from the destination
 * connection ID with HKDF, removes header protection and decrypts with AES-GCM; cryptoFramesInto
 * copies CRYPTO data into a caller-held KLQUICCryptoBuffer, and serverNameFromHello wraps the
 * joined Client Hello in a synthetic TLS record so sniffTLS parses it.
 */
package com.CalreZa.KLNEKit.TUN

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.util.BitSet

import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Keeps no mutable fields of its own, so state carried across calls lives only in the
 * KLQUICCryptoBuffer a caller passes in; needMore or Incomplete results mean the caller should
 * retry with more bytes.
 */
object KLProtocolSniffer {

    /**
     * Sniff the protocol from the first few bytes of TCP data.
     * Returns null if the data is not recognized as TLS or HTTP.
     */
    fun sniffData(data: ByteArray): KLProtocolSniffResult? {
        // Zero bytes count as unrecognised (null), not as needing more data.
        if (data.isEmpty()) return null

        // Check for TLS (first byte = 0x16 for handshake)
        if (data[0].toInt() and 0xFF == 0x16) {
            // sniffTLS decides between a TLS result, needMore, and null.
            return sniffTLS(data)
        }

        // Check for HTTP methods
        if (data[0].toInt().toChar() in 'A'..'Z') {
            // Only an uppercase ASCII first byte reaches sniffHTTP, so a lowercase method returns
            // null here.
            return sniffHTTP(data)
        }

        return null
    }

    private fun sniffTLS(data: ByteArray): KLProtocolSniffResult? {
        // Fewer than 5 bytes cannot hold a record header, so more data is requested rather than
        // rejecting.
        if (data.size < 5) return KLProtocolSniffResult(needMore = true)

        val recordType = data[0].toInt() and 0xFF
        // serverNameFromHello also calls sniffTLS with a built record, so the type check is
        // repeated here.
        if (recordType != 0x16) return null // Not TLS handshake

        // A declared handshake length above MAX_CLIENT_HELLO_LENGTH comes back as NotAHello, which
        // makes this method return null.
        val recordMessage = clientHelloMessage(data, MAX_CLIENT_HELLO_LENGTH)
        val clientHelloBytes = when (recordMessage) {
            KLClientHelloMessage.Incomplete -> return KLProtocolSniffResult(needMore = true)
            KLClientHelloMessage.NotAHello -> return null
            is KLClientHelloMessage.Whole -> recordMessage.message
        }

        // Index 38 must exist, because it holds the session ID length byte.
        if (clientHelloBytes.size <= 38) return null
        var pos = 38 // Skip: message-type(1) + message-length(3) + version(2) + random(32)

        // Skip legacy_session_id
        val sessionIdLen = clientHelloBytes[pos].toInt() and 0xFF
        // For example, a 32-byte session ID moves pos from 38 to 71, where the two-byte cipher
        // suite length starts.
        pos += 1 + sessionIdLen

        if (pos + 2 > clientHelloBytes.size) return null

        // Skip cipher suites
        val cipherSuitesLen = uint16(clientHelloBytes, pos) ?: return null
        // The suite length is not checked against the size here; the pos >= size test that follows
        // catches an overrun.
        pos += 2 + cipherSuitesLen

        if (pos >= clientHelloBytes.size) return null

        // Skip compression methods
        val compMethodsLen = clientHelloBytes[pos].toInt() and 0xFF
        // pos may now lie past the end; the next size check then returns null.
        pos += 1 + compMethodsLen

        // No extensions at all: still TLS, without SNI
        if (pos == clientHelloBytes.size) return KLProtocolSniffResult("tls", null, false)

        if (pos + 2 > clientHelloBytes.size) return null

        // Extensions
        val extensionsLen = uint16(clientHelloBytes, pos) ?: return null
        pos += 2

        // The declared extension block must fit inside the message.
        val extensionsEnd = pos + extensionsLen
        if (extensionsEnd > clientHelloBytes.size) return null

        while (pos < extensionsEnd) {
            // A truncated extension header makes the whole result null rather than plain TLS.
            if (pos + 4 > extensionsEnd) return null

            val extType = uint16(clientHelloBytes, pos) ?: return null
            pos += 2

            val extLen = uint16(clientHelloBytes, pos) ?: return null
            pos += 2

            if (pos + extLen > extensionsEnd) return null

            // Check for SNI extension (type 0)
            if (extType == 0) {
                // A malformed SNI body makes the result null. A well-formed SNI that has no usable
                // host_name entry gives TLS with a null hostname.
                val sniResult = parseSNI(clientHelloBytes, pos, extLen) ?: return null
                // Stops at the first SNI extension and reads no later extensions.
                return KLProtocolSniffResult("tls", sniResult.hostname, false)
            }

            pos += extLen
        }

        // Even without SNI, it's TLS
        return KLProtocolSniffResult("tls", null, false)
    }

    private fun sniffHTTP(data: ByteArray): KLProtocolSniffResult? {
        // ISO-8859-1 maps each byte to exactly one char, so any input decodes and string indices
        // equal byte offsets.
        val dataStr = String(data, Charsets.ISO_8859_1)
        // The trailing space means the method token must be complete; a partial "GE" finds no
        // match and returns null, not needMore.
        val methods = listOf("GET ", "POST ", "PUT ", "DELETE ", "HEAD ", "OPTIONS ", "CONNECT ", "TRACE ", "PATCH ")

        val method = methods.firstOrNull { dataStr.startsWith(it) } ?: return null

        // CONNECT and absolute-form (http:// or https://) request targets
        var isProxyRequest = method == "CONNECT "
        if (!isProxyRequest) {
            val target = dataStr.substring(method.length)
            val schemeEnd = target.indexOf("://")
            if (schemeEnd >= 0 && schemeEnd < 6) {
                val scheme = target.substring(0, schemeEnd).lowercase()
                isProxyRequest = scheme == "http" || scheme == "https"
            }
        }
        if (isProxyRequest) {
            // Proxy-form requests are reported as http with no hostname, and their headers are
            // never read.
            return KLProtocolSniffResult("http", null, false)
        }

        // Try to find Host header
        val hostHeader = hostHeaderValue(dataStr)
        return when (hostHeader) {
            KLHostHeader.NeedMore -> KLProtocolSniffResult(needMore = true)
            KLHostHeader.Absent -> null
            is KLHostHeader.Value -> {
                val hostname = if (hostHeader.value.startsWith("[")) {
                    // IPv6 address: [addr]
                    val endIdx = hostHeader.value.indexOf(']')
                    // endIdx >= 2 requires at least one char between the brackets. "[::1]:8080"
                    // gives "::1", while "[]" gives null.
                    if (endIdx >= 2) hostHeader.value.substring(1, endIdx) else null
                } else {
                    // A port suffix is dropped, so "host:8080" becomes "host"; a value with no
                    // colon is kept whole.
                    hostHeader.value.substringBefore(":")
                }
                // An empty host still yields an http result, with its hostname set to null.
                KLProtocolSniffResult("http", hostname?.takeIf { it.isNotEmpty() }, false)
            }
        }
    }

    /**
     * Whole carries the 4-byte handshake header plus the message body, trimmed to the declared
     * length.
     */
    private sealed class KLClientHelloMessage {
        class Whole(val message: ByteArray) : KLClientHelloMessage()
        object Incomplete : KLClientHelloMessage()
        object NotAHello : KLClientHelloMessage()
    }

    /**
     * Parse SNI extension content.
     */
    private fun parseSNI(data: ByteArray, offset: Int, length: Int): KLSNIReading? {
        var pos = offset
        var result: String? = null

        // SNI extension content: server_name_list length(2) + server_name_list
        if (length < 2) return null

        val sniListLen = uint16(data, pos) ?: return null
        pos += 2
        // The server_name list is a two-byte length followed by entries, and it must fit inside
        // the extension.
        val sniListEnd = pos + sniListLen

        if (sniListEnd > offset + length) return null

        // Each entry is a one-byte type, a two-byte length, and then the name bytes.
        while (pos < sniListEnd) {
            if (pos + 3 > sniListEnd) return null

            val nameType = data[pos].toInt() and 0xFF
            pos++
            val nameLen = uint16(data, pos) ?: return null
            pos += 2

            if (pos + nameLen > sniListEnd) return null

            // Hostname type (host_name = 0)
            if (nameType == 0 && nameLen > 0) {
                // Decoding is strict: invalid UTF-8 or a blank name leaves result null. The break
                // still ends the search, so later entries are not tried.
                result = strictUTF8(data, pos, nameLen)?.trim()?.takeIf { it.isNotEmpty() }
                break
            }

            pos += nameLen
        }

        // Wrapping the value lets callers tell a malformed extension (null) apart from one with no
        // hostname (a reading whose hostname is null).
        return KLSNIReading(result)
    }

    /**
     * Reassemble a (possibly fragmented) TLS Client Hello from one or more records.
     */
    private fun clientHelloMessage(data: ByteArray, maxLength: Int = Int.MAX_VALUE): KLClientHelloMessage {
        var pos = 0
        // Stays -1 until the first four handshake bytes have been gathered.
        var expectedLen = -1
        // Bodies of consecutive records are concatenated with their 5-byte record headers removed.
        val assembled = mutableListOf<Byte>()

        // A trailing partial record header ends the loop, and the method then reports Incomplete.
        while (pos + 5 <= data.size) {
            val recordType = data[pos]

            // Every record up to the full message must be a handshake record; any other content
            // type means NotAHello.
            if (recordType.toInt() and 0xFF != 0x16) {
                return KLClientHelloMessage.NotAHello // Not handshake record
            }

            // Record header: content type(1) + legacy version(2) + length(2)
            val recordLen = uint16(data, pos + 3) ?: return KLClientHelloMessage.Incomplete
            pos += 5

            // A zero-length record is treated as not a Client Hello.
            if (recordLen == 0) {
                return KLClientHelloMessage.NotAHello
            }

            if (pos + recordLen > data.size) {
                return KLClientHelloMessage.Incomplete
            }

            // Only whole records are appended, because an incomplete record returned Incomplete
            // just above.
            assembled.addAll(data.copyOfRange(pos, pos + recordLen).toList())
            pos += recordLen

            // Read the handshake header once its first 4 bytes are in
            if (assembled.size >= 4 && expectedLen < 0) {
                val msgType = assembled[0].toInt() and 0xFF
                if (msgType != 1) { // 1 = Client Hello
                    return KLClientHelloMessage.NotAHello
                }

                // Reads the 24-bit big-endian body length from assembled bytes 1 to 3.
                val messageLen = uint24(assembled.toByteArray(), 1)
                expectedLen = messageLen ?: return KLClientHelloMessage.NotAHello

                // The ALPN path passes no limit, so this test never fires there.
                if (expectedLen > maxLength) {
                    return KLClientHelloMessage.NotAHello
                }
            }

            // Check if we have complete message
            if (expectedLen >= 0 && assembled.size >= 4 + expectedLen) {
                // Bytes beyond the message are cut off. For example, a 300-byte record whose
                // header declares 250 keeps 254 bytes.
                return KLClientHelloMessage.Whole(assembled.toByteArray().copyOf(4 + expectedLen))
            }
        }

        // All records were consumed but the message is still short, so the caller needs more data.
        return KLClientHelloMessage.Incomplete
    }

    private const val MAX_CLIENT_HELLO_LENGTH = 65535

    /**
     * Big-endian; returns null when two bytes are not available from offset.
     */
    private fun uint16(data: ByteArray, offset: Int): Int? {
        if (offset + 2 > data.size) return null
        return ((data[offset].toInt() and 0xFF) shl 8) or (data[offset + 1].toInt() and 0xFF)
    }

    /**
     * Big-endian 24-bit read; returns null when three bytes are not available.
     */
    private fun uint24(data: ByteArray, offset: Int): Int? {
        if (offset + 3 > data.size) return null
        return ((data[offset].toInt() and 0xFF) shl 16) or
                ((data[offset + 1].toInt() and 0xFF) shl 8) or
                (data[offset + 2].toInt() and 0xFF)
    }

    private fun strictUTF8(data: ByteArray, offset: Int, length: Int): String? {
        return try {
            val decoder = Charsets.UTF_8.newDecoder()
            // REPORT makes bad byte sequences throw instead of being replaced, and the catch below
            // turns that into null.
            decoder.onMalformedInput(CodingErrorAction.REPORT)
            decoder.onUnmappableCharacter(CodingErrorAction.REPORT)
            // The wrapped buffer covers only offset to offset+length, so only the name slice is
            // decoded.
            decoder.decode(ByteBuffer.wrap(data, offset, length)).toString()
        } catch (e: CharacterCodingException) {
            null
        }
    }

    private class KLSNIReading(val hostname: String?)

    private sealed class KLHostHeader {
        class Value(val value: String) : KLHostHeader()
        object NeedMore : KLHostHeader()
        object Absent : KLHostHeader()
    }

    /**
     * Skips the request line, then scans header lines until a blank line; returns the first Host
     * value or reports that more data is needed.
     */
    private fun hostHeaderValue(httpText: String): KLHostHeader {
        // Find Host header (case-insensitive)
        val headerStart = httpText.indexOf("\n")
        // With no newline yet, even the request line is unfinished.
        if (headerStart < 0) return KLHostHeader.NeedMore

        var pos = headerStart + 1
        while (pos < httpText.length) {
            val lineEnd = httpText.indexOf("\n", pos)
            if (lineEnd < 0) return KLHostHeader.NeedMore

            // Accepts both CRLF and bare LF line endings.
            val effectiveEnd = if (lineEnd > pos && httpText[lineEnd - 1] == '\r') lineEnd - 1 else lineEnd

            if (effectiveEnd == pos) {
                // Empty line - end of headers
                return KLHostHeader.Absent
            }

            val line = httpText.substring(pos, effectiveEnd)
            // Matching is case-insensitive, but a space before the colon, as in "Host :", does not
            // match.
            if (line.startsWith("host:", ignoreCase = true)) {
                // Strip spaces and tabs around the value
                val value = line.substring(5).trim { it == ' ' || it == '\t' }
                return KLHostHeader.Value(value)
            }

            pos = lineEnd + 1
        }

        // Reached when the data ends right after a line's newline with no blank line yet, as in
        // "GET / HTTP/1.1\r\nAccept: x\r\n".
        return KLHostHeader.NeedMore // No terminator found
    }

    // MARK: - QUIC Protocol Sniffing

    /**
     * Check if data is QUIC, treating a missing port as no port.
     */
    fun isQUIC(data: ByteArray, port: Int?): Boolean {
        // A null port becomes NO_PORT, which never equals QUIC_PORT, so short headers are
        // rejected.
        return isQUIC(data, port ?: NO_PORT)
    }

    /**
     * Check if data is QUIC (with optional port verification).
     */
    fun isQUIC(data: ByteArray, port: Int = NO_PORT): Boolean {
        // Check basic QUIC header
        if (!isQUICLongHeader(data)) {
            // If not a long header, might still be short header (1-RTT)
            // Only accept short header on port 443
            if (port == QUIC_PORT && isQUICShortHeader(data)) return true
            // A short header is accepted only on QUIC_PORT, because isQUICShortHeader tests just
            // two bits.
            return false
        }
        // A recognised long header is accepted on any port.
        return true
    }

    private fun isQUICLongHeader(data: ByteArray): Boolean {
        // The first byte plus a 32-bit version needs at least 5 bytes.
        if (data.size < 5) return false

        val firstByte = data[0].toInt() and 0xFF
        val headerForm = (firstByte and 0x80) != 0
        val fixedBit = (firstByte and 0x40) != 0

        // A long header must have both the form bit and the fixed bit set.
        if (!headerForm || !fixedBit) return false

        val version = ((data[1].toInt() and 0xFF) shl 24) or
                      ((data[2].toInt() and 0xFF) shl 16) or
                      ((data[3].toInt() and 0xFF) shl 8) or
                      (data[4].toInt() and 0xFF)

        // Accepts three exact version values or two top-byte patterns; any other version is not
        // QUIC. Widening with toLong before masking keeps the comparison correct for versions
        // whose top bit makes the Int negative.
        return version == 0x00000001 ||
               version == 0x6b3343cf ||
               version == 0x00000000 ||
               ((version.toLong() and 0xFF000000L) == 0xFF000000L) ||
               ((version.toLong() and 0xFF000000L) == 0x51000000L)
    }

    private fun isQUICShortHeader(data: ByteArray): Boolean {
        if (data.size < MIN_SHORT_HEADER_SIZE) return false

        val firstByte = data[0].toInt() and 0xFF
        // Header form = 0 (short header), Fixed bit = 1
        val headerForm = (firstByte and 0x80) == 0
        val fixedBit = (firstByte and 0x40) != 0

        // Any payload whose first byte has its top bit clear and its next bit set passes.
        return headerForm && fixedBit
    }

    /**
     * Read the ALPN protocol names offered in a TLS Client Hello.
     */
    fun clientHelloApplicationProtocols(data: ByteArray): KLClientHelloALPN {
        // No length limit is passed here, unlike the 65535 cap in sniffTLS.
        val message = clientHelloMessage(data)
        val clientHelloBytes = when (message) {
            KLClientHelloMessage.Incomplete -> return KLClientHelloALPN.Incomplete
            KLClientHelloMessage.NotAHello -> return KLClientHelloALPN.NotAHello
            is KLClientHelloMessage.Whole -> message.message
        }

        // The field walk below mirrors sniffTLS, but it maps failures to NotAHello instead of
        // null.
        if (clientHelloBytes.size <= 38) return KLClientHelloALPN.NotAHello

        var pos = 38 // Skip: message-type(1) + message-length(3) + version(2) + random(32)

        // Skip session ID
        val sessionIdLen = clientHelloBytes[pos].toInt() and 0xFF
        pos += 1 + sessionIdLen

        if (pos + 2 > clientHelloBytes.size) return KLClientHelloALPN.NotAHello

        // Skip cipher suites
        val cipherSuitesLen = uint16(clientHelloBytes, pos) ?: return KLClientHelloALPN.NotAHello
        pos += 2 + cipherSuitesLen

        if (pos >= clientHelloBytes.size) return KLClientHelloALPN.NotAHello

        // Skip compression methods
        val compMethodsLen = clientHelloBytes[pos].toInt() and 0xFF
        pos += 1 + compMethodsLen

        // No extensions at all
        if (pos == clientHelloBytes.size) return KLClientHelloALPN.Offered(emptyList())

        if (pos + 2 > clientHelloBytes.size) return KLClientHelloALPN.NotAHello

        // Extensions
        val extensionsLen = uint16(clientHelloBytes, pos) ?: return KLClientHelloALPN.NotAHello
        pos += 2

        val extensionsEnd = pos + extensionsLen
        if (extensionsEnd > clientHelloBytes.size) return KLClientHelloALPN.NotAHello

        // Unlike sniffTLS, 1 to 3 leftover bytes at the end stop the loop quietly instead of
        // failing.
        while (pos + 4 <= extensionsEnd) {
            val extType = uint16(clientHelloBytes, pos) ?: return KLClientHelloALPN.NotAHello
            pos += 2

            val extLen = uint16(clientHelloBytes, pos) ?: return KLClientHelloALPN.NotAHello
            pos += 2

            val extEnd = pos + extLen
            if (extEnd > extensionsEnd) return KLClientHelloALPN.NotAHello

            // ALPN extension type = 16
            if (extType == 16) {
                val protocolsLen = uint16(clientHelloBytes, pos) ?: return KLClientHelloALPN.NotAHello
                pos += 2

                val protocolsEnd = pos + protocolsLen
                // The protocol list must fit inside this extension.
                if (protocolsEnd > extEnd) return KLClientHelloALPN.NotAHello

                val protocols = mutableListOf<String>()
                // Each entry is a one-byte length followed by a name; for example, 02 'h' '2'
                // yields "h2".
                while (pos < protocolsEnd) {
                    val len = clientHelloBytes[pos].toInt() and 0xFF
                    pos++
                    if (len == 0 || pos + len > protocolsEnd) return KLClientHelloALPN.NotAHello
                    val protocol = String(clientHelloBytes.copyOfRange(pos, pos + len), Charsets.US_ASCII)
                    protocols.add(protocol)
                    pos += len
                }

                // Only the first ALPN extension is read.
                return KLClientHelloALPN.Offered(protocols)
            }

            pos = extEnd
        }

        return KLClientHelloALPN.Offered(emptyList()) // No ALPN extension present
    }

    /**
     * Extract SNI from a QUIC Initial Client Hello packet.
     *
     * QUIC packets encrypt crypto frames containing the TLS Client Hello
     * with SNI. This method decrypts the Initial packet using HKDF-derived
     * keys from the initial salt + client-chosen DCID, then parses the
     * TLS CRYPTO frames for the SNI extension.
     *
     * @param datagram The QUIC packet data
     * @return The SNI hostname, or null if not parsable
     */
    fun serverNameFromQUICInitial(datagram: ByteArray): String? {
        // Returns null on any parse, key derivation or authentication failure.
        val plaintext = initialPlaintext(datagram) ?: return null
        // A fresh buffer means only this one datagram counts; a Client Hello split across
        // datagrams stays Incomplete, which becomes null. addInitial keeps a buffer across
        // datagrams.
        val crypto = KLQUICCryptoBuffer()
        // Fails when no CRYPTO bytes were found in the payload.
        if (!cryptoFramesInto(plaintext, crypto)) return null
        val reading = serverNameFromHello(crypto)
        return when (reading) {
            is KLQUICHelloReading.Complete -> reading.serverName
            KLQUICHelloReading.Incomplete -> null
        }
    }

    /**
     * HKDF salt used by readInitial for version 1 packets and by clientInitialForTesting.
     */
    private val QUIC_V1_SALT = byteArrayOf(
        0x38.toByte(), 0x76.toByte(), 0x2c.toByte(), 0xf7.toByte(), 0xf5.toByte(),
        0x59.toByte(), 0x34.toByte(), 0xb3.toByte(), 0x4d.toByte(), 0x17.toByte(),
        0x9a.toByte(), 0xe6.toByte(), 0xa4.toByte(), 0xc8.toByte(), 0x0c.toByte(),
        0xad.toByte(), 0xcc.toByte(), 0xbb.toByte(), 0x7f.toByte(), 0x0a.toByte()
    )

    /**
     * HKDF salt used by readInitial for packets carrying the version it treats as v2.
     */
    private val QUIC_V2_SALT = byteArrayOf(
        0x0d.toByte(), 0xed.toByte(), 0xe3.toByte(), 0xde.toByte(), 0xf7.toByte(),
        0x00.toByte(), 0xa6.toByte(), 0xdb.toByte(), 0x81.toByte(), 0x93.toByte(),
        0x81.toByte(), 0xbe.toByte(), 0x6e.toByte(), 0x26.toByte(), 0x9d.toByte(),
        0xcb.toByte(), 0xf9.toByte(), 0xbd.toByte(), 0x2e.toByte(), 0xd9.toByte()
    )

    private const val MIN_SHORT_HEADER_SIZE = 21
    /**
     * Sentinel for "no port"; it can never equal QUIC_PORT.
     */
    private const val NO_PORT = -1
    private const val QUIC_PORT = 443

    /**
     * packetNumber is the value as sent on the wire, not expanded into a full packet number.
     */
    class KLQUICInitial(
        val plaintext: ByteArray,
        val sourceConnectionID: ByteArray,
        val packetNumber: Long
    )

    /**
     * bytes is indexed by CRYPTO stream offset and grows on demand. filled marks which offsets
     * have arrived, so gaps stay visible. One instance is meant to be reused across datagrams of
     * one connection.
     */
    class KLQUICCryptoBuffer {
        var bytes = ByteArray(0)
        val filled = BitSet()
    }

    /**
     * Reads and decrypts a QUIC Initial packet, returning the plaintext payload.
     */
    internal fun initialPlaintext(datagram: ByteArray): ByteArray? {
        return readInitial(datagram)?.plaintext
    }

    internal fun readInitial(datagram: ByteArray): KLQUICInitial? {
        // Datagrams under 64 bytes are rejected outright.
        if (datagram.size < 64) return null

        val firstByte = datagram[0].toInt() and 0xFF
        // Requires a long header with the fixed bit set.
        if ((firstByte and 0x80) == 0 || (firstByte and 0x40) == 0) return null

        val version = ((datagram[1].toInt() and 0xFF) shl 24) or
                      ((datagram[2].toInt() and 0xFF) shl 16) or
                      ((datagram[3].toInt() and 0xFF) shl 8) or
                      (datagram[4].toInt() and 0xFF)

        val isV2 = version == 0x6b3343cf
        val isV1 = version == 0x00000001
        if (!isV1 && !isV2) return null

        // Bits 4 and 5 give the packet type; an Initial is type 0 for version 1 and type 1 for the
        // v2 version.
        val initialType = (firstByte and 0x30) shr 4
        if (initialType != (if (isV2) 1 else 0)) return null

        val salt = if (isV2) QUIC_V2_SALT else QUIC_V1_SALT

        var offset = 5
        if (offset >= datagram.size) return null
        val dcidLen = datagram[offset].toInt() and 0xFF
        // Connection IDs longer than 20 bytes are rejected.
        if (dcidLen > 20) return null
        offset += 1

        if (offset + dcidLen > datagram.size) return null
        val dcid = datagram.copyOfRange(offset, offset + dcidLen)
        offset += dcidLen

        if (offset >= datagram.size) return null
        val scidLen = datagram[offset].toInt() and 0xFF
        if (scidLen > 20) return null
        offset += 1

        if (offset + scidLen > datagram.size) return null
        val scid = datagram.copyOfRange(offset, offset + scidLen)
        offset += scidLen

        // readVarint returns the decoded value and the number of bytes it used.
        val tokenLenRead = readVarint(datagram, offset) ?: return null
        val tokenLen = tokenLenRead.first
        offset += tokenLenRead.second
        // The token length is a Long, so it is bounds-checked before being narrowed with toInt.
        if (offset + tokenLen > datagram.size) return null
        offset += tokenLen.toInt()

        val packetLenRead = readVarint(datagram, offset) ?: return null
        val packetLen = packetLenRead.first
        offset += packetLenRead.second

        // The sample below spans offset+4 to offset+20, so a Length under 20 cannot contain it.
        if (packetLen < 20) return null
        if (offset + packetLen > datagram.size) return null

        // HKDF key derivation
        val prk = hkdfExtract(salt, dcid)
        // A 32-byte client secret, from which the 16-byte key, 12-byte IV and 16-byte
        // header-protection key are derived.
        val clientSecret = expandLabel(prk, "client in", 32) ?: return null

        val keyLabel = if (isV2) "quicv2 key" else "quic key"
        val ivLabel = if (isV2) "quicv2 iv" else "quic iv"
        val hpLabel = if (isV2) "quicv2 hp" else "quic hp"

        val key = expandLabel(clientSecret, keyLabel, 16) ?: return null
        val iv = expandLabel(clientSecret, ivLabel, 12) ?: return null
        val hp = expandLabel(clientSecret, hpLabel, 16) ?: return null

        // Header protection removal
        if (offset + 20 > datagram.size) return null
        // The sample is taken as if the packet number were 4 bytes long, before its real length is
        // known.
        val sample = datagram.copyOfRange(offset + 4, offset + 20)
        val mask = headerMask(hp, sample) ?: return null

        // For a long header, the mask changes only the low four bits of the first byte.
        val unprotectedFirstByte = firstByte xor (mask[0].toInt() and 0x0F)
        // The low two bits give a packet number length of 1 to 4 bytes.
        val packetNumberLength = (unprotectedFirstByte and 0x03) + 1

        if (offset + packetNumberLength > datagram.size) return null
        if (packetLen < packetNumberLength) return null

        // The AAD is the whole header up to and including the packet number, with protection
        // removed.
        val unprotectedHeader = datagram.copyOf(offset + packetNumberLength)
        unprotectedHeader[0] = unprotectedFirstByte.toByte()

        var truncatedPacketNumber = 0L
        for (index in 0 until packetNumberLength) {
            val protectedByte = datagram[offset + index]
            val byte = (protectedByte.toInt() xor (mask[1 + index].toInt() and 0xFF)) and 0xFF
            unprotectedHeader[offset + index] = byte.toByte()
            // Big-endian accumulation; for example, the two bytes 0x01 0x02 give 258.
            truncatedPacketNumber = (truncatedPacketNumber shl 8) or byte.toLong()
        }

        // Length covers the packet number and the payload. The payload includes the 16-byte tag,
        // so it must be longer than 16.
        val ciphertextLen = packetLen.toInt() - packetNumberLength
        if (ciphertextLen <= 16 || offset + packetNumberLength + ciphertextLen > datagram.size) return null

        val ciphertext = datagram.copyOfRange(offset + packetNumberLength, offset + packetNumberLength + ciphertextLen)
        // Returns null on a tag mismatch or a wrong key. Bytes after this packet, such as
        // coalesced packets, are ignored.
        val plaintext = decryptPayload(key, iv, truncatedPacketNumber, unprotectedHeader, ciphertext) ?: return null

        return KLQUICInitial(plaintext, scid, truncatedPacketNumber)
    }

    /**
     * Builds a version 1 Initial holding one CRYPTO frame, protected the same way readInitial
     * unprotects it.
     */
    @Throws(IOException::class)
    internal fun clientInitialForTesting(
        dcid: ByteArray,
        packetNumber: Int,
        offset: Int,
        fragment: ByteArray,
        targetSize: Int,
        scid: ByteArray = byteArrayOf()
    ): ByteArray? {
        if (dcid.isEmpty() || dcid.size > 20 || fragment.isEmpty() || scid.size > 20) return null

        val stream = ByteArrayOutputStream()
        // CRYPTO frame type 6, then the stream offset, the data length and the fragment.
        stream.write(0x06)
        appendVarint(stream, offset.toLong())
        appendVarint(stream, fragment.size.toLong())
        stream.write(fragment)
        var plaintext = stream.toByteArray()

        // Long header with token length and 4-byte packet number, plus the 16-byte AEAD tag
        val headerSizeBase = 1 + 4 + 1 + dcid.size + 1 + scid.size + 1 + 2 + 4 + 16
        if (targetSize > plaintext.size + headerSizeBase) {
            plaintext = plaintext.copyOf(targetSize - headerSizeBase)
        }

        val packetNumberLength = 4
        val packetLen = plaintext.size + packetNumberLength + 16
        // Length is written as a two-byte varint, which holds at most 16383.
        if (packetLen >= 16384) return null

        val header = ByteArrayOutputStream()
        // 0xC3 sets the long-header and fixed bits, packet type 0, and packet number length bits
        // 3, meaning 4 bytes.
        header.write(0xC3)
        header.write(byteArrayOf(0x00, 0x00, 0x00, 0x01))
        header.write(dcid.size)
        header.write(dcid)
        header.write(scid.size)
        header.write(scid)
        header.write(0x00) // Token length
        // The 0x40 prefix marks a two-byte varint.
        header.write((packetLen ushr 8) or 0x40)
        header.write(packetLen and 0xFF)
        val packetNumberOffset = header.size()
        header.write((packetNumber ushr 24) and 0xFF)
        header.write((packetNumber ushr 16) and 0xFF)
        header.write((packetNumber ushr 8) and 0xFF)
        header.write(packetNumber and 0xFF)
        val unprotectedHeader = header.toByteArray()

        // Always uses version 1 salt and labels.
        val prk = hkdfExtract(QUIC_V1_SALT, dcid)
        val clientSecret = expandLabel(prk, "client in", 32) ?: return null
        val key = expandLabel(clientSecret, "quic key", 16) ?: return null
        val iv = expandLabel(clientSecret, "quic iv", 12) ?: return null
        val hp = expandLabel(clientSecret, "quic hp", 16) ?: return null

        val payloadIv = iv.copyOf()
        for (index in 0 until 8) {
            // The nonce is built the same way as in decryptPayload.
            payloadIv[11 - index] = (payloadIv[11 - index].toInt() xor ((packetNumber.toLong() ushr (index * 8)).toInt() and 0xFF)).toByte()
        }

        val ciphertext = runCatching {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, payloadIv))
            cipher.updateAAD(unprotectedHeader)
            cipher.doFinal(plaintext)
        }.getOrNull() ?: return null

        val packet = unprotectedHeader + ciphertext
        // The sample comes from the same position readInitial uses, packet number offset plus 4.
        val mask = headerMask(hp, packet.copyOfRange(packetNumberOffset + 4, packetNumberOffset + 20)) ?: return null
        packet[0] = (packet[0].toInt() xor (mask[0].toInt() and 0x0F)).toByte()
        for (index in 0 until packetNumberLength) {
            packet[packetNumberOffset + index] = (packet[packetNumberOffset + index].toInt() xor (mask[1 + index].toInt() and 0xFF)).toByte()
        }

        return packet
    }

    internal fun addInitial(datagram: ByteArray, buffer: KLQUICCryptoBuffer): KLQUICHelloReading? {
        // Returns null when the datagram is not a decryptable Initial, leaving the buffer
        // unchanged.
        val initial = readInitial(datagram) ?: return null
        return addInitial(initial, buffer)
    }

    internal fun addInitial(initial: KLQUICInitial, buffer: KLQUICCryptoBuffer): KLQUICHelloReading {
        // The return value is ignored; the reading below is recomputed from everything buffered so
        // far, so callers feed datagrams until they get Complete.
        cryptoFramesInto(initial.plaintext, buffer)
        return serverNameFromHello(buffer)
    }

    /**
     * Returns whether any non-empty CRYPTO data was stored. It stops at the first unknown frame
     * type or truncated field, but keeps data already copied.
     */
    private fun cryptoFramesInto(plaintext: ByteArray, state: KLQUICCryptoBuffer): Boolean {
        var offset = 0
        var pending = false

        while (offset < plaintext.size) {
            val frameTypeRead = readVarint(plaintext, offset) ?: return pending
            val frameType = frameTypeRead.first
            offset += frameTypeRead.second

            when (frameType) {
                0L, 1L -> {
                    // PADDING or PING
                }
                2L, 3L -> {
                    // ACK or ACK with ECN
                    val largestAcknowledgedRead = readVarint(plaintext, offset) ?: return pending
                    offset += largestAcknowledgedRead.second
                    val ackDelayRead = readVarint(plaintext, offset) ?: return pending
                    offset += ackDelayRead.second
                    val ackRangeCountRead = readVarint(plaintext, offset) ?: return pending
                    offset += ackRangeCountRead.second
                    val firstAckRangeRead = readVarint(plaintext, offset) ?: return pending
                    offset += firstAckRangeRead.second

                    // Each additional ACK range is a gap varint followed by a length varint; only
                    // the byte counts matter here.
                    var ackRangeCount = ackRangeCountRead.first
                    while (ackRangeCount > 0) {
                        val gapRead = readVarint(plaintext, offset) ?: return pending
                        offset += gapRead.second
                        val ackRangeLengthRead = readVarint(plaintext, offset) ?: return pending
                        offset += ackRangeLengthRead.second
                        ackRangeCount -= 1
                    }

                    if (frameType == 3L) {
                        // ECT0, ECT1 and ECN-CE counts
                        var truncated = false
                        repeat(3) {
                            val countRead = readVarint(plaintext, offset)
                            if (countRead == null) truncated = true else offset += countRead.second
                        }
                        if (truncated) return pending
                    }
                }
                6L -> {
                    // CRYPTO frame
                    val cryptoOffsetRead = readVarint(plaintext, offset) ?: return pending
                    offset += cryptoOffsetRead.second
                    val dataLengthRead = readVarint(plaintext, offset) ?: return pending
                    offset += dataLengthRead.second

                    val cryptoOffset = cryptoOffsetRead.first
                    val dataLength = dataLengthRead.first
                    val endOffset = cryptoOffset + dataLength
                    // A frame reaching past MAX_REASSEMBLED_HELLO_BYTES stops parsing, which keeps
                    // the buffer bounded.
                    if (offset + dataLength > plaintext.size || endOffset > MAX_REASSEMBLED_HELLO_BYTES) return pending

                    if (endOffset > state.bytes.size) {
                        // Growing pads with zeros; filled still marks those bytes as missing.
                        state.bytes = state.bytes.copyOf(endOffset.toInt())
                    }
                    // Repeated or overlapping frames simply overwrite the same offsets.
                    plaintext.copyInto(state.bytes, cryptoOffset.toInt(), offset, offset + dataLength.toInt())

                    // A zero-length frame marks nothing and does not count as pending.
                    if (dataLength > 0) {
                        state.filled.set(cryptoOffset.toInt(), endOffset.toInt())
                        pending = true
                    }
                    offset += dataLength.toInt()
                }
                else -> return pending
            }
        }
        return pending
    }

    private fun serverNameFromHello(state: KLQUICCryptoBuffer): KLQUICHelloReading {
        val bytes = state.bytes
        // nextClearBit(0) is the length of the contiguous prefix received from offset 0, so the 4
        // header bytes must all be present.
        if (bytes.size < 4 || state.filled.nextClearBit(0) < 4) return KLQUICHelloReading.Incomplete
        // A first message that is not a Client Hello ends the wait with no name.
        if ((bytes[0].toInt() and 0xFF) != 1) return KLQUICHelloReading.Complete(null)

        val messageLength = ((bytes[1].toInt() and 0xFF) shl 16) or
                            ((bytes[2].toInt() and 0xFF) shl 8) or
                            (bytes[3].toInt() and 0xFF)

        val complete = 4 + messageLength
        // The whole message must be contiguous from offset 0, not merely received in pieces.
        if (complete > bytes.size || state.filled.nextClearBit(0) < complete) return KLQUICHelloReading.Incomplete

        // The record header is type 0x16, version 0x0301 and a two-byte length. complete is at
        // most MAX_REASSEMBLED_HELLO_BYTES, which fits in two bytes.
        val record = ByteArray(5 + complete)
        record[0] = 0x16
        record[1] = 0x03
        record[2] = 0x01
        record[3] = ((complete ushr 8) and 0xFF).toByte()
        record[4] = (complete and 0xFF).toByte()
        bytes.copyInto(record, 5, 0, complete)

        val sniff = sniffTLS(record)
        // A malformed Client Hello makes sniffTLS return null, which yields Complete with no name.
        return KLQUICHelloReading.Complete(sniff?.hostname?.takeIf { it.isNotEmpty() })
    }

    sealed class KLQUICHelloReading {
        object Incomplete : KLQUICHelloReading()
        data class Complete(val serverName: String?) : KLQUICHelloReading()
    }

    /**
     * Encrypts the 16-byte sample with AES-ECB under the hp key. Mask byte 0 masks the first byte,
     * and bytes 1 to 4 mask the packet number.
     */
    private fun headerMask(headerProtectionKey: ByteArray, sample: ByteArray): ByteArray? {
        return runCatching {
            val cipher = Cipher.getInstance("AES/ECB/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(headerProtectionKey, "AES"))
            cipher.doFinal(sample).copyOf(5)
        }.getOrNull()
    }

    /**
     * The packet number is XORed into the last 8 bytes of the 12-byte IV, big-endian. For example,
     * packet number 258 flips byte 10 by 0x01 and byte 11 by 0x02.
     */
    private fun decryptPayload(key: ByteArray, iv: ByteArray, packetNumber: Long, aad: ByteArray, ciphertext: ByteArray): ByteArray? {
        return runCatching {
            val payloadIv = iv.copyOf()
            for (index in 0 until 8) {
                payloadIv[11 - index] = (payloadIv[11 - index].toInt() xor ((packetNumber ushr (index * 8)).toInt() and 0xFF)).toByte()
            }

            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, payloadIv))
            cipher.updateAAD(aad)
            cipher.doFinal(ciphertext)
        }.getOrNull()
    }

    /**
     * The top two bits of the first byte select a length of 1, 2, 4 or 8 bytes, and the remaining
     * 6 bits start the value. For example, 0x40 0x25 decodes to 37 using 2 bytes.
     */
    private fun readVarint(bytes: ByteArray, offset: Int): Pair<Long, Int>? {
        if (offset >= bytes.size) return null
        val prefix = (bytes[offset].toInt() and 0xFF) ushr 6
        val length = 1 shl prefix
        if (offset + length > bytes.size) return null

        var value = (bytes[offset].toInt() and 0x3F).toLong()
        for (index in 1 until length) {
            value = (value shl 8) or (bytes[offset + index].toLong() and 0xFFL)
        }

        return value to length
    }

    /**
     * Writes the 1-, 2- or 4-byte varint form, choosing by size.
     */
    private fun appendVarint(stream: ByteArrayOutputStream, value: Long) {
        when {
            value < 64 -> stream.write(value.toInt())
            value < 16384 -> {
                stream.write((value ushr 8).toInt() or 0x40)
                stream.write((value and 0xFF).toInt())
            }
            else -> {
                stream.write((value ushr 24).toInt() or 0x80)
                stream.write(((value ushr 16) and 0xFF).toInt())
                stream.write(((value ushr 8) and 0xFF).toInt())
                stream.write((value and 0xFF).toInt())
            }
        }
    }

    /**
     * Builds the HkdfLabel (two-byte length, length-prefixed "tls13 " label, empty context), then
     * appends counter byte 1. This is HKDF-Expand with a single HMAC-SHA256 block, so at most 32
     * bytes can be produced.
     */
    private fun expandLabel(secret: ByteArray, label: String, length: Int): ByteArray? {
        val fullLabel = "tls13 $label".toByteArray(Charsets.US_ASCII)
        if (fullLabel.size > 255 || length > 255) return null

        val hkdfLabel = ByteArray(2 + 1 + fullLabel.size + 1 + 1)
        hkdfLabel[0] = ((length ushr 8) and 0xFF).toByte()
        hkdfLabel[1] = (length and 0xFF).toByte()
        hkdfLabel[2] = fullLabel.size.toByte()
        fullLabel.copyInto(hkdfLabel, 3)
        hkdfLabel[3 + fullLabel.size] = 0
        hkdfLabel[4 + fullLabel.size] = 1

        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secret, "HmacSHA256"))
        val output = mac.doFinal(hkdfLabel)
        // Returns null if more bytes are requested than one block provides.
        return if (output.size >= length) output.copyOf(length) else null
    }

    /**
     * HKDF-Extract is HMAC-SHA256 keyed with the salt over the input key material.
     */
    private fun hkdfExtract(salt: ByteArray, inputKeyMaterial: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(salt, "HmacSHA256"))
        return mac.doFinal(inputKeyMaterial)
    }

    /**
     * Upper bound on the CRYPTO stream offset that cryptoFramesInto will store.
     */
    const val MAX_REASSEMBLED_HELLO_BYTES = 16384
}
