package com.CalreZa.KLNEKit.Shadowsocks.Crypt

import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import javax.crypto.SecretKey
import org.bouncycastle.crypto.CipherParameters
import org.bouncycastle.crypto.StreamCipher
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV

/**
 * Stream-cipher Shadowsocks: the first bytes each way are a random IV of ivLength bytes, the rest is
 * the cipher stream keyed by the EVP key and that IV. A datagram is IV followed by its ciphertext.
 * keyLength is read while this class is constructed, so an override may only depend on [method].
 */
abstract class KLSSCryptBase(
    protected val method: String,
    password: String?,
) : KLSSCrypt {
    protected val ssKey = KLSSKey(password, keyLength)

    open val key: SecretKey
        get() = ssKey

    protected var encCipher: StreamCipher? = null
    protected var decCipher: StreamCipher? = null

    private val encLock = Any()
    private val decLock = Any()
    private var decIV = ByteArray(0)

    protected abstract fun getCipher(encrypt: Boolean): StreamCipher

    protected open fun getCipherParameters(iv: ByteArray): CipherParameters =
        ParametersWithIV(KeyParameter(key.encoded), iv)

    protected abstract fun internalEncrypt(data: ByteArray, stream: ByteArrayOutputStream)

    protected abstract fun internalDecrypt(data: ByteArray, stream: ByteArrayOutputStream)

    override fun encrypt(data: ByteArray, stream: ByteArrayOutputStream) {
        synchronized(encLock) {
            stream.reset()
            if (encCipher == null) {
                val iv = randomBytes(ivLength)
                encCipher = getCipher(true).also { it.init(true, getCipherParameters(iv)) }
                stream.write(iv)
            }
            internalEncrypt(data, stream)
        }
    }

    override fun decrypt(data: ByteArray, stream: ByteArrayOutputStream) {
        synchronized(decLock) {
            stream.reset()
            var payload = data
            if (decCipher == null) {
                // The IV may arrive split over several reads.
                val needed = ivLength - decIV.size
                decIV += data.copyOfRange(0, minOf(needed, data.size))
                if (decIV.size < ivLength) return
                decCipher = getCipher(false).also { it.init(false, getCipherParameters(decIV)) }
                payload = data.copyOfRange(needed, data.size)
            }
            if (payload.isNotEmpty()) internalDecrypt(payload, stream)
        }
    }

    override fun encrypt(data: ByteArray, length: Int, stream: ByteArrayOutputStream) {
        encrypt(data.copyOfRange(0, length), stream)
    }

    override fun decrypt(data: ByteArray, length: Int, stream: ByteArrayOutputStream) {
        decrypt(data.copyOfRange(0, length), stream)
    }

    override fun encrypt(data: ByteArray): ByteArray {
        val stream = ByteArrayOutputStream(data.size + ivLength)
        encrypt(data, stream)
        return stream.toByteArray()
    }

    override fun decrypt(data: ByteArray): ByteArray {
        val stream = ByteArrayOutputStream(data.size)
        decrypt(data, stream)
        return stream.toByteArray()
    }

    override fun encryptAll(data: ByteArray): ByteArray {
        val iv = randomBytes(ivLength)
        val cipher = getCipher(true).also { it.init(true, getCipherParameters(iv)) }
        val output = iv.copyOf(ivLength + data.size)
        cipher.processBytes(data, 0, data.size, output, ivLength)
        return output
    }

    override fun decryptAll(data: ByteArray): ByteArray {
        require(data.size >= ivLength) { "Truncated Shadowsocks datagram" }
        val cipher = getCipher(false).also { it.init(false, getCipherParameters(data.copyOfRange(0, ivLength))) }
        val output = ByteArray(data.size - ivLength)
        cipher.processBytes(data, ivLength, output.size, output, 0)
        return output
    }

    private companion object {
        val random = SecureRandom()

        fun randomBytes(size: Int): ByteArray = ByteArray(size).also(random::nextBytes)
    }
}
