/*
 * Calls a stream makes on its connection; only writing and closing must be implemented.
 */
package com.CalreZa.KLNEKit.RawSocket.Mux

interface KLMuxStreamOwner {
    fun openStream(stream: KLMuxStream) {}
    fun streamReadStateDidChange(stream: KLMuxStream) {}
    fun requestRead(streamID: Int) {}
    fun writeData(data: ByteArray, streamID: Int)
    fun closeStream(streamID: Int, force: Boolean)
}
