/*
 * Builds, encodes and decodes frames. The whole-array overload decodes from offset zero over the
 * full size and drops the consumed-byte count.
 */
package com.CalreZa.KLNEKit.RawSocket.Mux

interface KLMuxFramer {
    val maxPayloadSize: Int
    val maxStreamID: Int

    fun makeFrame(type: KLMuxFrameType, streamID: Int, payload: ByteArray): KLMuxFrame

    fun encodeFrame(type: KLMuxFrameType, streamID: Int, payload: ByteArray): ByteArray

    fun decodeFrameFromBuffer(buffer: ByteArray, offset: Int, length: Int): KLMuxDecodedFrame?

    fun decodeFrameFromBuffer(buffer: ByteArray): KLMuxFrame? =
        decodeFrameFromBuffer(buffer, 0, buffer.size)?.frame
}
