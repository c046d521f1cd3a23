/*
 * Computes the HSalsa20 function. A 32-byte key and a 16-byte nonce are placed with four constant
 * words into a 16-word state. The state goes through ten double rounds, which is twenty Salsa20
 * rounds, and eight of the resulting words form a 32-byte derived key. Unlike the Salsa20 block
 * function, the input is not added back into the output.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

/** HSalsa20 core for XSalsa20 key derivation. */
object KLTailscaleHSalsa {
    private val SIGMA = intArrayOf(
        0x61707865.toInt(),
        0x3320646e.toInt(),
        0x79622d32.toInt(),
        0x6b206574.toInt(),
    )

    fun derive(sharedSecret: ByteArray, nonce: ByteArray): ByteArray {
        require(sharedSecret.size == 32) { "shared secret must be 32 bytes" }
        require(nonce.size == 16) { "nonce must be 16 bytes" }
        // State layout: constants at words 0, 5, 10 and 15, key at 1 to 4 and 11 to 14, nonce at 6
        // to 9.
        val x = IntArray(16)
        x[0] = SIGMA[0]
        x[5] = SIGMA[1]
        x[10] = SIGMA[2]
        x[15] = SIGMA[3]
        x[1] = le32(sharedSecret, 0)
        x[2] = le32(sharedSecret, 4)
        x[3] = le32(sharedSecret, 8)
        x[4] = le32(sharedSecret, 12)
        x[11] = le32(sharedSecret, 16)
        x[12] = le32(sharedSecret, 20)
        x[13] = le32(sharedSecret, 24)
        x[14] = le32(sharedSecret, 28)
        x[6] = le32(nonce, 0)
        x[7] = le32(nonce, 4)
        x[8] = le32(nonce, 8)
        x[9] = le32(nonce, 12)
        val x2 = x.copyOf()
        var i = 0
        while (i < 10) {
            doubleround(x2)
            i++
        }
        val out = ByteArray(32)
        // The output is the constant positions 0, 5, 10 and 15, followed by the nonce positions 6
        // to 9, each written little-endian.
        writeLe32(x2[0], out, 0)
        writeLe32(x2[5], out, 4)
        writeLe32(x2[10], out, 8)
        writeLe32(x2[15], out, 12)
        writeLe32(x2[6], out, 16)
        writeLe32(x2[7], out, 20)
        writeLe32(x2[8], out, 24)
        writeLe32(x2[9], out, 28)
        return out
    }

    /**
     * Reads four bytes little-endian. The caller must keep offset + 3 inside the array.
     */
    private fun le32(bytes: ByteArray, offset: Int): Int =
        ((bytes[offset].toInt() and 0xFF)) or
            ((bytes[offset + 1].toInt() and 0xFF) shl 8) or
            ((bytes[offset + 2].toInt() and 0xFF) shl 16) or
            ((bytes[offset + 3].toInt() and 0xFF) shl 24)

    private fun writeLe32(value: Int, out: ByteArray, offset: Int) {
        out[offset] = value.toByte()
        out[offset + 1] = (value shr 8).toByte()
        out[offset + 2] = (value shr 16).toByte()
        out[offset + 3] = (value shr 24).toByte()
    }

    /**
     * Each step adds two words with 32-bit wraparound, rotates the sum and XORs it into a third
     * word. The order matters because each step reads the word just updated.
     */
    private fun quarterRound(x: IntArray, a: Int, b: Int, c: Int, d: Int) {
        x[b] = x[b] xor rotl(x[a] + x[d], 7)
        x[c] = x[c] xor rotl(x[b] + x[a], 9)
        x[d] = x[d] xor rotl(x[c] + x[b], 13)
        x[a] = x[a] xor rotl(x[d] + x[c], 18)
    }

    /**
     * The first four calls mix the columns of the 4x4 state and the last four mix the rows.
     */
    private fun doubleround(x: IntArray) {
        quarterRound(x, 0, 4, 8, 12)
        quarterRound(x, 5, 9, 13, 1)
        quarterRound(x, 10, 14, 2, 6)
        quarterRound(x, 15, 3, 7, 11)
        quarterRound(x, 0, 1, 2, 3)
        quarterRound(x, 5, 6, 7, 4)
        quarterRound(x, 10, 11, 8, 9)
        quarterRound(x, 15, 12, 13, 14)
    }

    /**
     * Valid for c in 1..31, the range the callers use (7, 9, 13, 18). ushr stops sign bits from
     * filling in.
     */
    private fun rotl(v: Int, c: Int): Int =
        (v shl c) or (v ushr (32 - c))
}
