/*
 * Presents a policy-driven TCP socket, optionally with a TLS socket layered over it, to its own
 * delegate as if it were one socket, re-emitting the active child's callbacks as its own.
 * connect() picks the path once: with TLS, a KLEXTLSSocket built on the policy socket becomes the
 * active socket; otherwise the policy socket itself does. Child callbacks are accepted only from
 * the current active socket and only before close. In TLS mode, read requests are not forwarded as
 * they are. Decrypted bytes are buffered in tlsInbound and handed out once they satisfy the single
 * pending request, and a plain read() is issued on the TLS socket whenever more bytes are needed.
 */
package com.CalreZa.KLNEKit.RawSocket.TCP

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.Network.KLEXTLSSocket
import com.CalreZa.KLNEKit.Utils.findFirst
import java.util.concurrent.atomic.AtomicBoolean

class KLChainedTCPSocket(
    private val factory: KLAdapterFactory,
    maxDepth: Int = 1,
) : KLTCPBaseSocket(), KLTCPSocketDelegate {
    /**
     * Built once per instance and always the bottom of the chain; when TLS is used, the TLS socket
     * is built on top of it.
     */
    private val policySocket = KLPolicyTCPSocket(factory, maxDepth)
    /**
     * Non-null only when connect() chose TLS; the read overloads test it to choose between
     * buffered TLS reads and direct forwarding.
     */
    @Volatile
    private var tlsSocket: KLEXTLSSocket? = null

    // Starts as the policy socket; connect() switches it to a TLS socket when TLS is requested.
    @Volatile
    private var activeSocket: KLTCPBaseSocket = policySocket
    /**
     * Reported through host and port; they stay empty and 0 until connect() runs.
     */
    @Volatile
    private var destinationHost: String = ""
    @Volatile
    private var destinationPort: Int = 0
    /**
     * Makes connect() one-shot, and write() drops data until connect() has run.
     */
    private val connectRequested = AtomicBoolean(false)
    @Volatile
    private var closed = false
    /**
     * Lets tcpSocketDidClose reach the delegate at most once, whichever of close() or the child's
     * close callback arrives first.
     */
    private val closeNotified = AtomicBoolean(false)

    /**
     * Shape of the pending TLS read: None means no request is registered, and the other values
     * mirror the read overloads.
     */
    enum class TLSReadKind {
        None,
        Any,
        ToLength,
        ToMaxLength,
        ToData,
    }

    /**
     * Guards every tls* read field below; delegate callbacks and tlsSocket.read() are issued only
     * after the lock is released.
     */
    private val tlsReadLock = Any()
    private var tlsInbound = ByteArray(0)
    private var tlsReadKind = TLSReadKind.None
    private var tlsReadLength = 0
    private var tlsReadMaxLength = 0
    private var tlsReadDelimiter = ByteArray(0)
    /**
     * True while a read() on the TLS socket is outstanding and not yet answered by a data
     * callback.
     */
    private var tlsReadPending = false

    override fun connect(
        host: String,
        port: Int,
        tls: Boolean,
        serverName: String?,
        skipCertVerification: Boolean,
        alpn: List<String>,
    ) {
        // Ignored after close and on every call after the first.
        if (closed || !connectRequested.compareAndSet(false, true)) return
        destinationHost = host
        destinationPort = port
        if (tls) {
            val socket = KLEXTLSSocket(policySocket)
            socket.delegate = this
            tlsSocket = socket
            activeSocket = socket
            socket.connect(host, port, true, serverName, skipCertVerification, alpn)
        } else {
            tlsSocket = null
            policySocket.delegate = this
            activeSocket = policySocket
            policySocket.connect(host, port, false, serverName, skipCertVerification, alpn)
        }
    }

    override fun read(length: Long?) {
        val socket = tlsSocket
        if (socket != null) {
            // A Long length above Int.MAX_VALUE is clamped to it; a null length means any
            // non-empty amount of buffered data.
            requestTLSRead(
                kind = if (length == null) TLSReadKind.Any else TLSReadKind.ToLength,
                length = length?.coerceAtMost(Int.MAX_VALUE.toLong())?.toInt() ?: 0,
                maxLength = 0,
                delimiter = ByteArray(0),
            )
        } else if (!closed) {
            activeSocket.read(length)
        }
    }

    override fun read(toData: ByteArray) {
        val socket = tlsSocket
        if (socket != null) {
            // The delimiter is copied so that later changes to the caller's array cannot alter the
            // pending match.
            requestTLSRead(TLSReadKind.ToData, 0, 0, toData.copyOf())
        } else if (!closed) {
            activeSocket.read(toData)
        }
    }

    override fun read(toData: ByteArray, maxLength: Int) {
        val socket = tlsSocket
        if (socket != null) {
            // maxLength also bounds the result: with maxLength 10, ten buffered bytes complete the
            // read even if the delimiter has not been seen.
            requestTLSRead(TLSReadKind.ToData, 0, maxLength, toData.copyOf())
        } else if (!closed) {
            activeSocket.read(toData, maxLength)
        }
    }

    override fun readMaximum(maxLength: Int) {
        val socket = tlsSocket
        if (socket != null) requestTLSRead(TLSReadKind.ToMaxLength, 0, maxLength, ByteArray(0))
        else if (!closed) activeSocket.readMaximum(maxLength)
    }

    override fun write(data: ByteArray) {
        write(data, null)
    }

    override fun write(data: ByteArray, tag: Int?) {
        // Empty writes and writes before connect() are dropped, and no write callback follows
        // them.
        if (!closed && connectRequested.get() && data.isNotEmpty()) activeSocket.write(data, tag)
    }

    override fun close() {
        // Only the first close notifies the delegate, with a null error; later calls still close
        // the active socket.
        if (closeNotified.compareAndSet(false, true)) {
            closed = true
            activeSocket.close()
            delegate?.tcpSocketDidClose(this, null)
        } else {
            activeSocket.close()
        }
    }

    override fun tcpSocketDidConnect(socket: KLTCPBaseSocket) {
        // Callbacks from any socket other than the active one are dropped.
        if (!closed && socket === activeSocket) delegate?.tcpSocketDidConnect(this)
    }

    override fun tcpSocketDidRead(socket: KLTCPBaseSocket, data: ByteArray) {
        if (closed || socket !== activeSocket) return

        // In TLS mode the data is buffered in tlsInbound and handed out
        // according to the pending read request.
        if (tlsSocket != null) {
            receiveTLSData(data)
            return
        }

        delegate?.tcpSocketDidRead(this, data)
    }

    override fun tcpSocketDidWrite(socket: KLTCPBaseSocket, length: Int, tag: Int?) {
        if (!closed && socket === activeSocket) delegate?.tcpSocketDidWrite(this, length, tag)
    }

    override fun tcpSocketDidClose(socket: KLTCPBaseSocket, e: Exception?) {
        // A close reported by the child is forwarded with its error only if close() has not
        // already notified the delegate.
        if (socket === activeSocket && closeNotified.compareAndSet(false, true)) {
            closed = true
            delegate?.tcpSocketDidClose(this, e)
        }
    }

    // ===== TLS plaintext read buffering =====
    //
    // In TLS mode the child TLS socket delegates its read data here.
    // The public read(...) overloads register one pending request:
    // read(length), read(delimiter), read(delimiter, maxLength) or readMaximum(maxLength).
    //
    // tlsReadPending prevents issuing overlapping reads against the TLS socket.
    // Once the current read is fulfilled, callers that need more data must
    // call read(...) again.
    private fun receiveTLSData(data: ByteArray) {
        // Any data callback answers the outstanding TLS read, so the pending flag is cleared
        // first; if the new bytes still don't satisfy the request, another TLS read is issued.
        val callbackData = synchronized(tlsReadLock) {
            tlsReadPending = false
            if (data.isNotEmpty()) tlsInbound = tlsInbound + data
            val callback = takeTLSReadLocked()
            // No request registered means no new TLS read, and surplus bytes wait in tlsInbound
            // for the next read call.
            val shouldRead = callback == null && tlsReadKind != TLSReadKind.None && !tlsReadPending
            if (shouldRead) tlsReadPending = true
            callback to shouldRead
        }
        // The delegate callback and the follow-up read both run outside the lock, after the buffer
        // and request state have been updated.
        callbackData.first?.let { delegate?.tcpSocketDidRead(this, it) }
        if (callbackData.second) tlsSocket?.read()
    }

    /**
     * Caller must hold tlsReadLock. Returns the bytes that satisfy the pending request, removes
     * them from tlsInbound and clears the request; returns null and changes nothing when the
     * buffer can't satisfy it yet.
     */
    private fun takeTLSReadLocked(): ByteArray? {
        if (tlsReadKind == TLSReadKind.None) return null
        val available = tlsInbound.size
        val readSize = when (tlsReadKind) {
            TLSReadKind.None -> 0
            TLSReadKind.Any -> if (available > 0) available else 0
            TLSReadKind.ToLength -> if (available >= tlsReadLength) tlsReadLength else 0
            // Example: with 7 bytes buffered and a maximum of 4, four bytes are returned and 3
            // stay buffered.
            TLSReadKind.ToMaxLength -> if (available > 0) minOf(available, tlsReadMaxLength) else 0
            TLSReadKind.ToData -> {
                // Example: if the two-byte delimiter starts at index 2, end is 4 and the returned
                // chunk includes the delimiter; with maxLength 3 only the first 3 bytes are
                // returned.
                val delimiterIndex = if (available > 0 && tlsReadDelimiter.isNotEmpty()) tlsInbound.findFirst(tlsReadDelimiter) else null
                if (delimiterIndex != null) {
                    val end = delimiterIndex + tlsReadDelimiter.size
                    if (tlsReadMaxLength > 0) minOf(end, tlsReadMaxLength) else end
                } else if (tlsReadMaxLength > 0 && available >= tlsReadMaxLength) {
                    tlsReadMaxLength
                } else {
                    0
                }
            }
        }
        if (readSize <= 0) return null

        val data = tlsInbound.copyOfRange(0, readSize)
        // Leftover bytes stay buffered for the next request.
        tlsInbound = tlsInbound.copyOfRange(readSize, tlsInbound.size)
        tlsReadKind = TLSReadKind.None
        tlsReadDelimiter = ByteArray(0)
        return data
    }

    /**
     * Registers one request and ignores the call after close or while another request is
     * registered. If buffered bytes already satisfy the request, it completes at once without
     * touching the TLS socket; otherwise a TLS read is issued unless one is already outstanding.
     */
    private fun requestTLSRead(kind: TLSReadKind, length: Int, maxLength: Int, delimiter: ByteArray) {
        val action = synchronized(tlsReadLock) {
            if (closed || tlsReadKind != TLSReadKind.None) return
            tlsReadKind = kind
            tlsReadLength = length
            tlsReadMaxLength = maxLength
            tlsReadDelimiter = delimiter
            val callback = takeTLSReadLocked()
            val shouldRead = callback == null && !tlsReadPending
            if (shouldRead) tlsReadPending = true
            callback to shouldRead
        }
        action.first?.let { delegate?.tcpSocketDidRead(this, it) }
        if (action.second) tlsSocket?.read()
    }

    override val host: String
        get() = destinationHost

    override val port: Int
        get() = destinationPort

    /**
     * Reports closed if either this wrapper or the active child says so.
     */
    override val isClosed: Boolean
        get() = closed || activeSocket.isClosed

    override val sourceAddressIsInsideTunnel: Boolean
        get() = activeSocket.sourceAddressIsInsideTunnel

    override val sourceIPAddress: String?
        get() = activeSocket.sourceIPAddress

    override val negotiatedApplicationProtocol: String?
        get() = activeSocket.negotiatedApplicationProtocol
}
