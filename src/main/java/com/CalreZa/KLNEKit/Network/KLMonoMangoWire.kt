/*
 * Supplies the byte-level helpers the UDP codec shares: 16-byte key derivation, AES-GCM with no
 * associated data, big-endian integer helpers, padding draws and address encoding. An address is a
 * tag byte followed by a two-byte big-endian port. Tag 0x01 takes 4 IPv4 bytes, 0x04 takes 16 IPv6
 * bytes, and 0x03 takes a length byte and a UTF-8 name. encodeAddress writes this format and
 * parseAddress reads it back.
 */
package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.AdapterSocket.Shadowsocks2022.KLSS2022Crypto
import com.CalreZa.KLNEKit.Utils.KLUtils
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.security.SecureRandom

internal object KLMonoMangoWire {
    private val random = SecureRandom()

    fun kdf(label: String, material: ByteArray): ByteArray {
        // Keeps the first 16 bytes of the derived output, giving an AES-128-sized key.
        return KLSS2022Crypto.deriveWithContext(label, material).copyOf(16)
    }

    internal fun aes128GCMSeal(plain: ByteArray, key: ByteArray, nonce: ByteArray): ByteArray? {
        return KLSS2022Crypto.aeadEncryptPlaintext(plain, key, nonce, null)
    }

    internal fun aes128GCMOpen(sealed: ByteArray, key: ByteArray, nonce: ByteArray): ByteArray? {
        return KLSS2022Crypto.aeadDecryptCiphertext(sealed, key, nonce, null)
    }

    fun encodeAddress(host: String?, port: Int): ByteArray? {
        if (host.isNullOrEmpty() || port < 0 || port > 65535) return null
        var rawHost: String = host
        // Brackets are stripped so that "[::1]" is encoded as an IPv6 literal rather than as a
        // name.
        if (rawHost.startsWith("[") && rawHost.endsWith("]") && rawHost.length > 2) {
            rawHost = rawHost.substring(1, rawHost.length - 1)
        }
        val ipv4 = literalIPv4(rawHost)
        val ipv6 = if (ipv4 == null) literalIPv6(rawHost) else null
        return ByteArrayOutputStream().run {
            when {
                ipv4 != null -> {
                    write(0x01)
                    write(ipv4)
                }
                ipv6 != null -> {
                    write(0x04)
                    write(ipv6)
                }
                else -> {
                    val bytes = rawHost.toByteArray(Charsets.UTF_8)
                    // A name must be 1 to 255 UTF-8 bytes to fit its length byte. The return null
                    // here leaves encodeAddress itself.
                    if (bytes.isEmpty() || bytes.size > 255) return null
                    write(0x03)
                    write(bytes.size)
                    write(bytes)
                }
            }
            write(port ushr 8)
            write(port and 0xff)
            toByteArray()
        }
    }

    fun parseAddress(data: ByteArray, offset: Int): KLMonoMangoAddress? {
        if (offset >= data.size) return null
        val type = data[offset].toInt() and 0xff
        val host: String
        val portOffset: Int
        when (type) {
            0x01 -> {
                // Minimum sizes: IPv4 needs the tag, 4 bytes and the port (7). A name needs 2
                // bytes plus its length plus 2. IPv6 needs 19. The returned offset points just
                // past the port, where the payload begins.
                if (data.size < offset + 7) return null
                host = formatIPv4(data, offset + 1)
                portOffset = offset + 5
            }
            0x03 -> {
                if (data.size < offset + 2) return null
                val length = data[offset + 1].toInt() and 0xff
                // Zero-length names are rejected, just as encodeAddress refuses them.
                if (length == 0 || data.size < offset + 2 + length + 2) return null
                host = strictUTF8(data, offset + 2, length) ?: return null
                portOffset = offset + 2 + length
            }
            0x04 -> {
                if (data.size < offset + 19) return null
                host = formatIPv6(data.copyOfRange(offset + 1, offset + 17))
                portOffset = offset + 17
            }
            else -> return null
        }
        return KLMonoMangoAddress(host, readUInt16(data, portOffset), portOffset + 2)
    }

