/*
 * Events a stream sends its delegate; only readiness does nothing by default.
 */
package com.CalreZa.KLNEKit.RawSocket.Mux

interface KLMuxStreamDelegate {
    fun muxStreamDidBecomeReady(stream: KLMuxStream) {}
    fun muxStreamDidRead(stream: KLMuxStream, data: ByteArray)
    fun muxStreamDidWrite(stream: KLMuxStream, tag: Int?)
    fun muxStreamDidClose(stream: KLMuxStream, error: Exception?)
}
