/*
 * Defines the base socket contract: connect, tagged writes, several read shapes and close, with
 * results reported through delegate callbacks. Optional capabilities default to off, zero or null.
 * The richer read and write overloads fall back to the simpler abstract ones, so a subclass must
 * implement only the abstract members.
 */
package com.CalreZa.KLNEKit.RawSocket.TCP

abstract class KLTCPBaseSocket {
    var delegate: KLTCPSocketDelegate? = null
    open var preserveWriteOnReadEOF: Boolean = false
    open val supportsRawWriteSwitch: Boolean
        get() = false
    abstract val host: String
    abstract val port: Int
    abstract val isClosed: Boolean
    open val isReadClosed: Boolean
        get() = isClosed
    open val localEndpointPort: Int?
        get() = null
    open val sourceIPAddress: String?
        get() = null
    open val sourceAddressIsInsideTunnel: Boolean
        get() = false
    open val negotiatedApplicationProtocol: String?
        get() = null
    open fun queuedWriteBytes(): Long = 0L
    abstract fun close()
    open fun closeAfterWriting() {
        close()
    }
    abstract fun connect(
        host: String,
        port: Int,
        useTLS: Boolean = false,
        tlsServerName: String? = null,
        skipCertVerification: Boolean = false,
        alpn: List<String> = emptyList(),
    )
    abstract fun write(data: ByteArray)
    abstract fun write(data: ByteArray, tag: Int?)
    /**
     * By default, owned data is passed to an ordinary tagged write.
     */
    open fun writeOwned(data: ByteArray, tag: Int?) {
        write(data, tag)
    }
    abstract fun read(length: Long? = null)
    abstract fun read(data: ByteArray)
    /**
     * By default, maxLength is ignored and the read runs to the delimiter alone.
     */
    open fun read(data: ByteArray, maxLength: Int) {
        read(data)
    }
    /**
     * By default, the limit is dropped and read() is called with a null length.
     */
    open fun readMaximum(maxLength: Int) {
        read()
    }
    open fun switchToRawRead() {}
    open fun switchToRawWrite() {}
    open fun prepareForRawReadSwitch(): Boolean = false
    open val dialState: KLTCPDialState
        get() = KLTCPDialState.None
}
