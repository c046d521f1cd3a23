/*
 * Lets callers pass a 24-byte nonce through BouncyCastle's AEADCipher interface. Only init does
 * work of its own: it checks the key and nonce lengths, derives a subkey, and re-initializes one
 * wrapped ChaCha20Poly1305 instance. Every other method forwards to that instance, so AAD and data
 * calls only work after init. Because the subkey depends on the nonce, each new nonce needs a
 * fresh init call.
 */
package com.CalreZa.KLNEKit.Shadowsocks.Crypt.AEAD

import org.bouncycastle.crypto.CipherParameters
import org.bouncycastle.crypto.modes.AEADCipher
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter

/**
 * KLSSXChaCha20Poly1305Cipher.kt
 *
 * 算法: XChaCha20-Poly1305
 *   - 密钥:  32字节
 *   - nonce: 24字节 (扩展nonce)
 *
 * 实现策略:
 *   用 nonce 前16字节经 HChaCha20 派生子密钥，
 *   再以子密钥 + 12字节 nonce（4个零字节 + 原 nonce 后8字节）
 *   交给 BouncyCastle 的标准 ChaCha20Poly1305。
 */
class KLSSXChaCha20Poly1305Cipher : AEADCipher {

    /**
     * Holds all cipher state; init re-keys it with the derived subkey and the 12-byte nonce.
     */
    private val inner = ChaCha20Poly1305()

    companion object {
        private const val KEY_LENGTH = 32
        private const val NONCE_LENGTH = 24   // XChaCha20 扩展 nonce

        // `and` and `shl` are infix calls of equal precedence that group left to right, so each
        // byte is masked before it is shifted. Bytes 01 02 03 04 give 0x04030201. The offset must
        // leave four readable bytes, or the read goes out of bounds.
        private fun littleEndianInt(bytes: ByteArray, offset: Int): Int {
            val b0 = bytes[offset].toInt() and 0xFF
            val b1 = bytes[offset + 1].toInt() and 0xFF shl 8
            val b2 = bytes[offset + 2].toInt() and 0xFF shl 16
            val b3 = bytes[offset + 3].toInt() and 0xFF shl 24
            return b0 or b1 or b2 or b3
        }

        // Inverse of littleEndianInt: the lowest byte goes first, and toByte keeps only the low 8
        // bits of each shifted value.
        private fun putLittleEndianInt(
            bytes: ByteArray,
            offset: Int,
            value: Int
        ) {
            bytes[offset] = value.toByte()
            bytes[offset + 1] = (value ushr 8).toByte()
            bytes[offset + 2] = (value ushr 16).toByte()
            bytes[offset + 3] = (value ushr 24).toByte()
        }

        // Additions wrap modulo 2^32 through Int overflow, and rotateLeft rotates the 32-bit word
        // by 16, 12, 8 and then 7 bits.
        private fun quarterRound(state: IntArray, a: Int, b: Int, c: Int, d: Int) {
            state[a] += state[b]
            state[d] = (state[d] xor state[a]).rotateLeft(16)
            state[c] += state[d]
            state[b] = (state[b] xor state[c]).rotateLeft(12)
            state[a] += state[b]
            state[d] = (state[d] xor state[a]).rotateLeft(8)
            state[c] += state[d]
            state[b] = (state[b] xor state[c]).rotateLeft(7)
        }

        /** HChaCha20：由密钥和 nonce 前16字节派生 32 字节子密钥。 */
        internal fun hChaCha20(key: ByteArray, nonce: ByteArray): ByteArray {
            val state = IntArray(16)
            // Words 0–3 are the fixed ChaCha20 constant words.
            state[0] = 0x61707865
            state[1] = 0x3320_646e
            state[2] = 0x7962_2d32
            state[3] = 0x6b20_6574

            for (i in 0 until 8) {
                // Words 4–11 are the 32-byte key as eight little-endian words.
                state[4 + i] = littleEndianInt(key, i * 4)
            }
            for (i in 0 until 4) {
                // Words 12–15 take the first 16 nonce bytes; nonce bytes 16–23 are not used here.
                state[12 + i] = littleEndianInt(nonce, i * 4)
            }

            // Each pass runs four column rounds and then four diagonal rounds, so ten passes give
            // the 20 ChaCha20 rounds.
            repeat(10) {
                quarterRound(state, 0, 4, 8, 12)
                quarterRound(state, 1, 5, 9, 13)
                quarterRound(state, 2, 6, 10, 14)
                quarterRound(state, 3, 7, 11, 15)
                quarterRound(state, 0, 5, 10, 15)
                quarterRound(state, 1, 6, 11, 12)
                quarterRound(state, 2, 7, 8, 13)
                quarterRound(state, 3, 4, 9, 14)
            }

            val subKey = ByteArray(32)
            // The subkey is output words 0–3 followed by words 12–15, and the input state is not
            // added back.
            for (i in 0 until 4) {
                putLittleEndianInt(subKey, i * 4, state[i])
                putLittleEndianInt(subKey, 16 + i * 4, state[12 + i])
            }
            return subKey
        }
    }

    // ─── AEADCipher 接口实现 ──────────────────────────────────────────────────

    override fun init(forEncryption: Boolean, params: CipherParameters) {
        // Any other CipherParameters type fails this cast with a ClassCastException.
        val aeadParams = params as AEADParameters
        val nonce24 = aeadParams.nonce
        require(nonce24.size == NONCE_LENGTH) { "XChaCha20-Poly1305 takes a 24-byte nonce" }
        val key = aeadParams.key.key
        require(key.size == KEY_LENGTH) { "XChaCha20-Poly1305 takes a 32-byte key" }

        val subKey = hChaCha20(key, nonce24)
        val chacha20Nonce = ByteArray(12)
        // Copies nonce bytes 16..23 into positions 4..11; positions 0..3 stay zero from the array
        // allocation.
        nonce24.copyInto(chacha20Nonce, 4, 16, 24)

        // The MAC size and associated text pass through unchanged; only the key and the nonce are
        // replaced.
        inner.init(
            forEncryption,
            AEADParameters(
                KeyParameter(subKey),
                aeadParams.macSize,
                chacha20Nonce,
                aeadParams.associatedText
            )
        )
    }

    override fun processAADByte(inByte: Byte) = inner.processAADByte(inByte)
    override fun processAADBytes(input: ByteArray, inOff: Int, len: Int) = inner.processAADBytes(input, inOff, len)
    override fun processByte(inByte: Byte, out: ByteArray, outOff: Int): Int = inner.processByte(inByte, out, outOff)
    override fun processBytes(input: ByteArray, inOff: Int, len: Int, out: ByteArray, outOff: Int): Int =
        inner.processBytes(input, inOff, len, out, outOff)
    override fun doFinal(out: ByteArray, outOff: Int): Int = inner.doFinal(out, outOff)
    override fun getUpdateOutputSize(len: Int): Int = inner.getUpdateOutputSize(len)
    override fun getOutputSize(len: Int): Int = inner.getOutputSize(len)
    override fun getMac(): ByteArray = inner.mac
    override fun reset() = inner.reset()
    override fun getAlgorithmName(): String = "XChaCha20Poly1305"
}
