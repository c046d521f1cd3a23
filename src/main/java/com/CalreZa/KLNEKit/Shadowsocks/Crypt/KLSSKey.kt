package com.CalreZa.KLNEKit.Shadowsocks.Crypt

import java.security.MessageDigest
import javax.crypto.SecretKey

/**
 * The Shadowsocks master key: EVP_BytesToKey with MD5 and no salt stretches the password to
 * keyLength bytes (D1 = MD5(password), Dn = MD5(Dn-1 || password)).
 */
class KLSSKey(password: String?, keyLength: Int) : SecretKey {
    private val key: ByteArray = bytesToKey((password ?: "").toByteArray(Charsets.UTF_8), keyLength)

    override fun getAlgorithm(): String = "shadowsocks"

    override fun getFormat(): String = "RAW"

    override fun getEncoded(): ByteArray = key

    private companion object {
        private const val serialVersionUID = 1L

        fun bytesToKey(password: ByteArray, keyLength: Int): ByteArray {
            val md5 = MessageDigest.getInstance("MD5")
            val result = ByteArray(keyLength)
            var previous = ByteArray(0)
            var offset = 0
            while (offset < keyLength) {
                md5.update(previous)
                md5.update(password)
                previous = md5.digest()
                val count = minOf(previous.size, keyLength - offset)
                previous.copyInto(result, offset, 0, count)
                offset += count
            }
            return result
        }
    }
}
