/*
 * Generates X25519 key pairs and converts 32-byte keys between raw bytes, Base64 and lowercase
 * hex. It also builds a per-type account string from a SHA-256 of a canonicalised control-server
 * URL. The decoders return null on malformed or wrong-length input instead of throwing.
 * KLTailscaleKeyPair calls back into the encoders for its derived string properties.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.crypto.X25519
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import org.bouncycastle.crypto.generators.X25519KeyPairGenerator
import org.bouncycastle.crypto.params.X25519KeyGenerationParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

object KLTailscaleKey {
    
    private val base64Encoder = Base64.getEncoder()
    private val base64Decoder = Base64.getDecoder()
    private val hexChars = "0123456789abcdef".toCharArray()

    fun generate(type: KLTailscaleKeyType): KLTailscaleKeyPair {
        return when (type) {
            // Node and Machine keys come from the BoringTun X25519 helper. Disco keys come from
            // Bouncy Castle, seeded with a fresh SecureRandom. Both paths yield raw private and
            // public byte arrays.
            KLTailscaleKeyType.Node, KLTailscaleKeyType.Machine -> generateViaBoringTun(type)
            KLTailscaleKeyType.Disco -> generateViaBouncyCastle(type)
        }
    }

    fun encodeBase64(bytes: ByteArray): String =
        base64Encoder.encodeToString(bytes)

    /**
     * Each byte becomes two lowercase characters, high nibble first. For example, 0xAB gives v =
     * 171, 171 ushr 4 = 10 gives 'a', and 171 and 15 = 11 gives 'b'.
     */
    fun encodeHex(bytes: ByteArray): String {
        val hex = CharArray(bytes.size * 2)
        for (i in bytes.indices) {
            val v = bytes[i].toInt() and 0xFF
            hex[i * 2] = hexChars[v ushr 4]
            hex[i * 2 + 1] = hexChars[v and 0x0F]
        }
        return String(hex)
    }

    /**
     * Surrounding whitespace is trimmed first. Invalid Base64 is caught by runCatching, and any
     * decoded length other than 32 bytes also yields null.
     */
    fun decodeBase64(encoded: String?): ByteArray? {
        if (encoded == null) return null
        val trimmed = encoded.trim()
        return runCatching { base64Decoder.decode(trimmed) }
            .getOrNull()
            ?.asExactKey32()
    }

    fun decodeHex(encoded: String?): ByteArray? {
        if (encoded == null) return null
        // Both case and surrounding whitespace are normalised, so uppercase input is accepted.
        val trimmed = encoded.lowercase().trim()
        if (trimmed.length != 64) return null
        // Every character is validated before decoding, so hexVal cannot throw inside the loop
        // below.
        for (c in trimmed) {
            if (c !in '0'..'9' && c !in 'a'..'f') return null
        }
        val out = ByteArray(32)
        for (i in 0 until 32) {
            out[i] = ((hexVal(trimmed[i * 2]) shl 4) or hexVal(trimmed[i * 2 + 1])).toByte()
        }
        return out
    }

    fun decodePrefixedHex(prefixed: String): ByteArray? {
        // Everything up to and including the first colon is dropped. The prefix itself is not
        // checked against any key type.
        val colon = prefixed.indexOf(':')
        return decodeHex(if (colon >= 0) prefixed.substring(colon + 1) else prefixed)
    }

    fun prefixedHex(type: KLTailscaleKeyType, raw: ByteArray): String =
        "${type.prefix}${encodeHex(raw)}"

    fun accountForType(type: KLTailscaleKeyType, controlServer: String): String {
        val data = canonicalControlServerIdentity(controlServer).toByteArray(Charsets.UTF_8)
        val digest = MessageDigest.getInstance("SHA-256").digest(data)
        val stableID = digest.joinToString(separator = "") { "%02x".format(it) }
        return "tailscale.${type.name.lowercase()}.$stableID"
    }

    fun canonicalControlServerIdentity(controlServer: String): String {
        val normalized = controlServer.trim()
        val uri = runCatching { URI(normalized) }.getOrNull()
        val scheme = uri?.scheme?.lowercase()
        val host = uri?.host?.lowercase()

        // A string without a scheme, such as "example.com", parses with a null host. It falls back
        // to "raw:example.com".
        if (uri == null || scheme.isNullOrEmpty() || host.isNullOrEmpty()) {
            return "raw:" + normalized.lowercase()
        }

        val isDefaultPort =
            (scheme == "https" && uri.port == 443) ||
                (scheme == "http" && uri.port == 80)
        val displayHost =
            if (host.contains(":")) {
                "[$host]"
            } else {
                host
            }

        val out = StringBuilder(scheme + "://" + displayHost)
        if (uri.port > 0 && !isDefaultPort) {
            out.append(":")
                .append(uri.port)
        }
        val path = uri.rawPath
        out.append(
            if (path.isNullOrEmpty()) {
                "/"
            } else {
                path
            },
        )
        val query = uri.rawQuery
        if (query.isNullOrEmpty().not()) {
            out.append("?")
                .append(query)
        }
        return out.toString()
    }

    fun fromPrivateKey(privateRaw: ByteArray, type: KLTailscaleKeyType): KLTailscaleKeyPair {
        // Throws IllegalArgumentException for any length other than 32.
        require(privateRaw.size == 32) { "private key must be 32 bytes" }
        val priv = X25519PrivateKeyParameters(privateRaw, 0)
        val pub = priv.generatePublicKey()
        return KLTailscaleKeyPair(
            type = type,
            privateRaw = privateRaw.copyOf(),
            publicRaw = pub.encoded,
        )
    }

    private fun generateViaBoringTun(type: KLTailscaleKeyType): KLTailscaleKeyPair {
        val (privateRaw, publicRaw) = X25519.generateKeyPair()
        return KLTailscaleKeyPair(type = type, privateRaw = privateRaw, publicRaw = publicRaw)
    }

    private fun generateViaBouncyCastle(type: KLTailscaleKeyType): KLTailscaleKeyPair {
        val gen = X25519KeyPairGenerator()
        gen.init(X25519KeyGenerationParameters(SecureRandom()))
        val keyPair = gen.generateKeyPair()
        val priv = keyPair.private as X25519PrivateKeyParameters
        val pub = keyPair.public as X25519PublicKeyParameters
        return KLTailscaleKeyPair(
            type = type,
            privateRaw = priv.encoded,
            publicRaw = pub.encoded,
        )
    }

    /**
     * Returns the same array, not a copy.
     */
    private fun ByteArray.asExactKey32(): ByteArray? =
        if (size == 32) this else null

    private fun hexVal(c: Char): Int = when (c) {
        in '0'..'9' -> c - '0'
        in 'a'..'f' -> c - 'a' + 10
        else -> throw IllegalArgumentException("not hex: $c")
    }
}
