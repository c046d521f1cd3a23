/*
 * Produces the request side of a Mango stream. The salt is the caller's if it has exactly 16
 * bytes, otherwise random, and it keys one KLMonoMangoStreamCipher. header must succeed exactly
 * once, returning the salt, a sealed 11-byte fixed part (type, 64-bit sequence, body length) and a
 * sealed body (prefix, 2-byte padding length, zero padding, payload). records works only after
 * that and seals data as length and chunk pairs, matching what KLMonoMangoStreamReader expects.
 */
package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.Network.KLMonoMangoWireKt.mangoStreamSubkey
import com.CalreZa.KLNEKit.AdapterSocket.Shadowsocks2022.KLSS2022Crypto
import java.io.ByteArrayOutputStream

/**
 * Mango stream request writer.
 */
internal class KLMonoMangoStreamWriter(
    userPSK: ByteArray,
    requestedSalt: ByteArray? = null
) {
    val salt: ByteArray =
        if (requestedSalt != null && requestedSalt.size == 16) requestedSalt.copyOf()
        else KLSS2022Crypto.randomData(16)

    private val cipher = KLMonoMangoStreamCipher(mangoStreamSubkey(userPSK, salt))
    private var headerWritten = false

    fun header(
        type: KLMonoMangoStreamType,
        sequence: Long,
        prefix: ByteArray?,
        padding: Int,
        payload: ByteArray?
    ): ByteArray? {
        // A second header call, or padding outside 0 to 65535, returns null.
        if (headerWritten || padding !in 0..0xFFFF) return null

        val stream = ByteArrayOutputStream()
        prefix?.let { stream.write(it) }
        KLMonoMangoWire.appendUInt16(stream, padding)
        stream.write(ByteArray(padding))
        payload?.let { stream.write(it) }

        val body = stream.toByteArray()
        if (body.size > 0xFFFF) return null
        // An empty body tail is refused, so either padding or a payload must be present.
        if (padding == 0 && (payload == null || payload.isEmpty())) return null

        val fixed = ByteArrayOutputStream()
        fixed.write(type.byte)
        KLMonoMangoWire.appendUInt64(fixed, sequence)
        KLMonoMangoWire.appendUInt16(fixed, body.size)
        val sealedFixed = cipher.seal(fixed.toByteArray()) ?: return null
        val sealedBody = cipher.seal(body) ?: return null
        // The flag is set only after both seals succeed, so records stays disabled until a header
        // has been produced.
        headerWritten = true
        return salt + sealedFixed + sealedBody
    }

    fun records(data: ByteArray): ByteArray? {
        if (!headerWritten) return null
        val output = ByteArrayOutputStream()
        var offset = 0
        while (offset < data.size) {
            // Chunks are capped at 65535 bytes, so 70000 bytes become records of 65535 and 4465,
            // and empty data yields an empty array.
            val size = minOf(0xFFFF, data.size - offset)
            val encodedSize = byteArrayOf((size ushr 8).toByte(), size.toByte())
            val sealedSize = cipher.seal(encodedSize) ?: return null
            val sealedPayload = cipher.seal(data.copyOfRange(offset, offset + size)) ?: return null
            output.write(sealedSize)
            output.write(sealedPayload)
            offset += size
        }
        return output.toByteArray()
    }

    /**
     * An empty payload gets draw plus one, since header rejects zero padding with no payload. A
     * 100-byte payload draws with bound 800.
     */
    companion object {
        /** Random padding for a header payload of the given length; none once the payload reaches 900 bytes. */
        fun paddingForPayloadLength(
            payloadLength: Int,
            random: ((Int) -> Int)? = null
        ): Int =
            if (payloadLength == 0) KLMonoMangoWire.draw(random, 899) + 1
            else if (payloadLength >= 900) 0
            else KLMonoMangoWire.draw(random, 900 - payloadLength)
    }
}
