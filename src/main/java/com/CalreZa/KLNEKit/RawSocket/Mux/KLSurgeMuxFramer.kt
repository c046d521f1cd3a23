/*
 * Encodes and decodes Surge mux frames: a big-endian 16-bit length, then the type's code byte, a
 * big-endian 16-bit stream ID and the payload. The length counts everything after itself. It is
 * therefore the payload size plus 3, and a whole frame takes the length plus 2 bytes.
 */
package com.CalreZa.KLNEKit.RawSocket.Mux

class KLSurgeMuxFramer : KLMuxFramer {
    private companion object {
        const val HEADER_SIZE: Int = 5
    }

    override val maxStreamID: Int = 0xFFFF
    /**
     * 0xFFFC plus the 3 counted header bytes is exactly 0xFFFF, the largest length the 16-bit
     * field can hold.
     */
    override val maxPayloadSize: Int = 0xFFFC

    override fun encodeFrame(type: KLMuxFrameType, streamID: Int, payload: ByteArray): ByteArray {
        require(streamID in 0..maxStreamID) { "Surge mux stream ID is out of range: $streamID" }
        require(payload.size <= maxPayloadSize) { "Surge mux payload exceeds $maxPayloadSize bytes" }

        // Example: a 4-byte payload writes length 7 into a 9-byte frame, and decoding that frame
        // consumes 9 bytes.
        val framePayloadLength = payload.size + 3
        val data = ByteArray(HEADER_SIZE + payload.size)
        data[0] = ((framePayloadLength shr 8) and 0xFF).toByte()
        data[1] = (framePayloadLength and 0xFF).toByte()
        data[2] = type.code
        data[3] = ((streamID shr 8) and 0xFF).toByte()
        data[4] = (streamID and 0xFF).toByte()
        payload.copyInto(data, destinationOffset = HEADER_SIZE)
        return data
    }

    override fun decodeFrameFromBuffer(buffer: ByteArray, offset: Int, length: Int): KLMuxDecodedFrame? {
        require(offset >= 0 && length >= 0 && offset <= buffer.size - length)
        if (length < HEADER_SIZE) {
            return null
        }

        val framePayloadLength = ((buffer[offset].toInt() and 0xFF) shl 8) or
            (buffer[offset + 1].toInt() and 0xFF)
        // A length below 3 cannot cover the type and stream ID bytes, so the frame is refused.
        if (framePayloadLength < 3) {
            return null
        }

        val consumed = 2 + framePayloadLength
        if (length < consumed) {
            return null
        }

        // An unknown type code ends decoding with null.
        val type = KLMuxFrameType.entries.firstOrNull { it.code == buffer[offset + 2] } ?: return null
        val streamID = ((buffer[offset + 3].toInt() and 0xFF) shl 8) or
            (buffer[offset + 4].toInt() and 0xFF)
        val payloadLength = framePayloadLength - 3
        val payload = if (payloadLength > 0) {
            buffer.copyOfRange(offset + HEADER_SIZE, offset + HEADER_SIZE + payloadLength)
        } else {
            ByteArray(0)
        }

        return KLMuxDecodedFrame(KLMuxFrame(type, streamID, payload), consumed)
    }

    override fun makeFrame(type: KLMuxFrameType, streamID: Int, payload: ByteArray): KLMuxFrame {
        return KLMuxFrame(type, streamID, payload)
    }
}
