package com.CalreZa.KLNEKit.RawSocket.QUIC

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import javax.net.ssl.X509TrustManager

/**
 * QUIC client connection abstraction.
 */
interface KLQUICSocket {
    var delegate: KLQUICSocketDelegate?

    val isHandshakeCompleted: Boolean
    val isAvailable: Boolean

    /**
     * These setters default to doing nothing, so a call does not prove the implementation applied
     * the setting.
     */
    fun setUnderlyingProxy(factory: KLAdapterFactory?) {}
    fun setServerTrustManager(manager: X509TrustManager?, captureCertificates: Boolean = true) {}
    fun setPacketObfuscationKey(key: ByteArray?) {}
    fun setCertificateFingerprint(sha256: String?) {}

    fun setKeepAliveInterval(seconds: Int) {}

    /**
     * By default datagrams are unsupported with a zero payload limit, and sendDatagram does
     * nothing.
     */
    fun canSendDatagram(): Boolean = false
    fun maxDatagramPayloadLength(): Int = 0

    fun connect(host: String, port: Int, sni: String?, certificateTrusted: Boolean, alpn: List<String>)
    fun disconnect()

    /**
     * Open a bidirectional QUIC stream. Returns the stream id, or a negative value on failure.
     */
    fun openBidirectionalStream(): Long
    fun openBidirectionalStream(readsOnDemand: Boolean): Long {
        val streamId = openBidirectionalStream()
        // Only successfully opened streams are switched to on-demand reads.
        if (streamId >= 0 && readsOnDemand) setStreamReadOnDemand(streamId, true)
        return streamId
    }
    fun openUnidirectionalStream(): Long
    fun closeStream(streamId: Long)
    /**
     * The default ignores errorCode and just closes the stream.
     */
    fun resetStream(streamId: Long, errorCode: Long): Unit = closeStream(streamId)
    /**
     * Switch the stream between delivering its bytes as they arrive and delivering them
     * only when asked for with [requestStreamRead].
     */
    fun setStreamReadOnDemand(streamId: Long, enabled: Boolean) {}
    fun setStreamFailuresIsolated(enabled: Boolean) {}
    /**
     * Ask for the stream's next chunk of bytes when the stream reads on demand.
     */
    fun requestStreamRead(streamId: Long) {}
    /**
     * How many more bidirectional streams can be opened right now. `Long.MAX_VALUE` is no cap.
     */
    fun availableBidirectionalStreams(): Long = Long.MAX_VALUE
    /**
     * Keying material exported from the connection's TLS session, or `null` when unavailable.
     */
    fun exportKeyingMaterial(label: ByteArray, context: ByteArray, length: Int): ByteArray?
    fun writeData(data: ByteArray, streamId: Long, tag: Int? = null)
    /**
     * The default only writes; closing after the write happens only where an implementation
     * overrides this.
     */
    fun writeDataAndClose(data: ByteArray, streamId: Long, tag: Int? = null) = writeData(data, streamId, tag)
    /**
     * Send a QUIC DATAGRAM frame.
     */
    fun sendDatagram(data: ByteArray, tag: Int? = null) {}
}
