/*
 * Converts DERP frames to and from a five-byte header (one type byte, then a four-byte big-endian
 * payload length) followed by the payload. Both decoders reject lengths above the frame size in
 * the current memory limits. Encode caps payloads at MAX_PACKET instead, so the two limits can
 * differ.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import java.io.DataInputStream
import java.io.IOException

internal object KLTailscaleDERPFrameCodec {
    private const val MAX_PACKET: Int = 64 * 1024

    // Read live so changes to the current memory limits take effect immediately.
    private val MAX_FRAME: Int get() = KLTailscaleMemoryLimits.current.derpMaxFrameBytes

    @Throws(IOException::class)
    fun decode(input: DataInputStream): Pair<Int, ByteArray> {
        val type = input.readUnsignedByte()
        val length = input.readInt()
        // readInt is signed, so a header length above 0x7FFFFFFF arrives negative and fails this
        // check; readFully then throws EOFException if the stream ends early.
        check(length in 0..MAX_FRAME) { "DERP frame length out of range: $length" }
        return type to ByteArray(length).also(input::readFully)
    }

    fun decode(buffer: ByteArray): Pair<Int, ByteArray> {
        require(buffer.size >= 5) { "DERP frame too short: ${buffer.size}" }
        val type = buffer[0].toInt() and 0xFF
        val length = ((buffer[1].toInt() and 0xFF) shl 24) or
            ((buffer[2].toInt() and 0xFF) shl 16) or
            ((buffer[3].toInt() and 0xFF) shl 8) or
            (buffer[4].toInt() and 0xFF)
        check(length in 0..MAX_FRAME) { "DERP frame length out of range: $length" }
        // Bytes past the declared length are ignored, and the payload is copied out.
        require(buffer.size >= 5 + length) { "DERP frame truncated: have ${buffer.size}, need ${5 + length}" }
        return type to buffer.copyOfRange(5, 5 + length)
    }

    fun encode(type: Int, payload: ByteArray): ByteArray {
        require(payload.size <= MAX_PACKET) { "DERP frame payload too large: ${payload.size}" }
        require(type in 0..0xFF) { "frame type out of byte range: $type" }
        return ByteArray(5 + payload.size).also { frame ->
            frame[0] = type.toByte()
            // Example: a 300-byte payload gives length bytes 0, 0, 1, 44.
            frame[1] = ((payload.size ushr 24) and 0xFF).toByte()
            frame[2] = ((payload.size ushr 16) and 0xFF).toByte()
            frame[3] = ((payload.size ushr 8) and 0xFF).toByte()
            frame[4] = (payload.size and 0xFF).toByte()
            payload.copyInto(frame, 5)
        }
    }
}
