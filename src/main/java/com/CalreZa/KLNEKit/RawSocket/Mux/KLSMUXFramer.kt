/*
 * Encodes and decodes SMUX frames: a command byte, a big-endian 16-bit stream ID and a big-endian
 * 16-bit payload length, followed by the payload. Decoding returns null until a whole frame sits
 * in the window. Otherwise it reports how many bytes it used, so a caller can advance its offset
 * and loop. FIN and RST both encode as command 3, so an RST comes back from decoding as FIN.
 */
package com.CalreZa.KLNEKit.RawSocket.Mux

class KLSMUXFramer : KLMuxFramer {
    private companion object {
        const val HEADER_SIZE: Int = 5
    }

    override val maxStreamID: Int = 0xFFFF
    override val maxPayloadSize: Int = 0xFFFF

    override fun encodeFrame(type: KLMuxFrameType, streamID: Int, payload: ByteArray): ByteArray {
        require(streamID in 0..maxStreamID) { "SMUX stream ID is out of range: $streamID" }
        // FIN, RST and PING always go out with an empty payload, whatever the caller passes in.
        val normalizedPayload = when (type) {
            KLMuxFrameType.SYN, KLMuxFrameType.DATA -> payload
            KLMuxFrameType.FIN, KLMuxFrameType.RST, KLMuxFrameType.PING -> ByteArray(0)
        }
        require(normalizedPayload.size <= maxPayloadSize) { "SMUX payload exceeds $maxPayloadSize bytes" }

        val data = ByteArray(HEADER_SIZE + normalizedPayload.size)
        data[0] = mapTypeToSMUX(type)
        data[1] = ((streamID shr 8) and 0xFF).toByte()
        data[2] = (streamID and 0xFF).toByte()
        // Example: DATA on stream 258 with 3 bytes gives 02 01 02 00 03 followed by those 3 bytes.
        if (type == KLMuxFrameType.SYN || type == KLMuxFrameType.DATA) {
            data[3] = ((normalizedPayload.size shr 8) and 0xFF).toByte()
            data[4] = (normalizedPayload.size and 0xFF).toByte()
            normalizedPayload.copyInto(data, destinationOffset = HEADER_SIZE)
        } else {
            data[3] = 0
            data[4] = 0
        }
        return data
    }

    override fun decodeFrameFromBuffer(buffer: ByteArray, offset: Int, length: Int): KLMuxDecodedFrame? {
        // The end check is written as a subtraction so that offset plus length cannot overflow.
        require(offset >= 0 && length >= 0 && offset <= buffer.size - length)
        if (length < HEADER_SIZE) {
            return null
        }

        val type = mapSMUXToType(buffer[offset]) ?: return null
        val streamID = ((buffer[offset + 1].toInt() and 0xFF) shl 8) or (buffer[offset + 2].toInt() and 0xFF)
        val payloadLength = ((buffer[offset + 3].toInt() and 0xFF) shl 8) or (buffer[offset + 4].toInt() and 0xFF)
        val consumed = HEADER_SIZE + payloadLength
        // Too few bytes for the declared payload means the frame is still partial.
        if (length < consumed) {
            return null
        }

        val payload = if (payloadLength > 0) {
            buffer.copyOfRange(offset + HEADER_SIZE, offset + consumed)
        } else {
            ByteArray(0)
        }
        return KLMuxDecodedFrame(KLMuxFrame(type, streamID, payload), consumed)
    }

    private fun mapTypeToSMUX(type: KLMuxFrameType): Byte = when (type) {
        KLMuxFrameType.SYN -> 1
        KLMuxFrameType.DATA -> 2
        KLMuxFrameType.FIN, KLMuxFrameType.RST -> 3
        KLMuxFrameType.PING -> 4
    }.toByte()

    /**
     * Masking reads the command as 0 to 255. Any value other than 1 to 4 makes decoding return
     * null.
     */
    private fun mapSMUXToType(command: Byte): KLMuxFrameType? = when (command.toInt() and 0xFF) {
        1 -> KLMuxFrameType.SYN
        2 -> KLMuxFrameType.DATA
        3 -> KLMuxFrameType.FIN
        4 -> KLMuxFrameType.PING
        else -> null
    }

    override fun makeFrame(type: KLMuxFrameType, streamID: Int, payload: ByteArray): KLMuxFrame {
        return KLMuxFrame(type, streamID, payload)
    }
}
