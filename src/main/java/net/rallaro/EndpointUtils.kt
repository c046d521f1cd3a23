/*
 * Parses, checks and rewrites endpoint text of the form password@host:port, and also computes a
 * Poly1305 tag. stripCredentials and extractPassword split the text at its last '@', and the other
 * endpoint methods build on them together with getHost and getPort. validateEndpoint checks the
 * port, then the password, then the host, and returns the first ConfigError it finds or null.
 * poly1305Mac shares only the little-endian helpers with the rest and keeps no state between
 * calls.
 */
package net.rallaro

import app.converter.ConfigError
import net.elrara.getHost
import net.elrara.getPort
import net.elrara.isLoopbackHost
import java.net.InetAddress

/**
 * Utilities for endpoint parsing and validation.
 */
internal object EndpointUtils {

    /**
     * Rejects blank text and any endpoint whose host, with credentials removed, isLoopbackHost
     * reports as loopback. Everything else passes with no further checks.
     */
    fun isValidEndpoint(endpoint: String): Boolean {
        if (endpoint.isBlank()) return false

        if (isLoopbackHost(normalizeHost(endpoint))) return false

        return true
    }

    /**
     * Everything after the last '@' is kept, so "a@b@host:1" gives "host:1". Text without an '@'
     * comes back only trimmed.
     */
    fun stripCredentials(endpoint: String): String {
        val endpoint = endpoint.trim()

        val i = endpoint.lastIndexOf('@')
        if (i < 0) return endpoint

        return endpoint.substring(i + 1)
    }