    internal fun draw(draw: ((Int) -> Int)?, upperBound: Int): Int {
        // A supplied draw function is clamped to 0..upperBound. Otherwise the draw is uniform over
        // 0..upperBound inclusive, so an upperBound of 0 always gives 0.
        return if (draw != null) minOf(maxOf(draw(upperBound), 0), upperBound) else random.nextInt(upperBound + 1)
    }

    internal fun appendUInt16(out: java.io.ByteArrayOutputStream, value: Int) {
        // Only the low 16 bits of the value are written.
        out.write((value ushr 8) and 0xff)
        out.write(value and 0xff)
    }

    @Throws(IOException::class)
    internal fun appendUInt64(out: java.io.ByteArrayOutputStream, value: Long) {
        out.write(KLSS2022Crypto.uint64BE(value))
    }

    internal fun readUInt16(bytes: ByteArray, offset: Int): Int {
        // The caller must make sure that offset + 1 is inside the array.
        return ((bytes[offset].toInt() and 0xff) shl 8) or (bytes[offset + 1].toInt() and 0xff)
    }

    internal fun readUInt64(bytes: ByteArray, offset: Int): Long {
        return KLSS2022Crypto.readUInt64BE(bytes, offset)
    }

    private fun literalIPv4(host: String): ByteArray? {
        if (!KLUtils.isIPv4(host)) return null
        val fields = host.split(".")
        // This requires exactly four dot-separated fields before indexing them.
        if (fields.size != 4) return null
        // toByte keeps the low 8 bits, so "255" becomes byte 0xFF.
        return ByteArray(4) { index -> fields[index].toInt().toByte() }
    }

    private fun literalIPv6(host: String): ByteArray? {
        // Zone IDs such as "%eth0" are rejected because the 16-byte form has no room for them.
        if (host.contains('%') || !KLUtils.isIPv6(host)) return null
        return try {
            val address = InetAddress.getByName(host)
            when (address) {
                is Inet4Address -> ByteArray(10) + byteArrayOf(0xff.toByte(), 0xff.toByte()) + address.address
                else -> address.address.takeIf { it.size == 16 }
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun strictUTF8(bytes: ByteArray, offset: Int, length: Int): String? {
        return try {
            // REPORT makes malformed or unmappable bytes throw instead of being replaced, so such
            // a name comes back as null.
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(java.nio.ByteBuffer.wrap(bytes, offset, length))
                .toString()
        } catch (_: CharacterCodingException) {
            null
        }
    }

    /**
     * Formats the four bytes starting at index v as decimal dotted text.
     */
    private fun formatIPv4(d: ByteArray, v: Int) = (0..3).joinToString(".") { c -> (d[v +c].toInt() and 0xFF).toString() }
    
    // Compresses the longest run of at least two zero groups; IPv4-compatible and
    // IPv4-mapped tails are written in dotted form.
    private fun formatIPv6(d: ByteArray) = buildString { val g = IntArray(8) { ((d[it*2].toInt() and 0xFF) shl 8) or (d[it*2+1].toInt() and 0xFF) }; var s = -1; var l = 0; var i = 0; while (i < 8) { if (g[i] == 0) { val e = (i until 8).takeWhile{ g[it] == 0 }.lastOrNull()?.plus(1) ?: i; if (e - i > l) { l = e - i; s = i }; i = e } else i++ }; if (l < 2) s = -1; i = 0; while (i < 8) { if (i == s) { append(':'); if (s + l == 8) append(':'); i += l; continue }; if (i != 0) append(':'); if (i == 6 && s == 0 && (l == 6 || (l == 7 && g[7] != 1) || (l == 5 && g[5] == 0xFFFF))) { append(formatIPv4(d, 12)); break }; append(Integer.toHexString(g[i])); i++ } }
}
