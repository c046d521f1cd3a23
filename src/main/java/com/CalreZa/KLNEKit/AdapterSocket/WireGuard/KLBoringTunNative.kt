/*
 * Generates X25519 key pairs encoded as standard Base64 and checks that a Base64 string decodes to
 * a usable 32-byte key. It also holds named result codes and a packet size limit used as constants
 * elsewhere. generateKeyPair and validateBase64Key share no state and can be called in any order.
 */
package com.CalreZa.KLNEKit.AdapterSocket.WireGuard

import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.crypto.X25519
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.noise.DataExtensions
import java.io.File
import java.util.Base64

object KLBoringTunNative {
    fun isAvailable(): Boolean = true

    internal fun bundledLibraryRelativePath(osName: String, archName: String): String? = null

    internal fun nativeLibraryCandidates(
        relativePath: String,
        workingDirectory: File = File(System.getProperty("user.dir")),
        codeSource: File? = codeSourceLocation()
    ): List<File> = emptyList()

    fun generateKeyPair(): KLBoringTunKeyPair {
        // The first element is used as the private key and the second as the public key.
        val keys = X25519.generateKeyPair()
        val encoder = Base64.getEncoder()
        return KLBoringTunKeyPair(
            privateKey = encoder.encodeToString(keys.first),
            publicKey = encoder.encodeToString(keys.second)
        )
    }

    fun validateBase64Key(key: String): Boolean {
        // Surrounding whitespace is trimmed, and a decoding exception for malformed Base64 becomes
        // false.
        val keyBytes = runCatching { Base64.getDecoder().decode(key.trim()) }.getOrNull() ?: return false
        // Accepts only 32-byte keys, the X25519 key length, and rejects any key whose bytes are
        // all zero.
        return keyBytes.size == 32 && !DataExtensions.isAllZero(keyBytes)
    }

    const val WIREGUARD_DONE = 0
    const val WRITE_TO_NETWORK = 1
    const val WIREGUARD_ERROR = 2
    const val WRITE_TO_TUNNEL_IPV4 = 4
    const val WRITE_TO_TUNNEL_IPV6 = 6
    const val MAX_WIREGUARD_PACKET_SIZE = 65600

    private fun codeSourceLocation(): File? = null
}
