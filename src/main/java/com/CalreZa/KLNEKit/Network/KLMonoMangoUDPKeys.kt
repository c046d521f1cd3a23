/*
 * Derives one user's 16-byte UDP keys from a 16-byte header seed and a 16-byte pre-shared key.
 * create returns null for null input or any other size. Body subkeys come from the pre-shared key
 * joined with a session ID.
 */
package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.AdapterSocket.Shadowsocks2022.KLSS2022Crypto

class KLMonoMangoUDPKeys private constructor(
    headerSeed: ByteArray,
    psk: ByteArray,
) {
    val userPSK: ByteArray = psk.copyOf()

    // Client headers and server reply headers use keys derived under separate labels.
    val headerKey: ByteArray = KLMonoMangoWire.kdf("mango v1 udp header key", headerSeed)
    val replyHeaderKey: ByteArray = KLMonoMangoWire.kdf("mango v1 udp reply header key", psk)
    /**
     * sealClientPacket XORs the first 16 bytes of this value into the opening block.
     */
    val userID: ByteArray = KLSS2022Crypto.hashPrefixForKey(psk)

    fun sessionSubkeyForSessionID(sessionID: ByteArray): ByteArray =
        KLMonoMangoWire.kdf("mango v1 udp session subkey", userPSK + sessionID)

    companion object {
        fun create(headerSeed: ByteArray?, psk: ByteArray?): KLMonoMangoUDPKeys? {
            if (headerSeed == null || psk == null || psk.size != 16 || headerSeed.size != 16) return null
            return KLMonoMangoUDPKeys(headerSeed, psk)
        }
    }
}
