/*
 * Seals and opens byte arrays with AES-128-GCM under one key, advancing a counter nonce after each
 * call.
 */
package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.AdapterSocket.Shadowsocks2022.KLSS2022Crypto

internal class KLMonoMangoStreamCipher(private val key: ByteArray) {
    /**
     * Starts at zero, is shared by seal and open, and advances even when a call returns null, so
     * the peer must call in matching order.
     */
    private val nonce = ByteArray(12)

    fun seal(plain: ByteArray): ByteArray? =
        KLMonoMangoWire.aes128GCMSeal(plain, key, nonce).also {
            KLSS2022Crypto.incrementNonce(nonce)
        }

    fun open(sealed: ByteArray): ByteArray? =
        KLMonoMangoWire.aes128GCMOpen(sealed, key, nonce).also {
            KLSS2022Crypto.incrementNonce(nonce)
        }
}
