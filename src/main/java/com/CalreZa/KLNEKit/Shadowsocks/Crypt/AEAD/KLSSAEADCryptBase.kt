/*
 * Implements Shadowsocks AEAD framing for streams and for single datagrams, on top of an
 * AEADCipher that a subclass supplies. For streams, the first encrypt call emits a random salt.
 * Each call then splits its input into chunks of at most 16383 bytes, and each chunk is sealed as
 * an encrypted 2-byte length record followed by an encrypted payload record. Decrypt reverses this
 * as a state machine: it reads the peer's salt, then alternates length and payload records,
 * buffering partial records across calls. Keys come from HKDF-SHA1 over the password key and a
 * salt, and each direction has its own nonce, cipher, lock and output buffer.
 */
package com.CalreZa.KLNEKit.Shadowsocks.Crypt.AEAD

import com.CalreZa.KLNEKit.Shadowsocks.Crypt.KLSSCrypt
import com.CalreZa.KLNEKit.Shadowsocks.Crypt.KLSSKey
import com.CalreZa.KLNEKit.Utils.KLUtils

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.SecureRandom

import org.bouncycastle.crypto.digests.SHA1Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.modes.AEADCipher
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter

/**
 * Subclasses supply the cipher through getCipher; tagLength and nonceLength default to 16 and 12
 * bytes and can be overridden.
 */
