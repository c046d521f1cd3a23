/*
 * Adapts a JCA Cipher for AES-GCM or ChaCha20-Poly1305 to BouncyCastle's AEADCipher interface.
 * processBytes only gathers input and returns 0. All output, whether ciphertext with tag or
 * verified plaintext, comes from a single doFinal call. The first chunk is held by reference and
 * later chunks switch to copying into a buffer; init resets this state and caches the key spec,
 * and doFinal resets it afterwards. The companion returns null when the platform lacks the
 * transformation.
 */
package com.CalreZa.KLNEKit.Shadowsocks.Crypt.AEAD

import java.io.ByteArrayOutputStream
import java.security.spec.AlgorithmParameterSpec

import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.bouncycastle.crypto.CipherParameters
import org.bouncycastle.crypto.InvalidCipherTextException
import org.bouncycastle.crypto.modes.AEADCipher
import org.bouncycastle.crypto.params.AEADParameters

internal class KLSSJcaAeadCipher private constructor(
    private val cipher: Cipher,
    private val keyAlgorithm: String,
    private val gcm: Boolean,
) : AEADCipher {
    /**
     * Copy of the raw key, used to detect when init receives a different key, so the SecretKeySpec
     * is rebuilt only then.
     */
    private var key: SecretKeySpec? = null
    private var keyBytes: ByteArray? = null
    /**
     * First input chunk, held by reference without copying; the caller must leave it unchanged
     * until doFinal.
     */
    private var input: ByteArray? = null
    private var inputOffset = 0
    private var inputLength = 0
    /**
     * Non-null once more than one chunk has arrived; it then holds copies of all input bytes.
     */
    private var fragmentedInput: ByteArrayOutputStream? = null

    override fun getAlgorithmName(): String = cipher.algorithm

    override fun init(forEncryption: Boolean, params: CipherParameters) {
        reset()
        // Only AEADParameters are accepted; any other CipherParameters type fails the cast.
        val parameters = params as AEADParameters
        val keyData = parameters.key.key
        val currentKeyBytes = keyBytes
        if (currentKeyBytes == null || !currentKeyBytes.contentEquals(keyData)) {
            keyBytes = keyData.copyOf()
            key = SecretKeySpec(keyData, keyAlgorithm)
        }
        // GCM takes the tag size in bits from macSize; ChaCha20-Poly1305 takes the nonce as an
        // IvParameterSpec, and its tag size is fixed by the algorithm.
        val parameterSpec: AlgorithmParameterSpec =
            if (gcm) {
                GCMParameterSpec(parameters.macSize, parameters.nonce)
            } else {
                IvParameterSpec(parameters.nonce)
            }
        cipher.init(if (forEncryption) Cipher.ENCRYPT_MODE else Cipher.DECRYPT_MODE, key, parameterSpec)
        // Associated data is passed on only when it is present and non-empty.
        parameters.associatedText?.takeIf(ByteArray::isNotEmpty)?.let(cipher::updateAAD)
    }

    override fun processAADByte(inByte: Byte) {
        cipher.updateAAD(byteArrayOf(inByte))
    }

    override fun processAADBytes(input: ByteArray, inOffset: Int, length: Int) {
        cipher.updateAAD(input, inOffset, length)
    }

    override fun processByte(inByte: Byte, out: ByteArray, outputOffset: Int): Int =
        processBytes(byteArrayOf(inByte), 0, 1, out, outputOffset)

    override fun processBytes(
        input: ByteArray,
        inputOffset: Int,
        length: Int,
        out: ByteArray,
        outputOffset: Int,
    ): Int {
        require(inputOffset in 0..input.size && length in 0..input.size - inputOffset)
        when {
            // Single-chunk case, the one KLSSAEADCryptBase uses per record: no copy is made.
            this.input == null && fragmentedInput == null -> {
                this.input = input
                this.inputOffset = inputOffset
            }

            else -> {
                // A second chunk arrived: switch to buffering copies of all input
                val fragmented =
                    fragmentedInput ?: ByteArrayOutputStream(inputLength + length).also {
                        // Moves the referenced first chunk into the buffer before the new chunk is
                        // appended.
                        this@KLSSJcaAeadCipher.input?.let { currentInput ->
                            it.write(currentInput, this@KLSSJcaAeadCipher.inputOffset, inputLength)
                        }
                        this@KLSSJcaAeadCipher.input = null
                        fragmentedInput = it
                    }
                fragmented.write(input, inputOffset, length)
            }
        }
        // Always returns 0, since nothing is output until doFinal.
        inputLength += length
        return 0
    }

    /**
     * No bytes are produced before doFinal.
     */
    override fun getUpdateOutputSize(length: Int): Int = 0

    /**
     * Counts buffered input too, so the size is right whether it is asked before or after
     * processBytes.
     */
    override fun getOutputSize(length: Int): Int = cipher.getOutputSize(inputLength + length)

    /**
     * Sends all gathered input to the JCA cipher in one call and returns the number of bytes
     * written.
     */
    override fun doFinal(out: ByteArray, outputOffset: Int): Int =
        try {
            fragmentedInput?.let { fragmented ->
                val fragmentedBytes = fragmented.toByteArray()
                cipher.doFinal(fragmentedBytes, 0, fragmentedBytes.size, out, outputOffset)
            } ?: cipher.doFinal(input ?: EMPTY, inputOffset, inputLength, out, outputOffset)
        } catch (error: AEADBadTagException) {
            // Translated to BouncyCastle's InvalidCipherTextException for AEADCipher callers;
            // other exceptions pass through unchanged.
            throw InvalidCipherTextException("Shadowsocks AEAD authentication failed", error)
        } finally {
            // Runs even on failure, so the next init or processBytes starts with no leftover
            // input.
            reset()
        }

    override fun reset() {
        input = null
        inputOffset = 0
        inputLength = 0
        fragmentedInput = null
    }

    /**
     * The tag is not exposed separately; on encryption it is part of the doFinal output.
     */
    override fun getMac(): ByteArray = ByteArray(0)

    companion object {
        private val EMPTY = ByteArray(0)

        fun aesGcmOrNull(): AEADCipher? = create("AES/GCM/NoPadding", "AES", gcm = true)

        fun chacha20Poly1305OrNull(): AEADCipher? = create("ChaCha20-Poly1305", "ChaCha20", gcm = false)

        // Any failure to get the transformation or build the adapter yields null instead of an
        // exception.
        private fun create(transformation: String, keyAlgorithm: String, gcm: Boolean): AEADCipher? =
            runCatching { Cipher.getInstance(transformation) }
                .mapCatching { cipher -> KLSSJcaAeadCipher(cipher, keyAlgorithm, gcm) }
                .getOrNull()
    }
}
