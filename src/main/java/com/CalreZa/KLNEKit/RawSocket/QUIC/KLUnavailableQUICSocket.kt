/*
 * QUIC socket that never connects. Connect immediately reports closure to the delegate with an
 * UnsupportedOperationException. Both stream opens return -1, key export returns null, and
 * disconnect, closes and writes do nothing.
 */
package com.CalreZa.KLNEKit.RawSocket.QUIC

class KLUnavailableQUICSocket : KLQUICSocket {
    override var delegate: KLQUICSocketDelegate? = null
    override val isHandshakeCompleted: Boolean = false
    override val isAvailable: Boolean = false

    override fun connect(host: String, port: Int, sni: String?, certificateTrusted: Boolean, alpn: List<String>) {
        // With no delegate set, the failed connect is not reported anywhere.
        delegate?.quicSocketDidClose(this, UnsupportedOperationException("QUIC runtime is not available"))
    }

    override fun disconnect() {}
    /**
     * -1 follows the interface's rule that a negative stream id means failure.
     */
    override fun openBidirectionalStream(): Long = -1
    override fun openUnidirectionalStream(): Long = -1
    override fun closeStream(streamId: Long) {}
    override fun exportKeyingMaterial(label: ByteArray, context: ByteArray, length: Int): ByteArray? = null
    override fun writeData(data: ByteArray, streamId: Long, tag: Int?) {}
    override fun writeDataAndClose(data: ByteArray, streamId: Long, tag: Int?) {}
}
