/*
 * Decrypts a Mango stream response with a state machine that survives arbitrary splits of the
 * input. A 16-byte salt keys one KLMonoMangoStreamCipher. A 43-byte sealed fixed header must then
 * open to 27 bytes with the expected type and the echoed request salt. Records follow, alternating
 * a sealed payload with an 18-byte sealed 2-byte length, and every sealed piece is 16 bytes longer
 * than its plaintext. Any mismatch sets failed, drops the buffer, and makes this and every later
 * feed return null.
 */
package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.Network.KLMonoMangoWireKt.mangoStreamSubkey
import java.io.ByteArrayOutputStream
import java.util.Arrays

/**
 * Mango stream response reader. It performs shape validation and yields opened
 * payload bytes.
 */
internal class KLMonoMangoStreamReader(
    userPSK: ByteArray,
    private val expectedType: KLMonoMangoStreamType,
    requestSalt: ByteArray
) {
    /**
     * FirstPayload and Payload are handled by the same branch, and both move to Length after one
     * record.
     */
    enum class ReadState { Salt, Fixed, FirstPayload, Length, Payload }

    private val userPSK = userPSK.copyOf()
    private val requestSalt = requestSalt.copyOf()
    private var cipher: KLMonoMangoStreamCipher? = null

    private var buffer = ByteArray(0)
    private var offset = 0
    private var state = ReadState.Salt
    /**
     * Holds the plaintext size of the next payload record, taken from the fixed header or from the
     * last length record.
     */
    private var pending = 0
    var failed = false
        private set

    private fun fail(): ByteArray? {
        failed = true
        buffer = ByteArray(0)
        offset = 0
        return null
    }

    /**
     * Returns null without consuming anything when too few bytes are buffered, so the loop stops
     * and the same step is retried on the next feed.
     */
    private fun take(count: Int): ByteArray? {
        if (buffer.size - offset < count) return null
        val chunk = buffer.copyOfRange(offset, offset + count)
        offset += count
        return chunk
    }

    fun feed(data: ByteArray): ByteArray? {
        if (failed) return null
        if (offset == 0 && buffer.size == 0) {
            buffer = data.copyOf()
        } else {
            buffer = buffer + data
        }
        val output = ByteArrayOutputStream()

        while (true) {
            when (state) {
                ReadState.Salt -> {
                    val salt = take(16) ?: break
                    // Every later record is opened through this single cipher, in arrival order.
                    cipher = KLMonoMangoStreamCipher(mangoStreamSubkey(userPSK, salt))
                    state = ReadState.Fixed
                }

                ReadState.Fixed -> {
                    val sealed = take(43) ?: break
                    val opened = cipher!!.open(sealed)
                    // In the fixed header, byte 0 is the type, bytes 9 to 24 must equal the
                    // request salt, and bytes 25 to 26 give the first payload length, while bytes
                    // 1 to 8 are not checked.
                    if (opened == null || 
                        opened.size != 27 || 
                        (opened[0].toInt() and 0xFF) != expectedType.byte || 
                        !Arrays.equals(opened.copyOfRange(9, 25), requestSalt)
                    ) {
                        return fail()
                    }
                    pending = KLMonoMangoWire.readUInt16(opened, 25)
                    // A zero length is rejected here and in Length, so every record carries at
                    // least one byte.
                    if (pending == 0) return fail()
                    state = ReadState.FirstPayload
                }

                ReadState.FirstPayload, ReadState.Payload -> {
                    // For example, a pending length of 100 waits until 116 buffered bytes are
                    // available.
                    val sealed = take(pending + 16) ?: break
                    val payload = cipher!!.open(sealed)
                    if (payload == null || payload.size != pending) return fail()
                    output.write(payload)
                    state = ReadState.Length
                }

                ReadState.Length -> {
                    val sealed = take(18) ?: break
                    val opened = cipher!!.open(sealed)
                    if (opened == null || opened.size != 2) return fail()
                    pending = KLMonoMangoWire.readUInt16(opened, 0)
                    if (pending == 0) return fail()
                    state = ReadState.Payload
                }
            }
        }

        // Compacts the buffer so offset restarts at zero on the next feed.
        if (offset > 0) {
            buffer = buffer.copyOfRange(offset, buffer.size)
            offset = 0
        }
        return output.toByteArray()
    }
}
