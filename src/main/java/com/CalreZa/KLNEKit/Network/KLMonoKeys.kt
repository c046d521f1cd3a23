/*
 * Derives keys for one user from a server pre-shared key and a user pre-shared key. Each derived
 * key is KLMonoCodec.hmacSHA256 keyed by a PSK over the text "<dialect label> <purpose>". Four
 * keys come from the user PSK and the hint root key comes from the server PSK. Instances come only
 * from create, which rejects null or empty keys, and hintForSessionID combines both PSKs into a
 * short session hint.
 */
package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.AdapterSocket.Shadowsocks2022.KLSS2022Crypto

internal class KLMonoKeys private constructor(
    serverPSK: ByteArray,
    userPSK: ByteArray,
    val dialect: KLMonoDialect
) {
    /**
     * Both PSKs are copied, so later changes to the caller's arrays leave the stored keys
     * unchanged.
     */
    val serverPSK: ByteArray = serverPSK.copyOf()
    val userPSK: ByteArray = userPSK.copyOf()
    val controlKey: ByteArray
    val bodyKey: ByteArray
    val responseKey: ByteArray
    val endKey: ByteArray
    val userID: ByteArray
    /**
     * Used only by hintForSessionID, so hints depend on the server PSK as well as the user ID.
     */
    private val hintRootKey: ByteArray

    init {
        this.controlKey = labelledKey(userPSK, dialect, "control")
        this.bodyKey = labelledKey(userPSK, dialect, "body")
        this.responseKey = labelledKey(userPSK, dialect, "response")
        this.endKey = labelledKey(userPSK, dialect, "end")
        this.userID = KLSS2022Crypto.hashPrefixForKey(userPSK)
        this.hintRootKey = labelledKey(serverPSK, dialect, "user hint")
    }

    fun hintForSessionID(sessionID: String?): String? {
        if (sessionID == null || sessionID.isEmpty()) return null

        val digest = KLMonoCodec.hmacSHA256(hintRootKey, sessionID.toByteArray(Charsets.UTF_8))
        // The HMAC digest is block-encrypted under userID, and the hint is null if encryption
        // fails or does not yield exactly 16 bytes.
        val encrypted = KLSS2022Crypto.aesBlockEncrypt(userID, digest) ?: return null
        return if (encrypted.size == 16) KLMonoCodec.base64URLString(encrypted) else null
    }

    companion object {
        fun create(serverPSK: ByteArray?, userPSK: ByteArray?, dialect: KLMonoDialect = KLMonoDialect.Papaya): KLMonoKeys? {
            if (serverPSK == null || userPSK == null || serverPSK.isEmpty() || userPSK.isEmpty()) return null
            return KLMonoKeys(serverPSK, userPSK, dialect)
        }

        /**
         * For example, purpose "body" hashes the UTF-8 bytes of the dialect label, one space, then
         * "body".
         */
        private fun labelledKey(key: ByteArray, dialect: KLMonoDialect, purpose: String): ByteArray {
            return KLMonoCodec.hmacSHA256(
                key,
                "${dialect.label} $purpose".toByteArray(Charsets.UTF_8)
            )
        }
    }
}
