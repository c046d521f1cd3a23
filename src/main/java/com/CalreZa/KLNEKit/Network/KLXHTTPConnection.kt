/*
 * Runs one HTTP/1.1 exchange over a single TCP socket, which may be wrapped in a uTLS socket. The
 * socket is chosen at construction and may be swapped for a TLS wrapper in connect(); each socket
 * callback is then checked by identity against it. Incoming bytes go to a KLXHTTPResponseReader,
 * whose head, body and completion callbacks are forwarded to the delegate, and a new reader is
 * built for each response. Outgoing writes are counted in a FIFO so that unconfirmedBytes shows
 * how much is still in flight. All state is guarded by the lock shared with the owning transport,
 * and sends are dropped until the connect callback has set connected.
 */
package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.RawSocket.TCP.KLFastOpenCapable
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocketDelegate

/**
 * XHTTP HTTP/1.1 connection. Writes request heads, streams the request
 * body with chunked framing and parses responses with a streaming
 * [KLXHTTPResponseReader]. TLS is optional: with [enableTLS] off the
 * connection speaks plaintext.
 */
class KLXHTTPConnection(
    injectedSocket: KLTCPBaseSocket?,
    private val host: String,
    private val port: Int,
    private val enableTLS: Boolean,
    /** TLS server name (SNI); [host] is used when null. */
    private val peerName: String?,
    private val skipVerify: Boolean,
    /** uTLS fingerprint override. */
    private val fingerprint: String?,
    private val tfo: Boolean,
    /** Written once, as soon as the socket connects. */
    private val initialRequest: KLXHTTPRequest?,
    private val sharedLock: Any,
    private val socketFactory: (() -> KLTCPBaseSocket?)? = null
) : KLTCPSocketDelegate {

    /**
     * Kotlin's synchronized is reentrant, so delegate callbacks and failWithError may take this
     * lock again from inside a synchronized block on the same thread.
     */
    private val lock: Any = sharedLock

    /**
     * This can be replaced by a TLS wrapper in connect(); delegate callbacks from any other socket
     * object are ignored.
     */
    var socket: KLTCPBaseSocket
        private set
    var delegate: KLXHTTPConnectionDelegate? = null

    private var reader: KLXHTTPResponseReader? = null
    /**
     * Keeps at most one read pending: readIfWanted sets it and tcpSocketDidRead clears it.
     */
    private var readOutstanding: Boolean = false
    private var readPaused: Boolean = false
    /** Sizes of writes not yet confirmed by tcpSocketDidWrite. */
    private val unconfirmedWrites = ArrayDeque<Int>()
    /**
     * Sum of the queued write sizes, e.g. writes of 100 and 30 give 130, and the first
     * tcpSocketDidWrite lowers it to 30.
     */
    var unconfirmedBytes: Int = 0
        private set
    /**
     * Makes sure the initial request is written only once, even if a second connect callback
     * arrives.
     */
    private var headWritten = false
    /**
     * Set by finishBody; after it, no more body chunks or terminators are written.
     */
    private var bodyFinished = false
    private var connectStarted = false
    private var connected = false
    private var closed = false

    /**
     * The socket is taken in this order: the injected one, then the factory's result, then a new
     * KLTCPSocket.
     */
    init {
        socket = injectedSocket
            ?: socketFactory?.invoke()
            ?: KLTCPSocket()
    }

    /**
     * Pausing only stops new reads from being issued, so a read already outstanding still delivers
     * its data; unpausing starts a read at once if one is allowed.
     */
    fun setReadPaused(paused: Boolean) {
        synchronized(lock) {
            readPaused = paused
            readIfWanted()
        }
    }

    fun connect() {
        synchronized(lock) {
            // connect() works only once; later calls, and any call after close, do nothing.
            if (closed || connectStarted) return
            connectStarted = true
            // The reader is built before dialing so that the first bytes received already have a
            // parser.
            prepareReader()

            val activeSocket = socket
            // Fast open is requested only when the socket implements KLFastOpenCapable; otherwise
            // the flag has no effect.
            if (tfo) {
                (activeSocket as? KLFastOpenCapable)?.fastOpen = true
            }

            val enableTLSBeforeConnect: Boolean
            if (enableTLS) {
                val tlsSocket = KLuTLSSocket.socketWrapping(
                    activeSocket,
                    peerName ?: host,
                    skipVerify,
                    fingerprint,
                    listOf("http/1.1")
                )

                // With no wrapper, the raw socket keeps the delegate and is asked to negotiate TLS
                // with http/1.1 ALPN as part of its own connect.
                if (tlsSocket == null) {
                    // No uTLS wrapper: let the socket itself start TLS on connect.
                    socket.delegate = this
                    enableTLSBeforeConnect = true
                } else {
                    // The wrapper handles TLS, so the socket connects without it.
                    tlsSocket.delegate = this
                    socket = tlsSocket
                    enableTLSBeforeConnect = false
                }
            } else {
                socket.delegate = this
                enableTLSBeforeConnect = false
            }

            // ALPN is passed only when the socket does TLS itself; for the wrapper or plaintext
            // case the list is empty.
            socket.connect(
                host,
                port,
                enableTLSBeforeConnect,
                peerName ?: host,
                skipVerify,
                (if (enableTLSBeforeConnect) listOf("http/1.1") else emptyList())
            )
        }
    }

    fun sendRequest(request: KLXHTTPRequest) {
        synchronized(lock) {
            // A request sent before the connect callback is dropped, not queued.
            if (closed || !connected) return
            writeTracked(request.serializedHTTP1Request())
        }
    }

    fun writeBodyChunk(data: ByteArray) {
        // Empty data is skipped, because in chunked framing a zero-length chunk ends the body, and
        // only finishBody should send that.
        if (data.isEmpty()) return
        // The copy is taken outside the lock, so the caller may reuse its buffer once this
        // returns.
        val copy = data.copyOf()
        synchronized(lock) {
            if (closed || !connected || bodyFinished) return
            writeTracked(KLXHTTPRequestBuilder.chunkedBodyFragment(copy))
        }
    }

    fun finishBody() {
        synchronized(lock) {
            if (closed || !connected || bodyFinished) return
            bodyFinished = true
            // A null fragment asks the builder for the body terminator.
            writeTracked(KLXHTTPRequestBuilder.chunkedBodyFragment(null))
        }
    }

    fun close() {
        synchronized(lock) {
            if (closed) return
            closed = true
            // closed is set first, so the tcpSocketDidClose that follows does not report a failure
            // to the delegate.
            socket.close()
        }
    }

    val isConnected: Boolean
        get() = connected && !closed

    // region KLTCPSocketDelegate

    override fun tcpSocketDidConnect(socket: KLTCPBaseSocket) {
        synchronized(lock) {
            // Events from a socket that has been replaced, or that arrive after close, are
            // dropped.
            if (socket !== this.socket || closed) return
            if (connected) return
            connected = true
            val initial = initialRequest
            if (initial != null && !headWritten) {
                // The initial request is written only once.
                headWritten = true
                // The write is queued before reading starts, so the request goes out ahead of any
                // response handling.
                writeTracked(initial.serializedHTTP1Request())
            }
            readIfWanted()
            delegate?.xhttpConnectionDidConnect(this)
        }
    }

    override fun tcpSocketDidWrite(
        socket: KLTCPBaseSocket,
        bytesWritten: Int,
        tag: Int?
    ) {
        synchronized(lock) {
            if (socket !== this.socket || closed) return
            // Each callback confirms the oldest write in FIFO order, whatever bytesWritten says; a
            // callback with nothing queued is ignored.
            val acked = unconfirmedWrites.removeFirstOrNull() ?: return
            unconfirmedBytes -= acked
            delegate?.xhttpConnectionDidDrain(this)
        }
    }

    override fun tcpSocketDidRead(socket: KLTCPBaseSocket, data: ByteArray) {
        // The buffer is copied before locking, so the socket may reuse its buffer.
        val copy = data.copyOf()
        synchronized(lock) {
            if (socket !== this.socket || closed) return
            // This is cleared before feeding, so a read can be issued again afterwards.
            readOutstanding = false
            val activeReader = reader
            // Feeding may run the reader's callbacks on this thread, and these can replace the
            // reader. Only an explicit false from feed counts as a parse failure; a missing reader
            // counts as fed.
            val fed = activeReader?.feed(copy) != false
            if (!fed) {
                // The reader field is read again, not activeReader, because a completion during
                // feed may have installed a new reader.
                failWithError(reader?.error)
                return
            }
            readIfWanted()
        }
    }

    override fun tcpSocketDidClose(socket: KLTCPBaseSocket, error: Exception?) {
        synchronized(lock) {
            if (socket !== this.socket) return
            // The reader hears of the peer close even after a local close; the delegate hears of
            // it only if this side did not close first.
            reader?.peerDidClose()
            if (closed) return
            closed = true
            delegate?.xhttpConnectionDidFailWithError(this, error)
        }
    }

    // endregion

    private fun prepareReader() {
        // The three callbacks check closed under the lock, so nothing reaches the delegate after
        // close or failure.
        reader = KLXHTTPResponseReader(
            { status, headers ->
                synchronized(lock) {
                    if (!closed) {
                        delegate?.xhttpConnectionDidReceiveHead(this, status, headers)
                    }
                }
            },
            { data ->
                synchronized(lock) {
                    if (!closed) {
                        delegate?.xhttpConnectionDidReceiveBody(this, data)
                    }
                }
            },
            {
                synchronized(lock) {
                    if (!closed) {
                        delegate?.xhttpConnectionDidCompleteResponse(this)
                        // Bytes past the finished response belong to the
                        // next one; feed them to the fresh reader.
                        val carried = reader?.consumeTrailingBytes()
                        prepareReader()
                        if (carried != null && carried.isNotEmpty()) {
                            // A parse failure on the carried bytes closes the connection, just as
                            // it does for bytes read from the socket.
                            if (reader?.feed(carried) == false) {
                                failWithError(reader?.error)
                            }
                        }
                    }
                }
            }
        )
    }

    private fun readIfWanted() {
        // A read is issued only when connected, open, not paused and none is pending.
        if (readPaused || readOutstanding || !connected || closed) return
        readOutstanding = true
        socket.read(null)
    }

    private fun writeTracked(bytes: ByteArray) {
        // The size is recorded before writing, so a write callback that runs straight away still
        // finds its entry.
        unconfirmedWrites.addLast(bytes.size)
        unconfirmedBytes += bytes.size
        socket.write(bytes)
    }

    private fun failWithError(error: Exception?) {
        synchronized(lock) {
            // The delegate is told before the socket closes; the later close callback then sees
            // closed and does not report the failure again.
            if (closed) return
            closed = true
            delegate?.xhttpConnectionDidFailWithError(this, error)
            socket.close()
        }
    }
}
