/*
 * Sets up the sender side of HPKE base mode. setupBaseS generates a random ephemeral X25519 key.
 * encap combines that key with the recipient key into a shared secret. keyScheduleBase turns the
 * shared secret and info into an AEAD key, a base nonce and an exporter secret. All of this runs
 * through the labeled HKDF helpers over HMAC-SHA256. The resulting SenderContext seals messages in
 * order, and each call to sealAad uses the next nonce.
 */
package com.CalreZa.KLNEKit.Network

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.min
import org.bouncycastle.math.ec.rfc7748.X25519

/**
 * RFC 9180 HPKE sender setup with DHKEM(X25519, HKDF-SHA256) and HKDF-SHA256.
 */
object KLHPKE {
    private const val MODE_BASE = 0

    /**
     * The KEM, KDF and AEAD ids are written into the suite ids as two big-endian bytes each.
     * KEM_X25519 gives 00 20, KDF_HKDF_SHA256 gives 00 01 and AEAD_AES_128_GCM gives 00 01.
     */
    const val KDF_HKDF_SHA256: Int = 0x0001

    const val KEM_X25519: Int = 0x0020

    const val AEAD_AES_128_GCM: Int = 1

    const val AEAD_CHACHA20_POLY1305: Int = 3

    /**
     * This is the HMAC-SHA256 output length. It sets the expand block size and the lengths of the
     * shared secret and exporter secret.
     */
    private const val NH = 32

    private const val NT = 16

    /**
     * computeNonce counts back from index NN - 1, so the sequence number lands in bytes 4 through
     * 11.
     */
    private const val NN = 12

    private const val X25519_N = 32

    private val HPKE_VERSION = "HPKE-v1".toByteArray(Charsets.UTF_8)

    class SenderContext internal constructor(
        val enc: ByteArray,
        val exporterSecret: ByteArray,
        private val aead: Int,
        private val key: ByteArray,
        private val baseNonce: ByteArray,
    ) {
        // This returns a copy, so callers cannot change the key the context uses.
        internal val keyForTesting: ByteArray get() = key.clone()

        internal val baseNonceForTesting: ByteArray get() = baseNonce.clone()

        private var seq = 0L

        fun sealAad(aad: ByteArray, pt: ByteArray): ByteArray {
            // The nonce is computed before seq is incremented. The first message therefore uses
            // seq 0, which is the base nonce unchanged.
            val nonce = computeNonce(baseNonce, seq)
            seq++
            return aeadSeal(aead, key, nonce, aad, pt)
        }
    }

    /**
     * Returns null when the X25519 result is all zero.
     */
    fun setupBaseS(serverPublicKey: ByteArray, info: ByteArray): SenderContext? {
        require(serverPublicKey.size == X25519_N) { "HPKE X25519 public key must be 32 bytes" }
        val skE = ByteArray(X25519_N).also { SecureRandom().nextBytes(it) }
        return setupBaseSWithSenderKey(skE, serverPublicKey, info)
    }

    /**
     * The output depends only on skE, the recipient key and info. Unlike setupBaseS, this method
     * does not check the key sizes.
     */
    fun setupBaseSWithSenderKey(skE: ByteArray, serverPublicKey: ByteArray, info: ByteArray): SenderContext? {
        val enc = ByteArray(32)
        val sharedSecret = ByteArray(32)
        if (!encap(skE, serverPublicKey, enc, sharedSecret)) return null

        // The AEAD is always AES-128-GCM here, so the derived key is 16 bytes.
        val (key, baseNonce, exporterSecret) = keyScheduleBase(sharedSecret, info, AEAD_AES_128_GCM)
        return SenderContext(enc, exporterSecret, AEAD_AES_128_GCM, key, baseNonce)
    }

    /**
     * Derives the same (sk, pk) pair every time for the same ikm. sk is 32 bytes expanded from the
     * "dkp_prk" extract.
     */
    fun deriveKeyPair(ikm: ByteArray): Pair<ByteArray, ByteArray> {
        val suiteId = "KEM".toByteArray(Charsets.UTF_8) + byteArrayOf(0, KEM_X25519.toByte())
        val prk = labeledExtract(ByteArray(0), suiteId, "dkp_prk", ikm)
        val sk = labeledExpand(prk, suiteId, "sk", ByteArray(0), 32)
        val pk = ByteArray(32)
        X25519.scalarMultBase(sk, 0, pk, 0)
        return Pair(sk, pk)
    }

