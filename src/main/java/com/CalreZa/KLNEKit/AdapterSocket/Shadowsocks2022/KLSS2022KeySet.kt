/*
 * Turns a colon-separated list of base64 keys into the ordered key list for one Shadowsocks 2022
 * configuration. The constructor derives roles from order: the first key is the header key, the
 * last is the user key, and every adjacent pair yields an identity header when the method supports
 * them. keySetWithPassword checks each segment's encoding and length against the method before
 * building the set, and returns null for any bad input.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Shadowsocks2022

import com.CalreZa.KLNEKit.AdapterSocket.Shadowsocks2022.KLSS2022CryptoKt.contextOrDefault
import java.util.Base64

class KLSS2022KeySet {
    val method: KLSS2022Method
    val keys: List<ByteArray>
    val userKey: ByteArray
    val headerKey: ByteArray
    val hasIdentityHeaders: Boolean
    val identityHeaderCount: Int
    val identitySubkeyContext: String
    val sessionSubkeyContext: String

    constructor(
        keys: List<ByteArray>,
        method: KLSS2022Method,
        identitySubkeyContext: String? = null,
        sessionSubkeyContext: String? = null,
    ) {
        this.method = method
        this.keys = keys
        // With a single key, userKey and headerKey are the same array.
        userKey = keys.last()
        headerKey = keys.first()
        // Requires at least two keys, so a single-key set never emits identity headers.
        hasIdentityHeaders = method.supportsIdentityHeaders && keys.size > 1
        // There is one header for each key after the first: three keys give two headers.
        identityHeaderCount = if (hasIdentityHeaders) keys.size - 1 else 0
        this.identitySubkeyContext = contextOrDefault(identitySubkeyContext, "shadowsocks 2022 identity subkey")
        this.sessionSubkeyContext = contextOrDefault(sessionSubkeyContext, "shadowsocks 2022 session subkey")
    }

    companion object {
        fun keySetWithPassword(password: String?, method: KLSS2022Method?, identitySubkeyContext: String? = null, sessionSubkeyContext: String? = null): KLSS2022KeySet? {
            if (password.isNullOrEmpty() || method == null) return null
            val keys = ArrayList<ByteArray>()
            // "A:B" yields two keys. An empty segment, as in "A::B" or a trailing colon, rejects
            // the whole password.
            for (encoded in password.split(":")) {
                if (encoded.isEmpty()) return null
                // Tries the URL-safe alphabet first and the standard alphabet second. Either must
                // decode to exactly keyLength bytes.
                var decoded = decodeKey(encoded, method.keyLength, true)
                if (decoded == null) {
                    decoded = decodeKey(encoded, method.keyLength, false)
                    if (decoded == null) return null
                }
                keys.add(decoded)
            }
            // ChaCha accepts only a single key, matching its lack of identity-header support.
            if (method.isChacha20Poly1305 && keys.size > 1) return null
            if (keys.isEmpty()) return null
            return KLSS2022KeySet(keys, method, identitySubkeyContext, sessionSubkeyContext)
        }

        private fun decodeKey(encoded: String, keyLength: Int, urlSafe: Boolean): ByteArray? {
            return try {
                val decoder = if (urlSafe) Base64.getUrlDecoder() else Base64.getDecoder()
                // The decode is discarded when the length does not match, so a 16-byte key given
                // for aes-256-gcm returns null.
                decoder.decode(encoded).takeIf { it.size == keyLength }
            } catch (e: IllegalArgumentException) {
                null
            }
        }
    }
}
