package com.CalreZa.KLNEKit.Shadowsocks.Crypt.AEAD

import java.io.ByteArrayOutputStream
import java.security.InvalidAlgorithmParameterException
import org.bouncycastle.crypto.CipherParameters
import org.bouncycastle.crypto.InvalidCipherTextException
import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.modes.AEADCipher
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.modes.GCMBlockCipher
import org.bouncycastle.crypto.params.AEADParameters

/**
 * The AEAD Shadowsocks methods: the salt is as long as the key, and each method picks its cipher
 * and nonce size. AES-GCM and ChaCha20-Poly1305 use the platform's JCA cipher when it has one.
 */
internal class KLSSAEADCrypt(method: String, password: String?) : KLSSAEADCryptBase(method, password) {
    companion object {
        private const val CIPHER_AES_128_GCM = "aes-128-gcm"
        private const val CIPHER_AES_192_GCM = "aes-192-gcm"
        private const val CIPHER_AES_256_GCM = "aes-256-gcm"
        private const val CIPHER_CHACHA20_IETF_POLY1305 = "chacha20-ietf-poly1305"
        private const val CIPHER_XCHACHA20_IETF_POLY1305 = "xchacha20-ietf-poly1305"
        private const val CIPHER_AEGIS_128L = "aegis-128l"
        private const val CIPHER_AEGIS_256 = "aegis-256"

        val ciphers: Map<String, String>
            get() = listOf(CIPHER_AES_128_GCM,
                    CIPHER_AES_192_GCM,
                    CIPHER_AES_256_GCM,
                    CIPHER_CHACHA20_IETF_POLY1305,
                    CIPHER_XCHACHA20_IETF_POLY1305,
                    CIPHER_AEGIS_128L,
                    CIPHER_AEGIS_256)
                    .associateWith { KLSSAEADCrypt::class.java.name }
    }

    override fun getIvLength(): Int = keyLength

    override fun getKeyLength(): Int = when (method) {
        CIPHER_AES_128_GCM, CIPHER_AEGIS_128L -> 16
        CIPHER_AES_192_GCM -> 24
        else -> 32
    }

    override val nonceLength: Int
        get() = when (method) {
            CIPHER_XCHACHA20_IETF_POLY1305 -> 24
            CIPHER_AEGIS_128L -> KLAEGIS.AEGIS128L_NONCE_SIZE
            CIPHER_AEGIS_256 -> KLAEGIS.AEGIS256_NONCE_SIZE
            else -> 12
        }

    override fun getCipher(encryption: Boolean): AEADCipher? = when (method) {
        CIPHER_AES_128_GCM,
        CIPHER_AES_192_GCM,
        CIPHER_AES_256_GCM -> KLSSJcaAeadCipher.aesGcmOrNull() ?: GCMBlockCipher.newInstance(AESEngine.newInstance())
        CIPHER_CHACHA20_IETF_POLY1305 -> KLSSJcaAeadCipher.chacha20Poly1305OrNull() ?: ChaCha20Poly1305()
        CIPHER_XCHACHA20_IETF_POLY1305 -> KLSSXChaCha20Poly1305Cipher()
        CIPHER_AEGIS_128L, CIPHER_AEGIS_256 -> AEGISCipher(method == CIPHER_AEGIS_256)
        else -> throw InvalidAlgorithmParameterException(method)
    }

    /** KLAEGIS works on whole messages, so this buffers a record and seals or opens it in doFinal. */
    private class AEGISCipher(private val aegis256: Boolean) : AEADCipher {
        private var forEncryption = true
        private var parameters: AEADParameters? = null
        private val input = ByteArrayOutputStream()
        private var mac = ByteArray(0)

        override fun init(forEncryption: Boolean, params: CipherParameters) {
            this.forEncryption = forEncryption
            parameters = params as AEADParameters
            input.reset()
        }

        override fun getAlgorithmName(): String = if (aegis256) "AEGIS-256" else "AEGIS-128L"

        override fun processAADByte(inByte: Byte) = throw UnsupportedOperationException()

        override fun processAADBytes(input: ByteArray, inOff: Int, len: Int) = throw UnsupportedOperationException()

        override fun processByte(inByte: Byte, out: ByteArray, outOff: Int): Int {
            input.write(inByte.toInt())
            return 0
        }

        override fun processBytes(input: ByteArray, inOff: Int, len: Int, out: ByteArray, outOff: Int): Int {
            this.input.write(input, inOff, len)
            return 0
        }

        override fun doFinal(out: ByteArray, outOff: Int): Int {
            val params = parameters!!
            val key = params.key.key
            val data = input.toByteArray()
            input.reset()
            val result = when {
                forEncryption && aegis256 -> KLAEGIS.aegis256Encrypt(data, key, params.nonce, params.associatedText)
                forEncryption -> KLAEGIS.aegis128lEncrypt(data, key, params.nonce, params.associatedText)
                aegis256 -> KLAEGIS.aegis256Decrypt(data, key, params.nonce, params.associatedText)
                else -> KLAEGIS.aegis128lDecrypt(data, key, params.nonce, params.associatedText)
            } ?: throw InvalidCipherTextException("Shadowsocks AEGIS authentication failed")
            if (forEncryption) mac = result.copyOfRange(result.size - KLAEGIS.TAG_SIZE, result.size)
            result.copyInto(out, outOff)
            return result.size
        }

        override fun getMac(): ByteArray = mac

        override fun getUpdateOutputSize(len: Int): Int = 0

        override fun getOutputSize(len: Int): Int {
            val total = input.size() + len
            return if (forEncryption) total + KLAEGIS.TAG_SIZE else maxOf(0, total - KLAEGIS.TAG_SIZE)
        }

        override fun reset() {
            input.reset()
        }
    }
}
