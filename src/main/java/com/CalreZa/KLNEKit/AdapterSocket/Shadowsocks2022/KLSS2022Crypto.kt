/*
 * Provides the Shadowsocks 2022 cryptographic helpers: BLAKE3-based hashing and subkey derivation,
 * AEAD seal and open for AES-GCM, ChaCha20-Poly1305 and XChaCha20-Poly1305, single-block AES,
 * big-endian integer codecs and identity-header construction. Cipher failures come back as null
 * results rather than exceptions, so callers must check for null. The AEAD entry points choose the
 * cipher from the method's isChacha20Poly1305 flag together with the nonce length. The
 * identity-header builders walk a KLSS2022KeySet's keys in order, pairing each key with the one
 * after it.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Shadowsocks2022

import com.CalreZa.KLNEKit.Manager.KLTimeManager
import com.CalreZa.KLNEKit.Utils.KLUtils
import com.CalreZa.KLNEKit.AdapterSocket.Shadowsocks2022.KLSS2022CryptoKt.contextOrDefault
import com.CalreZa.KLNEKit.Shadowsocks.Crypt.AEAD.KLSSXChaCha20Poly1305Cipher
import crypto.blake3.Blake3Hasher

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.SecureRandom

import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlin.math.abs

import org.bouncycastle.crypto.InvalidCipherTextException
import org.bouncycastle.crypto.modes.AEADCipher
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter

object KLSS2022Crypto {
    /**
     * One SecureRandom instance is shared by every randomData call.
     */
    private val random = SecureRandom()

    /**
     * The 16-byte digest of a key is what the identity headers carry for the following key.
     */
    fun hashPrefixForKey(key: ByteArray): ByteArray = Blake3Hasher().apply { update(key) }.digest(16)

    /**
     * The output is always 32 bytes, and callers cut it down to the method's key length, for
     * example to 16 bytes for AES-128.
     */
    fun deriveWithContext(context: String, keyMaterial: ByteArray): ByteArray = Blake3Hasher(context).apply { update(keyMaterial) }.digest(32)

    /**
     * The key material is the key bytes followed by the salt, so one key gives a different subkey
     * for each salt.
     */
    fun identitySubkeyWithKey(key: ByteArray, salt: ByteArray, sessionContext: String? = null): ByteArray = deriveWithContext(contextOrDefault(sessionContext, "shadowsocks 2022 identity subkey"), key + salt)
    fun sessionSubkeyWithKey(key: ByteArray, salt: ByteArray, sessionContext: String? = null): ByteArray = deriveWithContext(contextOrDefault(sessionContext, "shadowsocks 2022 session subkey"), key + salt)
    fun currentSeconds(): Long = KLTimeManager.nowSeconds()
    /**
     * Accepts clock skew of up to 30 seconds in either direction: with the clock at 1000, both 970
     * and 1030 pass but 969 fails.
     */
    fun isTimestampValid(seconds: Long): Boolean = abs(currentSeconds() - seconds) <= 30L
    fun randomData(size: Int): ByteArray = ByteArray(size).also(random::nextBytes)
    fun uint16BE(value: Int): ByteArray = KLUtils.byteFromUint16(value)

    /**
     * Masking each byte with 0xff stops sign extension, so [0x01, 0xF4] reads as 500; bytes[offset
     * + 1] must be in range.
     */
    fun readUInt16BE(bytes: ByteArray, offset: Int = 0): Int = ((bytes[offset].toInt() and 0xff) shl 8) or (bytes[offset + 1].toInt() and 0xff)

    /**
     * Index 7 takes a shift of 0, so the least significant byte goes last: 258 encodes as 00 00 00
     * 00 00 00 01 02.
     */
    fun uint64BE(value: Long): ByteArray = ByteArray(8).also { bytes ->
        for (index in 7 downTo 0) bytes[index] = (value ushr ((7 - index) * 8)).toByte()
    }

    /**
     * Folds the eight bytes most significant first, mirroring uint64BE; offset + 7 must be in
     * range.
     */
    fun readUInt64BE(bytes: ByteArray, offset: Int = 0): Long = (0 until 8).fold(0L) { acc, index ->
        (acc shl 8) or (bytes[offset + index].toLong() and 0xffL)
    }

    /**
     * Changes the passed array in place, so any copy the caller holds of it is advanced as well.
     */
    fun incrementNonce(nonce: ByteArray): Unit = KLUtils.sodiumIncrement(nonce, nonce.size)

    /**
     * When method is null or not ChaCha, AES-GCM is used with a 12-byte nonce, and the 16-byte tag
     * is appended, so the output is plaintext.size + 16 bytes. For ChaCha, a 12-byte nonce selects
     * ChaCha20-Poly1305 and a 24-byte nonce selects XChaCha20-Poly1305. Any other length returns
     * null.
     */
    @JvmOverloads
    fun aeadEncryptPlaintext(
        plaintext: ByteArray,
        key: ByteArray,
        nonce: ByteArray,
        method: KLSS2022Method? = null,
    ): ByteArray? = if (method?.isChacha20Poly1305 == true) {
        when (nonce.size) {
            12 -> chacha20EncryptPlaintext(plaintext, key, nonce)
            24 -> xchachaEncryptPlaintext(plaintext, key, nonce)
            else -> null
        }
    } else if (nonce.size != 12) {
        null
    } else {
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            cipher.doFinal(plaintext)
        } catch (e: Exception) {
            null
        }
    }

    @JvmOverloads
    fun aeadDecryptCiphertext(
        ciphertext: ByteArray,
        key: ByteArray,
        nonce: ByteArray,
        method: KLSS2022Method? = null,
    ): ByteArray? = if (method?.isChacha20Poly1305 == true) {
        when (nonce.size) {
            12 -> chacha20DecryptCiphertext(ciphertext, key, nonce)
            24 -> xchachaDecryptCiphertext(ciphertext, key, nonce)
            else -> null
        }
    } else if (nonce.size != 12 || ciphertext.size < 16) {
        null
    } else {
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            // A tag mismatch throws inside doFinal and ends up as the null from the catch.
            cipher.doFinal(ciphertext)
        } catch (e: Exception) {
            null
        }
    }

    fun aesBlockEncrypt(block: ByteArray, key: ByteArray): ByteArray? = aesBlockCrypt(block, key, Cipher.ENCRYPT_MODE)
    fun aesBlockDecrypt(block: ByteArray, key: ByteArray): ByteArray? = aesBlockCrypt(block, key, Cipher.DECRYPT_MODE)

    /**
     * Encryption uses the first key and decryption uses the last key. With a single key, both are
     * the same key.
     */
    fun encryptSeparateHeader(separateHeader: ByteArray, keySet: KLSS2022KeySet): ByteArray? = if (separateHeader.size != 16) {
        null
    } else {
        aesBlockEncrypt(separateHeader, keySet.headerKey)
    }

    fun decryptSeparateHeader(encryptedSeparateHeader: ByteArray, keySet: KLSS2022KeySet): ByteArray? = if (encryptedSeparateHeader.size != 16) {
        null
    } else {
        aesBlockDecrypt(encryptedSeparateHeader, keySet.userKey)
    }

    // Each identity header is the hash of the next key, XORed with the separate header, encrypted with the current key.
    @Throws(IOException::class)
    fun udpIdentityHeadersWithKeySet(keySet: KLSS2022KeySet, separateHeader: ByteArray): ByteArray? {
        // An empty array means "no headers needed" and differs from null, which signals a failure.
        if (!keySet.hasIdentityHeaders) return ByteArray(0)
        if (separateHeader.size != 16) return null
        val output = ByteArrayOutputStream()
        // Builds one 16-byte block for each key after the first. With three keys the output is 32
        // bytes: block 0 uses keys[0] and keys[1], and block 1 uses keys[1] and keys[2].
        for (index in 0 until keySet.identityHeaderCount) {
            // Mixes in the separate header byte by byte over all 16 bytes, which the size check
            // above guarantees is safe.
            val hashed = hashPrefixForKey(keySet.keys[index + 1]).also { bytes ->
                for (byteIndex in bytes.indices) bytes[byteIndex] = (bytes[byteIndex].toInt() xor separateHeader[byteIndex].toInt()).toByte()
            }
            val encrypted = aesBlockEncrypt(hashed, keySet.keys[index]) ?: return null
            output.write(encrypted)
        }
        return output.toByteArray()
    }

    @Throws(IOException::class)
    fun tcpIdentityHeadersWithKeySet(keySet: KLSS2022KeySet, salt: ByteArray): ByteArray? {
        if (!keySet.hasIdentityHeaders) return ByteArray(0)
        val output = ByteArrayOutputStream()
        for (index in 0 until keySet.identityHeaderCount) {
            // Derives a per-salt subkey from the current key and truncates it to keyLength, so
            // AES-128 receives 16 of the 32 derived bytes.
            val subkey = identitySubkeyWithKey(keySet.keys[index], salt, keySet.identitySubkeyContext).copyOf(keySet.method.keyLength)
            // Unlike the UDP variant, the key hash is encrypted without any XOR.
            val encrypted = aesBlockEncrypt(hashPrefixForKey(keySet.keys[index + 1]), subkey) ?: return null
            output.write(encrypted)
        }
        return output.toByteArray()
    }

    // One ChaCha20-Poly1305 or XChaCha20-Poly1305 seal or open with empty associated data; a bad tag
    // surfaces as a GeneralSecurityException.
    private fun aeadCrypt(cipher: AEADCipher, encrypt: Boolean, key: ByteArray, nonce: ByteArray, input: ByteArray): ByteArray {
        // The tag is 128 bits, and associated data is empty. getOutputSize adds 16 bytes when
        // encrypting and subtracts them when decrypting.
        cipher.init(encrypt, AEADParameters(KeyParameter(key), 128, nonce))
        val output = ByteArray(cipher.getOutputSize(input.size))
        val offset = cipher.processBytes(input, 0, input.size, output, 0)
        try {
            // Writes the tag or verifies it. Rethrowing as AEADBadTagException lets the callers'
            // GeneralSecurityException handlers catch authentication failures.
            cipher.doFinal(output, offset)
        } catch (e: InvalidCipherTextException) {
            throw AEADBadTagException(e.message)
        }
        return output
    }

    /**
     * Key and nonce sizes are checked before the cipher is built. An invalid size returns null.
     */
    private fun chacha20EncryptPlaintext(plaintext: ByteArray, key: ByteArray, nonce: ByteArray): ByteArray? =
            if (key.size != 32 || nonce.size != 12) {
                null
            } else {
                try {
                    aeadCrypt(ChaCha20Poly1305(), true, key, nonce, plaintext)
                } catch (e: GeneralSecurityException) {
                    null
                }
            }

    /**
     * Also rejects ciphertexts shorter than the 16-byte tag.
     */
    private fun chacha20DecryptCiphertext(ciphertext: ByteArray, key: ByteArray, nonce: ByteArray): ByteArray? =
            if (key.size != 32 || nonce.size != 12 || ciphertext.size < 16) {
                null
            } else {
                try {
                    aeadCrypt(ChaCha20Poly1305(), false, key, nonce, ciphertext)
                } catch (e: GeneralSecurityException) {
                    null
                }
            }

    /**
     * The 24-byte nonce form goes to the XChaCha20-Poly1305 cipher class.
     */
    private fun xchachaEncryptPlaintext(plaintext: ByteArray, key: ByteArray, nonce: ByteArray): ByteArray? =
            if (key.size != 32 || nonce.size != 24) {
                null
            } else {
                try {
                    aeadCrypt(KLSSXChaCha20Poly1305Cipher(), true, key, nonce, plaintext)
                } catch (e: GeneralSecurityException) {
                    null
                }
            }

    private fun xchachaDecryptCiphertext(ciphertext: ByteArray, key: ByteArray, nonce: ByteArray): ByteArray? =
            if (key.size != 32 || nonce.size != 24 || ciphertext.size < 16) {
                null
            } else {
                try {
                    aeadCrypt(KLSSXChaCha20Poly1305Cipher(), false, key, nonce, ciphertext)
                } catch (e: GeneralSecurityException) {
                    null
                }
            }

    /**
     * Raw single-block AES without a mode or padding, so the block must be exactly 16 bytes. A key
     * the Cipher refuses makes init throw, and that yields null.
     */
    private fun aesBlockCrypt(block: ByteArray, key: ByteArray, mode: Int): ByteArray? {
        if (block.size != 16) return null
        return try {
            val cipher = Cipher.getInstance("AES/ECB/NoPadding")
            cipher.init(mode, SecretKeySpec(key, "AES"))
            cipher.doFinal(block)
        } catch (e: Exception) {
            null
        }
    }
}
