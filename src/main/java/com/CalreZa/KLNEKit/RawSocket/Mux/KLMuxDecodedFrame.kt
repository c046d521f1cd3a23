/*
 * Pairs a decoded frame with the buffer bytes its encoding used.
 */
package com.CalreZa.KLNEKit.RawSocket.Mux

data class KLMuxDecodedFrame(
    val frame: KLMuxFrame,
    val consumedBytes: Int,
)