internal abstract class KLSSAEADCryptBase(
    val method: String,
    val password: String?,
) : KLSSCrypt {
    open val tagLength: Int
        get() = 16
    open val nonceLength: Int
        get() = 12
    /**
     * Key for incoming data, derived from the peer's salt once the first keyLength bytes have been
     * consumed; null until then.
     */
    private var decKey: KeyParameter? = null
    /**
     * Sticky flag: after any decrypt error the stream position is lost, so every later decrypt
     * call fails its check.
     */
    private var decryptFailed = false
    private var decryptInit = false
    private var encryptInit = false
    /**
     * Count of bytes of the current partial record held at the start of pending.
     */
    private var pendingSize = 0
    private val ssKey = KLSSKey(password, keyLength)
    private val encLock = Any()
    private val decLock = Any()

    /**
     * Created on first use, so one salt and key serve this object's whole outgoing stream; the
     * salt is written once, ahead of the first record.
     */
    private val encSalt by lazy { randomSalt() }
    private val encKey by lazy { deriveKey(encSalt) }
    private val encNonce by lazy { ByteArray(nonceLength) }
    /**
     * Both nonces start zeroed and are passed to KLUtils.sodiumIncrement after every record, so
     * sender and receiver must process records in the same order.
     */
    private val decNonce by lazy { ByteArray(nonceLength) }
    private val encCipher by lazy { newCipher(true) }
    private val decCipher by lazy { newCipher(false) }
    /**
     * Datagram ciphers are separate objects, so encryptAll and decryptAll never reinitialise the
     * stream ciphers.
     */
    private val udpEncCipher by lazy { newCipher(true) }
    private val udpDecCipher by lazy { newCipher(false) }

    private var encOutput = ByteArray(0)
    private var decOutput = ByteArray(0)
    /**
     * Scratch buffer for the big-endian chunk length, reused under encLock.
     */
    private val lengthBytes = ByteArray(2)
    /**
     * -1 means the next record is a length record; otherwise it holds the payload size announced
     * by the last length record.
     */
    private var payloadLength = -1
    /**
     * Grows to the largest record needed and keeps bytes of an unfinished record between decrypt
     * calls.
     */
    private var pending = ByteArray(0)

    /**
     * Returns plaintext of complete records only; bytes of an unfinished record stay in pending,
     * so the result may be empty.
     */
    override fun decrypt(data: ByteArray): ByteArray {
        val stream = ByteArrayOutputStream(data.size)
        decrypt(data, stream)
        return stream.toByteArray()
    }

    @Throws(IOException::class)
    override fun encrypt(data: ByteArray): ByteArray {
        // Sized by encryptedCapacity so the stream normally does not need to grow.
        val stream = ByteArrayOutputStream(encryptedCapacity(data.size))
        encrypt(data, stream)
        return stream.toByteArray()
    }

    override fun decrypt(data: ByteArray, stream: ByteArrayOutputStream) {
        decrypt(data, data.size, stream)
    }

    @Throws(IOException::class)
    override fun encrypt(data: ByteArray, stream: ByteArrayOutputStream) {
        encrypt(data, data.size, stream)
    }

    /**
     * Requires 0 <= length <= data.size; only the first length bytes of data are read.
     */
    override fun decrypt(data: ByteArray, length: Int, stream: ByteArrayOutputStream) {
        require(length in 0..data.size)
        synchronized(decLock) {
            check(!decryptFailed) { "Shadowsocks AEAD stream has failed authentication" }
            // Cleared so the stream holds only plaintext produced by this call.
            stream.reset()
            var offset = 0
            try {
                while (offset < length) {
                    // Size of the next unit: the salt, then alternately 2 length bytes plus tag
                    // and a payload plus tag. With a 16-byte tag a length record is 18 bytes and a
                    // 100-byte payload is 116.
                    val needed =
                        if (!decryptInit) {
                            keyLength
                        } else {
                            val expectedLength = payloadLength
                            if (expectedLength < 0) {
                                2 + tagLength
                            } else {
                                expectedLength + tagLength
                            }
                        }
                    // Fast path: nothing is buffered and the whole record is in data, so it is
                    // decrypted in place without copying.
                    if (pendingSize == 0 && length - offset >= needed) {
                        consumeRecord(data, offset, needed, stream)
                        offset += needed
                        continue
                    }
                    // Accumulate a partial record until all of its bytes have arrived
                    if (pending.size < needed) {
                        // copyOf keeps the bytes already buffered while growing pending to the
                        // record size.
                        pending = pending.copyOf(needed)
                    }
                    // Takes only what the record still lacks: with needed 18, 5 bytes pending and
                    // 4 left in data, 4 are copied and pendingSize becomes 9, to be completed by a
                    // later call.
                    val copied = minOf(needed - pendingSize, length - offset)
                    val end = offset + copied
                    data.copyInto(pending, pendingSize, offset, end)
                    pendingSize += copied
                    if (pendingSize == needed) {
                        consumeRecord(pending, 0, needed, stream)
                        pendingSize = 0
                    }
                    offset = end
                }
            } catch (error: Exception) {
                // Any failure drops buffered and partial output and marks the stream failed, since
                // the nonce and record position can no longer be known to match the peer.
                decryptFailed = true
                pendingSize = 0
                stream.reset()
                throw error
            }
        }
    }

    @Throws(IOException::class)
    override fun encrypt(data: ByteArray, length: Int, stream: ByteArrayOutputStream) {
        require(length in 0..data.size)
        synchronized(encLock) {
            stream.reset()
            // The salt precedes the first record only; later calls emit records alone.
            if (!encryptInit) {
                stream.write(encSalt)
                encryptInit = true
            }

            var offset = 0
            // Runs at least once, so an empty input still yields a length record encoding 0 and a
            // payload record carrying only its tag.
            while (true) {
                // Chunks are capped at 16383 bytes: 20000 input bytes become a 16383-byte chunk
                // and a 3617-byte chunk.
                val chunkLength = minOf(MAX_PAYLOAD_SIZE, length - offset)
                // Big-endian length: 16383 is written as bytes 0x3F, 0xFF.
                lengthBytes[0] = (chunkLength ushr 8).toByte()
                lengthBytes[1] = chunkLength.toByte()
                encryptRecord(lengthBytes, 0, lengthBytes.size, stream)
                encryptRecord(data, offset, chunkLength, stream)
                offset += chunkLength
                if (offset >= length) {
                    break
                }
            }
        }
    }

    /**
     * Handles one complete unit: the first unit is the peer's salt, from which decKey is derived;
     * later units alternate between length and payload records.
     */
    private fun consumeRecord(data: ByteArray, start: Int, recordLength: Int, stream: ByteArrayOutputStream) {
        if (!decryptInit) {
            decKey = deriveKey(data.copyOfRange(start, start + recordLength))
            decryptInit = true
            return
        }

        val cipher = decCipher
        val key = decKey!!
        // Reinitialised for every record because each record uses the current decNonce; the tag
        // size is given in bits.
        cipher.init(false, AEADParameters(key, tagLength * 8, decNonce))
        val outputSize = cipher.getOutputSize(recordLength)
        if (decOutput.size < outputSize) {
            decOutput = ByteArray(outputSize)
        }
        val offset = cipher.processBytes(data, start, recordLength, decOutput, 0)
        // doFinal checks the tag; a mismatch throws, and decrypt then marks the stream failed.
        val output = cipher.doFinal(decOutput, offset) + offset
        KLUtils.sodiumIncrement(decNonce, nonceLength)
        // A length record must open to exactly 2 bytes giving a big-endian size up to
        // MAX_PAYLOAD_SIZE; the following payload must open to exactly that size before it is
        // written and the state returns to expecting a length.
        if (payloadLength < 0) {
            require(output == 2) { "Invalid Shadowsocks AEAD length record" }
            payloadLength = ((decOutput[0].toInt() and 0xff) shl 8) or (decOutput[1].toInt() and 0xff)
            require(payloadLength <= MAX_PAYLOAD_SIZE) { "Invalid Shadowsocks AEAD chunk length: $payloadLength" }
        } else {
            require(output == payloadLength) { "Invalid Shadowsocks AEAD payload size" }
            stream.write(decOutput, 0, output)
            payloadLength = -1
        }
    }

    private fun encryptRecord(data: ByteArray, start: Int, length: Int, stream: ByteArrayOutputStream) {
        // Each record, including the 2-byte length, is sealed separately with its own nonce and
        // tag.
        encCipher.init(true, AEADParameters(encKey, tagLength * 8, encNonce))
        val outputSize = encCipher.getOutputSize(length)
        if (encOutput.size < outputSize) {
            encOutput = ByteArray(outputSize)
        }
        val offset = encCipher.processBytes(data, start, length, encOutput, 0)
        val written = offset + encCipher.doFinal(encOutput, offset)
        stream.write(encOutput, 0, written)
        KLUtils.sodiumIncrement(encNonce, nonceLength)
    }

    /**
     * Upper bound on encrypt output: each chunk adds two tags and 2 length bytes, plus the salt.
     * For 20000 bytes and a 16-byte tag: 2 chunks times 34, plus 20000, plus keyLength. An empty
     * input still counts one chunk; Long math is capped at Int.MAX_VALUE.
     */
    private fun encryptedCapacity(length: Int): Int {
        val totalLength =
            ((length.toLong() + MAX_PAYLOAD_SIZE - 1L) / MAX_PAYLOAD_SIZE).coerceAtLeast(1L) * (tagLength * 2 + 2) +
                length.toLong() +
                keyLength
        return totalLength.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }

    /**
     * HKDF with SHA-1 expands the password-derived key from ssKey, salted and labelled ss-subkey,
     * into keyLength bytes.
     */
    private fun deriveKey(salt: ByteArray): KeyParameter {
        val hkdf = HKDFBytesGenerator(SHA1Digest())
        hkdf.init(HKDFParameters(ssKey.encoded, salt, HKDF_INFO))

        val key = ByteArray(keyLength)
        hkdf.generateBytes(key, 0, key.size)
        return KeyParameter(key)
    }

    /**
     * Throws when the subclass returns null, so a missing cipher surfaces on first lazy use.
     */
    private fun newCipher(encryption: Boolean): AEADCipher =
        getCipher(encryption) ?: throw InvalidAlgorithmParameterException("AEAD cipher unavailable for $method")

    private fun randomSalt(): ByteArray = ByteArray(keyLength).also(random::nextBytes)

    /**
     * A datagram is laid out as salt, then ciphertext and tag; each packet derives its own key
     * from a zeroed nonce and keeps no state, and inputs shorter than salt plus tag are rejected.
     */
    override fun decryptAll(data: ByteArray): ByteArray {
        synchronized(decLock) {
            require(data.size >= keyLength + tagLength) { "Truncated Shadowsocks AEAD datagram" }
            val cipher = udpDecCipher
            cipher.init(false, AEADParameters(deriveKey(data.copyOfRange(0, keyLength)), tagLength * 8, ByteArray(nonceLength)))
            val outputSize = cipher.getOutputSize(data.size - keyLength)
            val output = ByteArray(outputSize)
            val processed = cipher.processBytes(data, keyLength, data.size - keyLength, output, 0)
            val length = processed + cipher.doFinal(output, processed)
            // Trims the buffer when the cipher writes fewer bytes than its estimate.
            return if (length == outputSize) output else output.copyOf(length)
        }
    }

    /**
     * A fresh random salt per datagram gives every packet its own key while the nonce stays zero.
     */
    override fun encryptAll(data: ByteArray): ByteArray {
        synchronized(encLock) {
            val salt = randomSalt()
            val cipher = udpEncCipher
            cipher.init(true, AEADParameters(deriveKey(salt), tagLength * 8, ByteArray(nonceLength)))
            // The salt goes at the front, and the ciphertext and tag are written directly after
            // it.
            val output = ByteArray(keyLength + cipher.getOutputSize(data.size))
            salt.copyInto(output)
            val processed = cipher.processBytes(data, 0, data.size, output, keyLength)
            val length = processed + cipher.doFinal(output, keyLength + processed)
            return if (keyLength + length == output.size) output else output.copyOf(keyLength + length)
        }
    }

    /**
     * Returns a cipher for the given direction, or null; newCipher turns null into an exception.
     */
    @Throws(InvalidAlgorithmParameterException::class)
    abstract fun getCipher(encryption: Boolean): AEADCipher?

    private companion object {
        // Largest payload per chunk and the largest value a length record may carry.
        const val MAX_PAYLOAD_SIZE: Int = 16383

        val HKDF_INFO = "ss-subkey".toByteArray(Charsets.UTF_8)

        // Shared by all instances for salt generation.
        val random = SecureRandom()
    }
}
