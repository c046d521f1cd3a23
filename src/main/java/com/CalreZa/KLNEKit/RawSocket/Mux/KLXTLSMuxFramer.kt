/*
 * Encodes and decodes XTLS mux frames: a big-endian 16-bit length, one stream ID byte, one command
 * byte and the payload. The length counts the stream ID and command bytes plus the payload, so a
 * frame takes the length plus 2 bytes. Decoding returns null until that many bytes are present.
 * Commands 1 and 2 both decode as DATA. FIN and RST both encode as 5, which decodes as FIN.
 */
package com.CalreZa.KLNEKit.RawSocket.Mux

class KLXTLSMuxFramer : KLMuxFramer {
    private companion object {
        const val HEADER_SIZE: Int = 4
    }

    /**
     * Stream IDs must fit the single header byte, so only 0 to 255 are accepted.
     */
    override val maxStreamID: Int = 0xFF
    /**
     * 0xFFFD plus the 2 counted bytes reaches 0xFFFF, the top of the 16-bit length field.
     */
    override val maxPayloadSize: Int = 0xFFFD

    override fun encodeFrame(type: KLMuxFrameType, streamID: Int, payload: ByteArray): ByteArray {
        require(streamID in 0..maxStreamID) { "XTLS mux stream ID is out of range: $streamID" }
        require(payload.size <= maxPayloadSize) { "XTLS mux payload exceeds $maxPayloadSize bytes" }

        val data = ByteArray(HEADER_SIZE + payload.size)
        val payloadLength = 2 + payload.size
        // Example: PING on stream 7 with no payload gives 00 02 07 04. Decoding it consumes 4
        // bytes and yields an empty payload.
        data[0] = ((payloadLength shr 8) and 0xFF).toByte()
        data[1] = (payloadLength and 0xFF).toByte()
        data[2] = (streamID and 0xFF).toByte()
        data[3] = mapTypeToXTLSCommand(type)
        payload.copyInto(data, destinationOffset = HEADER_SIZE)
        return data
    }

    override fun decodeFrameFromBuffer(buffer: ByteArray, offset: Int, length: Int): KLMuxDecodedFrame? {
        require(offset >= 0 && length >= 0 && offset <= buffer.size - length)
        if (length < HEADER_SIZE) {
            return null
        }

        val payloadLength = ((buffer[offset].toInt() and 0xFF) shl 8) or
            (buffer[offset + 1].toInt() and 0xFF)
        // A length below 2 cannot hold the stream ID and command bytes, so the frame is refused.
        if (payloadLength < 2) {
            return null
        }

        val consumed = 2 + payloadLength
        if (length < consumed) {
            return null
        }

        val streamID = buffer[offset + 2].toInt() and 0xFF
        val type = mapXTLSCommandToType(buffer[offset + 3]) ?: return null
        val framePayloadLength = payloadLength - 2
        val payload = if (framePayloadLength > 0) {
            buffer.copyOfRange(offset + HEADER_SIZE, offset + HEADER_SIZE + framePayloadLength)
        } else {
            ByteArray(0)
        }

        return KLMuxDecodedFrame(KLMuxFrame(type, streamID, payload), consumed)
    }

    private fun mapTypeToXTLSCommand(type: KLMuxFrameType): Byte = when (type) {
        KLMuxFrameType.DATA -> 2
        KLMuxFrameType.FIN, KLMuxFrameType.RST -> 5
        KLMuxFrameType.SYN -> 3
        KLMuxFrameType.PING -> 4
    }.toByte()

    private fun mapXTLSCommandToType(command: Byte): KLMuxFrameType? = when (command.toInt() and 0xFF) {
        1, 2 -> KLMuxFrameType.DATA
        3 -> KLMuxFrameType.SYN
        4 -> KLMuxFrameType.PING
        5 -> KLMuxFrameType.FIN
        else -> null
    }

    override fun makeFrame(type: KLMuxFrameType, streamID: Int, payload: ByteArray): KLMuxFrame {
        return KLMuxFrame(type, streamID, payload)
    }
}
