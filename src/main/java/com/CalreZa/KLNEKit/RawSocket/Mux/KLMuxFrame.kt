/*
 * One frame: its type, target stream ID and payload, empty by default.
 */
package com.CalreZa.KLNEKit.RawSocket.Mux

data class KLMuxFrame(
    val type: KLMuxFrameType,
    val streamID: Int,
    val payload: ByteArray = ByteArray(0),
)