    /**
     * Keeps the accumulator h and the clamped r as five 26-bit limbs held in Long values, which
     * leaves the limb products well inside a Long. An empty message skips the loop and leaves h at
     * zero, so the tag is just s.
     */
    internal fun poly1305Mac(key: ByteArray, message: ByteArray): ByteArray {
        // Requires 32-byte key
        require(key.size == 32) { "The key length in bytes must be 32." }

        // Clamp "r"
        val r0 = readUInt32LE(0, key) and 0x03ffffffL
        val r1 = (readUInt32LE(3, key) shr 2) and 0x03ffff03L
        val r2 = (readUInt32LE(6, key) shr 4) and 0x03ffc0ffL
        val r3 = (readUInt32LE(9, key) shr 6) and 0x03f03fffL
        val r4 = (readUInt32LE(12, key) shr 8) and 0x000fffffL

        // Because 2^130 is congruent to 5 modulo p, products that land at or above bit 130 are
        // folded back by multiplying with r times 5.
        val s1 = r1 * 5
        val s2 = r2 * 5
        val s3 = r3 * 5
        val s4 = r4 * 5

        var h0 = 0L
        var h1 = 0L
        var h2 = 0L
        var h3 = 0L
        var h4 = 0L

        val block = ByteArray(17)
        var mOff = 0

        while (mOff < message.size) {
            val max = 16.coerceAtMost(message.size - mOff)
            System.arraycopy(message, mOff, block, 0, max)
            // The 0x01 marker follows the message bytes. For a full 16-byte block it lands in
            // block[16], and it becomes bit 128 through the shl 24 on the limb that starts at bit
            // 104.
            block[max] = 0x01
            if (max != 16) {
                java.util.Arrays.fill(block, max + 1, 17, 0x00)
            }
            mOff += 16

            h0 += readUInt32LE(0, block) and 0x03ffffffL
            h1 += (readUInt32LE(3, block) shr 2) and 0x03ffffffL
            h2 += (readUInt32LE(6, block) shr 4) and 0x03ffffffL
            h3 += (readUInt32LE(9, block) shr 6) and 0x03ffffffL
            h4 += (readUInt32LE(12, block) shr 8 and 0x03ffffffL) or (block[16].toLong() shl 24)

            // h *= r
            val d0 = h0 * r0 + h1 * s4 + h2 * s3 + h3 * s2 + h4 * s1
            val d1 = h0 * r1 + h1 * r0 + h2 * s4 + h3 * s3 + h4 * s2 + (d0 shr 26)
            val d2 = h0 * r2 + h1 * r1 + h2 * r0 + h3 * s4 + h4 * s3 + (d1 shr 26)
            val d3 = h0 * r3 + h1 * r2 + h2 * r1 + h3 * r0 + h4 * s4 + (d2 shr 26)
            val d4 = h0 * r4 + h1 * r3 + h2 * r2 + h3 * r1 + h4 * r0 + (d3 shr 26)

            h4 = d4 and 0x03ffffffL
            // The carry out of d4 sits at bit 130 and re-enters h0 multiplied by 5. Any overflow
            // of h0 past 26 bits then moves into h1.
            val carry = (d4 shr 26) * 5 + (d0 and 0x03ffffffL)
            h2 = d2 and 0x03ffffffL
            h3 = d3 and 0x03ffffffL
            h0 = carry and 0x03ffffffL
            h1 = (d1 and 0x03ffffffL) + (carry shr 26)
        }

        // h %= p

        var l: Long

        l = h1 + (h0 shr 26)
        h0 = (h0 and 0x03ffffffL)
        h1 = l and 0x03ffffffL
        l = h2 + (l shr 26)
        h2 = l and 0x03ffffffL
        l = h3 + (l shr 26)
        h3 = l and 0x03ffffffL
        l = h4 + (l shr 26)
        h4 = l and 0x03ffffffL
        h0 += (l shr 26) * 5
        h1 += h0 shr 26
        h0 = (h0 and 0x03ffffffL)

        // Test whether h >= p = 2^130 - 5 by computing (h + 5) - 2^130
        var f0 = h0 + 5
        var f1 = h1 + (f0 shr 26)
        var f2 = h2 + (f1 shr 26)
        var f3 = h3 + (f2 shr 26)
        var f4 = h4 + (f3 shr 26) - 0x04000000L

        // Keep h when h < p, otherwise take h - p
        val g = f4 shr 63
        // g is all ones when f4 went negative, which means h < p, and zero otherwise. The masks
        // therefore pick h or h - p without a branch.
        val g2 = g.inv()
        h0 = (h0 and g) or (f0 and 0x03ffffffL and g2)
        h1 = (h1 and g) or (f1 and 0x03ffffffL and g2)
        h2 = (h2 and g) or (f2 and 0x03ffffffL and g2)
        h3 = (h3 and g) or (f3 and 0x03ffffffL and g2)
        h4 = (h4 and g) or (f4 and g2)

        // Key bytes 16 to 31 form s. Below, the five 26-bit limbs are repacked into four 32-bit
        // words while s is added, each carry moving up a word. The carry out of the top word is
        // dropped, which gives the reduction mod 2^128.
        var s0 = readUInt32LE(16, key) and 0xFFFFFFFFL
        var s1x = readUInt32LE(20, key) and 0xFFFFFFFFL
        var s2x = readUInt32LE(24, key) and 0xFFFFFFFFL
        val s3x = readUInt32LE(28, key) and 0xFFFFFFFFL

        // h = (h + s) % 2^128

        l = ((h0 or (h1 shl 26)) and 0xFFFFFFFFL) + s0
        h0 = l and 0xFFFFFFFFL
        l = (((h1 shr 6) or (h2 shl 20)) and 0xFFFFFFFFL) + s1x + (l shr 32)
        h1 = l and 0xFFFFFFFFL
        l = (((h2 shr 12) or (h3 shl 14)) and 0xFFFFFFFFL) + s2x + (l shr 32)
        h2 = l and 0xFFFFFFFFL
        l = (((h3 shr 18) or (h4 shl 8)) and 0xFFFFFFFFL) + s3x + (l shr 32)
        h3 = l and 0xFFFFFFFFL

        val out = ByteArray(16)
        var bufOff = 0
        writeUInt32LE(bufOff, out, h0)
        bufOff += 4
        writeUInt32LE(bufOff, out, h1)
        bufOff += 4
        writeUInt32LE(bufOff, out, h2)
        bufOff += 4
        writeUInt32LE(bufOff, out, h3)

        return out
    }

    fun normalizeHost(endpoint: String): String =
        getHost(stripCredentials(endpoint))

    fun validateEndpoint(
        endpoint: String,
        isValidationEnabled: Boolean,
    ): ConfigError? {
        // Validation is skipped unless enabled.
        if (!isValidationEnabled) return null

        // The port is read from text without credentials, so a ':' inside the password never
        // reaches getPort. A port such as "0", or one that is not a number, gives PortInvalid.
        val port = getPort(stripCredentials(endpoint))
        val portNum = port.trim().toIntOrNull()
        if (portNum == null || portNum !in 1..65535) {
            return ConfigError.PortInvalid
        }

        val password = extractPassword(endpoint)
        if (password.isBlank()) {
            return ConfigError.PasswordRequired
        }

        val host = normalizeHost(endpoint)
        if (!host.isValidHost(extractPassword(endpoint))) {
            return ConfigError.HostInvalid
        }

        return null
    }

