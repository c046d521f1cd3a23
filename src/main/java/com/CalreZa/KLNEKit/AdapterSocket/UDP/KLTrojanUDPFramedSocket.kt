package com.CalreZa.KLNEKit.AdapterSocket.UDP

import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocketDelegate

/**
 * Wraps a TCP socket and serves reads from a buffer: a read asks either for an exact byte count
 * or for whatever is buffered.
 *
 * The buffer, the wanted count and the delivery flag are guarded by one lock.
 */
class KLTrojanUDPFramedSocket(
    private val inner: KLTCPBaseSocket
) : KLTCPBaseSocket(), KLTCPSocketDelegate {

    private val lock = Any()
    private var buffer = ByteArray(0)
    private var wanted = -1L      // -1 = no read outstanding
    private var innerReadPending = false
    private var delivering = false

    init {
        // Inner socket events go through this wrapper, which reports itself, not the inner socket,
        // to its own delegate.
        inner.delegate = this
    }

    // region Read

    /**
     * A non-null [length] means "deliver exactly this many buffered bytes"; values below 1 count as 1.
     * null means "deliver whatever is buffered now".
     */
    override fun read(length: Long?) {
        // 0 marks "whatever is buffered", so explicit lengths are raised to at least 1 to keep the
        // two kinds of read apart.
        want(length = length?.coerceAtLeast(1L) ?: 0L)
    }

    /**
     * Served like read(null): bytes arrive through tcpSocketDidRead, not in toData.
     */
    override fun read(toData: ByteArray) {
        want(0L)
    }

    // endregion

    // region Write

    override fun write(data: ByteArray) {
        write(data, null)
    }

    override fun write(data: ByteArray, tag: Int?) {
        // Empty writes never reach the inner socket, so no write callback follows them.
        if (data.isEmpty()) return
        inner.write(data, tag)
    }

    // endregion

    override val host: String
        get() = inner.host

    override val port: Int
        get() = inner.port

    override val sourceAddressIsInsideTunnel: Boolean
        get() = inner.sourceAddressIsInsideTunnel

    override val sourceIPAddress: String?
        get() = inner.sourceIPAddress

    override val isClosed: Boolean
        get() = inner.isClosed

    // region Pump

    /** Deliver a prefix of the buffer and fetch more from the network when a bigger read is wanted. */
    private fun pump() {
        while (true) {
            val delivery: ByteArray?
            var needsInnerRead = false
            synchronized(lock) {
                val want = wanted
                // Only one delegate callback in flight at a time; nothing to do while no read is wanted.
                if (delivering || want < 0L) return
                // A read for whatever is buffered still needs at least one byte before it
                // completes.
                val needed = if (want == 0L) 1L else want
                if (buffer.size >= needed) {
                    // Example: with 10 bytes buffered, read(4) delivers 4 and keeps 6, while
                    // read(null) delivers all 10.
                    val taken = if (want == 0L) buffer.size else want.toInt()
                    val data = buffer.copyOfRange(0, taken)
                    buffer = buffer.copyOfRange(taken, buffer.size)
                    // Cleared before delivery, because the callback may call read again and set a
                    // new wanted count.
                    wanted = -1L
                    delivery = data
                    delivering = true
                } else {
                    delivery = null
                    // At most one inner read is outstanding; tcpSocketDidRead clears the flag.
                    if (!innerReadPending) {
                        innerReadPending = true
                        needsInnerRead = true
                    }
                }
            }
            if (delivery == null) {
                if (needsInnerRead) {
                    // Not enough bytes buffered: ask the inner socket for more.
                    inner.read()
                }
                return
            }
            // The delegate is called outside the lock. The loop then runs again, because the
            // callback may have asked for a read that the remaining buffer already satisfies.
            // finally resets delivering even if the callback throws.
            try {
                delegate?.tcpSocketDidRead(this, delivery)
            } finally {
                synchronized(lock) { delivering = false }
            }
        }
    }

    // endregion

    private fun want(length: Long) {
        synchronized(lock) { wanted = length }
        pump()
    }

    override fun close() {
        inner.close()
    }

    override fun connect(host: String, port: Int, useTLS: Boolean, serverName: String?, skipCertificateValidation: Boolean, alpn: List<String>) {
        inner.connect(host, port, useTLS,
            serverName, skipCertificateValidation, alpn)
    }

    override fun tcpSocketDidClose(socket: KLTCPBaseSocket, error: Exception?) {
        delegate?.tcpSocketDidClose(this, error)
    }

    override fun tcpSocketDidConnect(socket: KLTCPBaseSocket) {
        delegate?.tcpSocketDidConnect(this)
    }

    override fun tcpSocketDidRead(socket: KLTCPBaseSocket, data: ByteArray) {
        // Bytes are buffered first and pumped afterwards, so a waiting read is served from them.
        synchronized(lock) {
            innerReadPending = false
            if (data.isNotEmpty()) buffer += data
        }
        pump()
    }

    override fun tcpSocketDidWrite(socket: KLTCPBaseSocket, length: Int, tag: Int?) {
        delegate?.tcpSocketDidWrite(this, length, tag)
    }

}
