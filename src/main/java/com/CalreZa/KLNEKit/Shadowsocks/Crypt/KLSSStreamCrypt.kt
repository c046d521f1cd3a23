/*
 * Provides the Shadowsocks stream-cipher methods using Bouncy Castle engines. The companion lists
 * the supported method names, each mapped to this class's name. Per method, getIvLength and
 * getKeyLength give the sizes, getCipher builds the engine, and getCipherParameters keys it;
 * RC4-MD5 gets a key derived per IV. internalEncrypt and internalDecrypt then pass each chunk
 * through the inherited encCipher or decCipher, so those must be set before either runs.
 */
package com.CalreZa.KLNEKit.Shadowsocks.Crypt

import com.CalreZa.KLNEKit.Utils.KLUtils

import java.io.ByteArrayOutputStream
import java.security.InvalidAlgorithmParameterException

import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

import org.bouncycastle.crypto.CipherParameters
import org.bouncycastle.crypto.StreamCipher
import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.engines.CAST5Engine
import org.bouncycastle.crypto.engines.DESEngine
import org.bouncycastle.crypto.engines.IDEAEngine
import org.bouncycastle.crypto.engines.RC2Engine
import org.bouncycastle.crypto.engines.RC4Engine
import org.bouncycastle.crypto.engines.Salsa20Engine
import org.bouncycastle.crypto.modes.CFBBlockCipher
import org.bouncycastle.crypto.modes.SICBlockCipher
import org.bouncycastle.crypto.params.KeyParameter

class KLSSStreamCrypt(method: String, password: String?) : KLSSCryptBase(method, password) {
    companion object {
        private const val CIPHER_AES_128_CTR = "aes-128-ctr"
        private const val CIPHER_AES_192_CTR = "aes-192-ctr"
        private const val CIPHER_AES_256_CTR = "aes-256-ctr"
        private const val CIPHER_CAST5_CFB = "cast5-cfb"
        private const val CIPHER_IDEA_CFB = "idea-cfb"
        private const val CIPHER_RC2_CFB = "rc2-cfb"
        private const val CIPHER_SALSA20 = "salsa20"
        private const val CIPHER_DES_CFB = "des-cfb"
        private const val CIPHER_RC4_MD5_6 = "rc4-md5-6"

        /**
         * A new map is built on each read; its nine entries all point to this class, so a lookup
         * by method name gives the class to create.
         */
        val ciphers: Map<String, String>
            get() = listOf(CIPHER_AES_128_CTR,
                    CIPHER_AES_192_CTR,
                    CIPHER_AES_256_CTR,
                    CIPHER_CAST5_CFB,
                    CIPHER_DES_CFB,
                    CIPHER_IDEA_CFB,
                    CIPHER_RC2_CFB,
                    CIPHER_SALSA20,
                    CIPHER_RC4_MD5_6)
                    .map {
                        it to KLSSStreamCrypt::class.java.name
                    }
                    .toMap()
    }

    /**
     * AES in CTR mode takes a full 16-byte block as counter and nonce, and rc4-md5-6 uses a 6-byte
     * IV. The 64-bit CFB modes and Salsa20 all take 8 bytes.
     */
    override fun getIvLength(): Int =
        when (method) {
            CIPHER_AES_128_CTR,
            CIPHER_AES_192_CTR,
            CIPHER_AES_256_CTR -> 16
            CIPHER_RC4_MD5_6 -> 6
            else -> 8
        }

    /**
     * Only AES-192, AES-256, DES and Salsa20 differ from 16 bytes; AES-128, CAST5, IDEA, RC2 and
     * RC4-MD5 share the default.
     */
    override fun getKeyLength(): Int =
        when (method) {
            CIPHER_AES_192_CTR -> 24
            CIPHER_AES_256_CTR -> 32
            CIPHER_DES_CFB -> 8
            CIPHER_SALSA20 -> 32
            else -> 16
        }

    /**
     * The inherited ssKey bytes are wrapped under the label "AES" whatever the method.
     */
    override val key: SecretKey
        get() = SecretKeySpec(ssKey.encoded, "AES")

    override fun internalEncrypt(data: ByteArray, stream: ByteArrayOutputStream) {
        val output = ByteArray(data.size)
        // For a stream cipher processBytes returns the input length, so output is filled exactly.
        // The result is appended to stream without resetting it.
        val length = encCipher!!.processBytes(data, 0, data.size, output, 0)
        stream.write(output, 0, length)
    }

    override fun getCipher(encrypt: Boolean): StreamCipher {
        return when (method) {
            CIPHER_AES_128_CTR,
            CIPHER_AES_192_CTR,
            CIPHER_AES_256_CTR -> SICBlockCipher.newInstance(AESEngine.newInstance())

            // Each CFB mode uses a 64-bit feedback segment, matching the 8-byte block of IDEA,
            // RC2, CAST5 and DES and the 8-byte IV from getIvLength.
            CIPHER_IDEA_CFB -> CFBBlockCipher.newInstance(IDEAEngine(), 64)

            CIPHER_RC2_CFB -> CFBBlockCipher.newInstance(RC2Engine(), 64)

            CIPHER_CAST5_CFB -> CFBBlockCipher.newInstance(CAST5Engine(), 64)

            CIPHER_DES_CFB -> CFBBlockCipher.newInstance(DESEngine(), 64)

            CIPHER_SALSA20 -> Salsa20Engine()

            CIPHER_RC4_MD5_6 -> RC4Engine()

            else -> throw InvalidAlgorithmParameterException(method)
        }
    }

    /**
     * For rc4-md5-6 the buffer is keyLength 16 plus ivLength 6, so 22 bytes, and its digest
     * becomes the RC4 key. The iv must hold at least 6 bytes, or arraycopy throws. Every other
     * method defers to the inherited parameters.
     */
    override fun getCipherParameters(iv: ByteArray): CipherParameters {
        when (method) {
            CIPHER_RC4_MD5_6 -> {
                // RC4-MD5 keys the cipher with MD5(key || iv)
                val bufferLength = keyLength + ivLength
                val buffer = ByteArray(bufferLength)
                System.arraycopy(key.encoded, 0, buffer, 0, keyLength)
                System.arraycopy(iv, 0, buffer, keyLength, ivLength)
                return KeyParameter(KLUtils.md5Digest(buffer))
            }
            else -> return super.getCipherParameters(iv)
        }
    }

    /**
     * Mirrors internalEncrypt using decCipher, which must be set before this runs.
     */
    override fun internalDecrypt(data: ByteArray, stream: ByteArrayOutputStream) {
        val output = ByteArray(data.size)
        val length = decCipher!!.processBytes(data, 0, data.size, output, 0)
        stream.write(output, 0, length)
    }

}