    private fun writeUInt32LE(offset: Int, buffer: ByteArray, value: Long) {
        var v = value
        repeat(4) { i ->
            buffer[offset + i] = (v and 0xFF).toByte()
            v = v shr 8
        }
    }

    /**
     * Each byte is masked to 0..255 before shifting so that sign extension cannot set higher bits.
     * The value is therefore unsigned in the low 32 bits.
     */
    private fun readUInt32LE(offset: Int, buffer: ByteArray): Long {
        val b0 = buffer[offset].toLong() and 0xFF
        val b1 = buffer[offset + 1].toLong() and 0xFF
        val b2 = buffer[offset + 2].toLong() and 0xFF
        val b3 = buffer[offset + 3].toLong() and 0xFF
        return (b0 or (b1 shl 8) or (b2 shl 16) or (b3 shl 24))
    }

    fun withPassword(endpoint: String, password: String): String {
        var clean = stripCredentials(endpoint)
        if (clean.isEmpty()) clean = ""
        if (password.isEmpty()) return clean
        return "$password@$clean"
    }

    fun String.isValidHost(
        password: String? = null
    ): Boolean {
        val host = this.trim()
        if (host.isEmpty()) return false
        if (password != null && host == password) return false

        // Allow bracketed IPv6 literal: [2001:db8::1]
        val unwrapped =
            if (host.startsWith("[") && host.endsWith("]") && host.length > 2) {
                host.substring(1, host.length - 1)
            } else {
                host
            }

        // Disallow whitespace
        if (unwrapped.any { it.isWhitespace() }) return false

        // URL-ish / credential-ish
        if (unwrapped.contains('/') || unwrapped.contains('@')) return false

        // IPv6-like (must contain ':'), parse to validate
        if (unwrapped.contains(':')) {
            // Any text containing ':' is accepted only when InetAddress.getByName succeeds on it,
            // and the IPv4 and hostname checks below are then skipped.
            return runCatching { InetAddress.getByName(unwrapped) }.isSuccess
        }

        // IPv4-like (exactly four dot-separated parts)
        val parts = unwrapped.split('.')
        if (parts.size == 4) {
            for (p in parts) {
                if (p.isEmpty() || p.length > 3) return false
                if (!p.all { it.isDigit() }) return false
                val n = p.toIntOrNull() ?: return false
                if (n !in 0..255) return false
            }
            return true
        }

        // A digits-only string is not a hostname
        if (unwrapped.all { it.isDigit() }) return false

        // Hostname
        if (unwrapped.length > 253) return false
        // Other part counts fall through to the label checks, so "1.2.3" passes as a hostname made
        // of three digit labels.
        val labels = unwrapped.split('.')
        if (labels.isEmpty()) return true

        for (label in labels) {
            if (label.isEmpty() || label.length > 63) return false
            // must start/end alnum
            if (!label.first().isLetterOrDigit() || !label.last().isLetterOrDigit()) return false
            // allowed chars inside label
            for (c in label) {
                if (!(c.isLetterOrDigit() || c == '-')) return false
            }
        }

        return true
    }

    fun normalizeEndpoint(endpoint: String, useLocal: Boolean): String {
        if (endpoint.isBlank()) {
            val defaultHost = if (useLocal) "0.0.0.0" else ""
            return ("$defaultHost:6377")
        }

        val password = extractPassword(endpoint)
        val originalHost = normalizeHost(endpoint)
        val base =
            if (originalHost.isValidHost(password) && (isLoopbackHost(originalHost) == !useLocal)) {
                originalHost
            } else {
                if (useLocal) "0.0.0.0" else ""
            }

        val port = getPort(stripCredentials(endpoint))
        return withPassword("$base:$port", password)
    }

    /**
     * For "user:pw@host:1" the credentials part is "user:pw" and the result is "pw". Without a ':'
     * the whole part is the password, and without an '@' the result is empty.
     */
    fun extractPassword(endpoint: String): String {
        val ep = endpoint.trim()

        // No credentials part => no password
        val atIdx = ep.lastIndexOf('@')
        if (atIdx < 0) return ""

        val creds = ep.substring(0, atIdx)

        // Password is what's after the first ':'
        return creds.substringAfter(':', missingDelimiterValue = creds)
    }
}
