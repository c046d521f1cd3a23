/*
 * Wraps one HTTP/1.1 connection for a pool key and passes its callbacks to whichever exchange is
 * bound, handing itself back to KLMonoH1Pool between responses. The constructor builds a
 * KLXHTTPConnection that shares `lock` and sets itself as its delegate. connect() starts it, and
 * onConnect fires at most once: with null on connect, or with an error on close. startExchange
 * binds an exchange, and head, body and completion callbacks go to it. Completion unbinds it
 * before parking or closing. markClosed runs once, drops the connection from the idle pool and
 * finishes any bound exchange with an error.
 */
package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket

public class KLMonoH1Connection(
    public val key: String,
    socket: KLTCPBaseSocket?,
    host: String,
    port: Int,
    config: KLMonoConfig,
    request: KLXHTTPRequest?,
    socketFactory: (() -> KLTCPBaseSocket?)?
) : KLXHTTPConnectionDelegate {

    /**
     * Passed into KLXHTTPConnection and also taken by KLMonoH1Pool around closeNow and checkIdle,
     * so pool closes are serialized with that connection's locked work.
     */
    public val lock: Any = Any()

    public val connection: KLXHTTPConnection = KLXHTTPConnection(
        socket,
        host,
        port,
        config.useTLS,
        config.serverName?.takeIf { it.isNotEmpty() } ?: host,
        config.skipVerify,
        config.fingerprint,
        false,
        request,
        lock,
        socketFactory
    )

    init {
        // Set in init so the connection's callbacks reach this object before connect() is ever
        // called.
        connection.delegate = this
    }

    /**
     * Cleared as it fires, so it runs once: from didConnect with null, or from markClosed with the
     * close error.
     */
    public var onConnect: ((Exception?) -> Unit)? = null

    public var exchange: KLMonoExchange? = null
    public var connected: Boolean = false
    @Volatile
    public var closed: Boolean = false
    /**
     * Set when a response head asks to close and reset by startExchange, so it applies to one
     * response only.
     */
    public var closeAfterResponse: Boolean = false
    public var readPaused: Boolean = false
    public var idleTimerArmed: Boolean = false
    @Volatile
    public var idleSince: Long = 0L

    public fun connect() {
        connection.connect()
    }
    public fun closeNow() {
        // Setting closed first makes any later markClosed return early, so that path does not
        // forget or finish anything again.
        closed = true
        connection.close()
    }

    public fun startExchange(next: KLMonoExchange) {
        exchange = next
        closeAfterResponse = false
        // Reads paused during an earlier response are resumed before the new exchange needs them.
        if (readPaused) {
            readPaused = false
            connection.setReadPaused(false)
        }
    }

    private fun finishExchange(error: Exception?) {
        val bound = exchange
        // Unbinding before delivery means no later callback can reach the same exchange again.
        exchange = null
        bound?.deliverFinish(error)
    }

    private fun markClosed(forError: Exception?) {
        if (closed) {
            return
        }
        closed = true
        KLMonoH1Pool.forget(this)
        val connectCallback = onConnect
        onConnect = null
        // A close that carried no error still gives callers a non-null error.
        val carrierError = forError ?: monoCarrierError("mono: HTTP/1.1 connection closed")
        connectCallback?.invoke(carrierError)
        finishExchange(carrierError)
    }

    override fun xhttpConnectionDidConnect(connection: KLXHTTPConnection) {
        connected = true
        // Without a pending onConnect the connect is only recorded, and the connection is not
        // parked here.
        val connectCallback = onConnect ?: return
        onConnect = null
        // Parked before the callback runs, so the connection is already idle when the caller is
        // told.
        KLMonoH1Pool.park(this)
        connectCallback(null)
    }

    override fun xhttpConnectionDidFailWithError(connection: KLXHTTPConnection, error: Exception?) {
        markClosed(error)
    }

    override fun xhttpConnectionDidReceiveHead(
        connection: KLXHTTPConnection, status: Int,
        headers: Map<String, List<String>>
    ) {
        // Keeps only each header's first value under a lowercase name. For example, Connection:
        // [Keep-Alive, Close] maps to connection and contains close, so closeAfterResponse is set.
        val map = HashMap<String, String>()
        for ((key, values) in headers) {
            val firstValue = values.firstOrNull() ?: continue
            map[key.lowercase()] = firstValue
        }
        map["connection"]?.let { value ->
            if (value.lowercase().contains("close")) {
                closeAfterResponse = true
            }
        }
        exchange?.deliverStatus(status, map)
    }

    override fun xhttpConnectionDidReceiveBody(connection: KLXHTTPConnection, data: ByteArray) {
        exchange?.deliverBody(data)
    }

    override fun xhttpConnectionDidCompleteResponse(connection: KLXHTTPConnection) {
        // The exchange is unbound first and finished last, so it sees the connection already
        // parked or closed.
        val bound = exchange
        exchange = null
        if (readPaused) {
            readPaused = false
            connection.setReadPaused(false)
        }
        if (closeAfterResponse) {
            closeNow()
        } else if (!closed) {
            KLMonoH1Pool.park(this)
        }
        bound?.deliverFinish(null)
    }
}
