/*
 * Describes the fixed parameters of each Shadowsocks 2022 cipher method: key, salt and nonce
 * lengths, plus flags for identity headers and the UDP separate header. methodWithName is the
 * lookup from a configured name. It builds a new instance for each of the three recognised names
 * and returns null for anything else. Other code reads these fields to size subkeys, nonces and
 * salts and to choose between the AES-GCM and ChaCha code paths.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Shadowsocks2022

import java.util.Locale

class KLSS2022Method {
    val name: String
    val keyLength: Int
    val saltLength: Int
    val tcpNonceLength: Int
    val udpNonceLength: Int
    val supportsIdentityHeaders: Boolean
    val usesUDPSeparateHeader: Boolean
    val isChacha20Poly1305: Boolean

    constructor(
        name: String,
        keyLength: Int,
        tcpNonceLength: Int,
        udpNonceLength: Int,
        supportsIdentityHeaders: Boolean,
        usesUDPSeparateHeader: Boolean,
    ) {
        this.name = name
        this.keyLength = keyLength
        // The salt length always equals the key length: 16 bytes for aes-128-gcm and 32 bytes for
        // the other two methods.
        saltLength = keyLength
        this.tcpNonceLength = tcpNonceLength
        this.udpNonceLength = udpNonceLength
        this.supportsIdentityHeaders = supportsIdentityHeaders
        this.usesUDPSeparateHeader = usesUDPSeparateHeader
        // The flag compares the exact lowercase name. Instances from methodWithName always carry
        // the canonical lowercase spelling.
        isChacha20Poly1305 = name == "2022-blake3-chacha20-poly1305"
    }

    companion object {
        /**
         * Lowercasing with Locale.ROOT lets "2022-BLAKE3-AES-128-GCM" match whatever the default
         * locale is. The ChaCha entry's 24-byte UDP nonce routes UDP through XChaCha20-Poly1305.
         */
        fun methodWithName(name: String): KLSS2022Method? = when (name.lowercase(Locale.ROOT)) {
            "2022-blake3-aes-128-gcm" -> KLSS2022Method(
                name = "2022-blake3-aes-128-gcm",
                keyLength = 16,
                tcpNonceLength = 12,
                udpNonceLength = 12,
                supportsIdentityHeaders = true,
                usesUDPSeparateHeader = true,
            )

            "2022-blake3-aes-256-gcm" -> KLSS2022Method(
                name = "2022-blake3-aes-256-gcm",
                keyLength = 32,
                tcpNonceLength = 12,
                udpNonceLength = 12,
                supportsIdentityHeaders = true,
                usesUDPSeparateHeader = true,
            )

            "2022-blake3-chacha20-poly1305" -> KLSS2022Method(
                name = "2022-blake3-chacha20-poly1305",
                keyLength = 32,
                tcpNonceLength = 12,
                udpNonceLength = 24,
                supportsIdentityHeaders = false,
                usesUDPSeparateHeader = false,
            )

            else -> null
        }

        /**
         * Builds and discards an instance only to test the name.
         */
        fun isSupportedMethod(name: String): Boolean = methodWithName(name) != null
    }
}
