package com.CalreZa.KLNEKit.AdapterSocket.AnyTLS

/**
 * Internal callbacks through which a [KLAnyTLSStream] asks its owner to open,
 * connect, write and close it, and reports read-buffer accounting and receive
 * backpressure. The buffer and receive hooks default to no-ops, and
 * [streamReserveExactReadBytes] defaults to allowing the reservation.
 */
interface KLAnyTLSStreamInternalDelegate {
    /**
     * Unlike the hooks below, these four request callbacks have no default body, so every delegate
     * must implement them.
     */
    fun streamNeedOpen(stream: KLAnyTLSStream)
    fun streamNeedConnect(stream: KLAnyTLSStream, host: String, port: Int)
    fun streamNeedWrite(stream: KLAnyTLSStream, data: ByteArray)
    /**
     * The remaining hooks default to no-ops, and reservation defaults to allowing it, so a
     * delegate that ignores accounting never blocks a read.
     */
    fun streamNeedClose(stream: KLAnyTLSStream)
    /**
     * Reports that [byteCount] buffered bytes of [stream] were classified as exact.
     */
    fun streamDidClassifyBufferedBytesAsExact(stream: KLAnyTLSStream, byteCount: Int) { }
    /**
     * Releases [byteCount] previously reserved exact read bytes of [stream].
     */
    fun streamReleaseExactReadBytes(stream: KLAnyTLSStream, byteCount: Int) { }
    /**
     * Reports that [byteCount] exact buffered bytes of [stream] were released.
     */
    fun streamDidReleaseExactBufferedBytes(stream: KLAnyTLSStream, byteCount: Int) { }
    /**
     * Reports that [byteCount] buffered bytes of [stream] were consumed.
     */
    fun streamDidConsumeBufferedBytes(
        stream: KLAnyTLSStream,
        byteCount: Int,
        exactCount: Int,
        frameCount: Int,
    ) { }
    /**
     * Returns whether [byteCount] more exact read bytes may be reserved for
     * [stream]; the default always allows it.
     */
    fun streamReserveExactReadBytes(stream: KLAnyTLSStream, byteCount: Int): Boolean { return true }
    /**
     * Pauses receiving for [stream].
     */
    fun streamSuspendReceive(stream: KLAnyTLSStream) { }
    /**
     * Resumes receiving for [stream] after [streamSuspendReceive].
     */
    fun streamResumeReceive(stream: KLAnyTLSStream) { }
}