    /**
     * Fills the caller's pkE and sharedSecret arrays. It returns false on an all-zero DH output,
     * and by then pkE is already filled but sharedSecret is not.
     */
    private fun encap(skE: ByteArray, pkR: ByteArray, pkE: ByteArray, sharedSecret: ByteArray): Boolean {
        X25519.scalarMultBase(skE, 0, pkE, 0)
        val dh = ByteArray(32)
        X25519.scalarMult(skE, 0, pkR, 0, dh, 0)
        if (dh.all { it.toInt() == 0 }) return false
        val suiteId = "KEM".toByteArray(Charsets.UTF_8) + byteArrayOf(0, KEM_X25519.toByte())
        val eaePrk = labeledExtract(ByteArray(0), suiteId, "eae_prk", dh)
        // The KEM context is enc followed by pkR, 64 bytes.
        val context = pkE + pkR
        System.arraycopy(labeledExpand(eaePrk, suiteId, "shared_secret", context, NH), 0, sharedSecret, 0, NH)
        return true
    }

    private fun keyScheduleBase(sharedSecret: ByteArray, info: ByteArray, aead: Int): Triple<ByteArray, ByteArray, ByteArray> {
        // This suite id is 10 bytes: "HPKE" followed by the KEM, KDF and AEAD ids.
        val suiteId = "HPKE".toByteArray(Charsets.UTF_8) +
            byteArrayOf(
                0, KEM_X25519.toByte(), 0, KDF_HKDF_SHA256.toByte(), (aead ushr 8).toByte(), aead.toByte(),
            )
        val pskIdHash = labeledExtract(ByteArray(0), suiteId, "psk_id_hash", ByteArray(0))
        val infoHash = labeledExtract(ByteArray(0), suiteId, "info_hash", info)
        // ksContext is 65 bytes: the mode byte 0, then two 32-byte hashes.
        val ksContext = byteArrayOf(MODE_BASE.toByte()) + pskIdHash + infoHash
        val secret = labeledExtract(sharedSecret, suiteId, "secret", ByteArray(0))
        val key = labeledExpand(secret, suiteId, "key", ksContext, if (aead == AEAD_AES_128_GCM) 16 else 32)
        val baseNonce = labeledExpand(secret, suiteId, "base_nonce", ksContext, NN)
        val exporterSecret = labeledExpand(secret, suiteId, "exp", ksContext, NH)
        return Triple(key, baseNonce, exporterSecret)
    }

    private fun labeledExtract(salt: ByteArray, suiteId: ByteArray, label: String, ikm: ByteArray): ByteArray {
        val labeled = HPKE_VERSION + suiteId + label.toByteArray(Charsets.UTF_8) + ikm
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(if (salt.isEmpty()) ByteArray(64) else salt, "HmacSHA256"))
        return mac.doFinal(labeled)
    }

    private fun labeledExpand(prk: ByteArray, suiteId: ByteArray, label: String, info: ByteArray, length: Int): ByteArray {
        // The output length comes first, as two big-endian bytes.
        val labeledInfo = byteArrayOf((length ushr 8).toByte(), length.toByte()) + HPKE_VERSION + suiteId +
            label.toByteArray(Charsets.UTF_8) + info
        // This is the block count rounded up. Lengths of 12, 16 and 32 each need one block, and 33
        // would need two.
        val blocks = (length + NH - 1) / NH
        require(blocks <= 255) { "HPKE labeled expand too large" }
        val out = ByteArray(length)
        var previous = ByteArray(0)
        var offset = 0
        for (round in 1..blocks) {
            val mac = Mac.getInstance("HmacSHA256").apply {
                init(SecretKeySpec(prk, "HmacSHA256"))
                // Each block is HMAC(prk, previous block, labeledInfo, counter byte), with the
                // counter starting at 1.
                if (previous.isNotEmpty()) update(previous)
                update(labeledInfo)
                update(byteArrayOf(round.toByte()))
            }
            previous = mac.doFinal()
            // The final block is cut to fit the bytes still needed.
            val n = min(previous.size, out.size - offset)
            System.arraycopy(previous, 0, out, offset, n)
            offset += n
        }
        return out
    }

    private fun aeadSeal(aead: Int, key: ByteArray, nonce: ByteArray, aad: ByteArray, pt: ByteArray): ByteArray {
        val algorithm = if (aead == AEAD_AES_128_GCM) "AES/GCM/NoPadding" else "ChaCha20-Poly1305"
        val cipher = Cipher.getInstance(algorithm)
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(key, if (aead == AEAD_AES_128_GCM) "AES" else "ChaCha20"),
            GCMParameterSpec(NT * 8, nonce),
        )
        // The AAD must be supplied before doFinal.
        cipher.updateAAD(aad)
        // The result is the ciphertext with the 16-byte tag appended.
        return cipher.doFinal(pt)
    }

    // XORs the big-endian sequence number into the last 8 bytes of the base nonce.
    private fun computeNonce(base: ByteArray, seq: Long): ByteArray {
        // This works on a copy, so the context's base nonce stays fixed.
        val o = base.clone()
        for (i in 0 until 8) {
            // For example, seq 0x0102 XORs 0x02 into byte 11 and 0x01 into byte 10.
            o[NN - 1 - i] = (o[NN - 1 - i].toInt() xor ((seq ushr (8 * i)) and 0xFF).toInt()).toByte()
        }
        return o
    }
}
