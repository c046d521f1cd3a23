/*
 * Implements the "table" method, a fixed byte-for-byte substitution. It derives a 256-entry
 * encryption table and its inverse from the password once, at construction. Every encrypt and
 * decrypt overload maps each byte through one table, with no IV and no state between calls, so
 * chunks can be split anywhere.
 */
package com.CalreZa.KLNEKit.Shadowsocks.Crypt

import com.CalreZa.KLNEKit.AdapterSocket.Factory.StringHelper

import java.io.ByteArrayOutputStream
import java.security.MessageDigest

class KLSSTableCrypt(
    method: String
    , password: String?
): KLSSCrypt {
    private val encryptTable: ByteArray
    private val decryptTable: ByteArray

    init {
        // A null password is treated as empty, so it still yields a deterministic table.
        val tables = tableWithPassword(password ?: "")
        encryptTable = tables.first
        decryptTable = tables.second
    }

    companion object {
        private const val CIPHER_TABLE = "table"

        val ciphers: Map<String, String>
            get() = StringHelper.mapOfString(
                CIPHER_TABLE
                ,KLSSTableCrypt::class.java.name)

        // Builds the substitution table by sorting 0..255 repeatedly with a password-derived seed
        private fun tableWithPassword(password: String): Pair<ByteArray, ByteArray> {
            val md5= MessageDigest.getInstance("MD5")

            val digest = md5.digest(password.toByteArray())
            var a = 0L

            // The first 8 digest bytes are packed little-endian into a, with digest[0] as the
            // lowest byte. The mask stops sign extension from flipping the high bits.
            for (i in 0..7)
                a = a or ((digest[i].toLong() and 0xff) shl (8*i))

            val encodeTable = mutableListOf<Byte>()

            encodeTable.addAll((0..255).map { it.toByte() })

            // Each round orders the bytes by a mod (byte + i), taken as unsigned. sortWith is
            // stable, so tied bytes keep the order left by the previous round, and all 1023 rounds
            // shape the result.
            for (i in 1..1023) {
                encodeTable.sortWith { c1, c2 ->
                    java.lang.Long.remainderUnsigned(a, ((c1.toLong() and 0xff).plus(i)))
                        .compareTo(java.lang.Long.remainderUnsigned(a, ((c2.toLong() and 0xff).plus(i))))
                }
            }

            val encodeTableByteArr = encodeTable.toByteArray()
            val decodeTable = ByteArray(256)

            // The inverse is built so that decodeTable[encode[k]] = k. For example, if encode[0]
            // is 0x3A, then decodeTable[0x3A] is 0.
            encodeTableByteArr.forEachIndexed { index, byte ->
                decodeTable[byte.toInt() and 0xff] = index.toByte()
            }

            return Pair(encodeTableByteArr, decodeTable)
        }
    }

    override fun getIvLength(): Int = 0

    override fun getKeyLength(): Int = 16

    override fun decrypt(data: ByteArray): ByteArray {
        return transform(data, decryptTable)
    }

    override fun encrypt(data: ByteArray): ByteArray {
        return transform(data, encryptTable)
    }

    override fun decrypt(data: ByteArray, stream: ByteArrayOutputStream) {
        // The stream is reset first, so it ends up holding only this call's output.
        stream.reset()
        stream.write(decrypt(data))
    }

    override fun encrypt(data: ByteArray, stream: ByteArrayOutputStream) {
        stream.reset()
        stream.write(encrypt(data))
    }

    override fun decrypt(data: ByteArray, length: Int, stream: ByteArrayOutputStream) {
        // copyOfRange throws if length exceeds data.size.
        decrypt(data.copyOfRange(0, length), stream)
    }

    override fun encrypt(data: ByteArray, length: Int, stream: ByteArrayOutputStream) {
        encrypt(data.copyOfRange(0, length), stream)
    }

    private fun transform(data: ByteArray, table: ByteArray): ByteArray {
        val dataCopy = ByteArray(data.size)

        (0 until data.size).forEach { index ->
            val element = data[index]

            // The mask turns signed bytes into indexes 0 to 255, so byte -1 reads table[255].
            // Empty input gives an empty result.
            dataCopy[index] = table[(element.toInt() and 0xff)]
        }

        return dataCopy
    }

    /**
     * With no IV and no state between calls, the whole-buffer form is the same as a single
     * decrypt.
     */
    override fun decryptAll(data: ByteArray): ByteArray {
        return decrypt(data)
    }

    override fun encryptAll(data: ByteArray): ByteArray {
        return encrypt(data)
    }
}
