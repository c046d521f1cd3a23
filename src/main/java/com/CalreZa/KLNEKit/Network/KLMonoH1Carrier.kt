/*
 * Runs mono exchanges over HTTP/1 connections to one host and port and shares idle connections
 * through KLMonoH1Pool under a key built from the host, port, TLS settings and transport. All
 * bookkeeping runs on the serial queue. prepare reuses or dials a connection. sendExchange starts
 * an exchange at once, except Up exchanges, which go through KLMonoH1Pool.admit and start from its
 * callback after a signature renewal. The connection an exchange runs on is kept in its
 * carrierContext, where cancel and read pausing look it up. After invalidate, new work finishes
 * with a cancelled error and outstanding exchanges are cancelled.
 */
package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.Utils.KLSharedSerialQueue

import java.util.Collections
import java.util.WeakHashMap

class KLMonoH1Carrier(
    private val config: KLMonoConfig,
    private val host: String,
    private val port: Int,
    private val queue: KLSharedSerialQueue,
    private val socketFactory: (() -> KLTCPBaseSocket?)?,
    chainName: String?,
) : KLMonoCarrier {
    /**
     * Keys are weak, so the set does not keep exchanges alive. An admitted exchange is started
     * only if it is still in the set.
     */
    private val outstanding = Collections.newSetFromMap(WeakHashMap<KLMonoExchange, Boolean>())
    private var dialing: KLMonoH1Connection? = null
    /**
     * Example: host "a", port 443, TLS on, no fingerprint, no serverName, skipVerify off and
     * direct give "mono-h1|a:443|1||a|0|direct". Pooled connections are shared only under an equal
     * key.
     */
    private val key: String
    private var invalidated = false

    @Volatile
    private var lastSocket: KLTCPBaseSocket? = null

    init {
        // A socket factory marks a chained transport, named by chainName or else "chained".
        val transport = if (socketFactory != null) chainName ?: "chained" else "direct"
        val tls = if (config.useTLS) 1 else 0
        val fingerprint = config.fingerprint ?: ""
        val serverName = config.serverName ?: host
        val skip = if (config.skipVerify) 1 else 0
        key = buildString {
            append("mono-h1|")
            append(host).append(':').append(port).append('|')
            append(tls).append('|')
            append(fingerprint).append('|').append(serverName).append('|')
            append(skip).append('|').append(transport)
        }
    }

    override val addressSocket: KLTCPBaseSocket?
        get() = lastSocket

    override fun queuesExchange(exchange: KLMonoExchange): Boolean =
        exchange.op == KLMonoOp.Up

    override fun prepare(completion: (Exception?) -> Unit) {
        queue.dispatch {
            if (invalidated) {
                completion(monoCancelledError())
                return@dispatch
            }
            // When an idle pooled connection exists, nothing is dialed: it is handed back through
            // park and completion reports success.
            val idle = KLMonoH1Pool.takeIdle(key)
            if (idle != null) {
                KLMonoH1Pool.park(idle)
                completion(null)
                return@dispatch
            }
            val connection = newConnection(null)
            dialing = connection
            synchronized(connection.lock) {
                // The callback is installed before connect is called. It hops back onto the queue
                // and clears dialing only if dialing still points at this connection.
                connection.onConnect = { error ->
                    queue.dispatch {
                        if (dialing === connection) dialing = null
                        completion(error)
                    }
                }
                connection.connect()
            }
            lastSocket = connection.connection.socket
        }
    }

    override fun sendExchange(exchange: KLMonoExchange) {
        queue.dispatch {
            if (invalidated) {
                exchange.deliverFinish(monoCancelledError())
                return@dispatch
            }
            // Tracked before starting, so cancelExchange and invalidate can reach the exchange.
            outstanding.add(exchange)
            if (!queuesExchange(exchange)) {
                startExchange(exchange)
                return@dispatch
            }
            // The admit callback can fire after a cancel or an invalidate, so it rechecks both on
            // the queue. It renews the signature before the request goes out.
            KLMonoH1Pool.admit(exchange, key) {
                queue.dispatch {
                    if (!invalidated && exchange in outstanding) {
                        exchange.renewSignature()
                        exchange.deliverLeftLine()
                        startExchange(exchange)
                    }
                }
            }
        }
    }

    override fun cancelExchange(exchange: KLMonoExchange) {
        // Delivery stops at once on the calling thread, and the connection teardown follows on the
        // queue.
        exchange.cancelDelivery()
        queue.dispatch {
            outstanding.remove(exchange)
            val connection = exchange.carrierContext as? KLMonoH1Connection ?: return@dispatch
            synchronized(connection.lock) {
                // The connection is closed only while it still carries this exchange; if it now
                // carries another exchange or none, it stays open.
                if (connection.exchange !== exchange) return@synchronized
                connection.exchange = null
                // Removed from the pool before closing, so it cannot be handed out again.
                KLMonoH1Pool.forget(connection)
                connection.closeNow()
            }
        }
    }

    override fun exchangeSetReadPaused(exchange: KLMonoExchange, paused: Boolean) {
        val connection = exchange.carrierContext as? KLMonoH1Connection ?: return
        synchronized(connection.lock) {
            if (connection.exchange !== exchange) return@synchronized
            // The pause is recorded on the connection and also applied to its underlying
            // connection.
            connection.readPaused = paused
            connection.connection.setReadPaused(paused)
        }
    }

    /**
     * This carrier ignores consumed-byte counts.
     */
    override fun exchangeDidConsumeBytes(exchange: KLMonoExchange, bytes: Int) {
    }

    override fun invalidate() {
        queue.dispatch {
            if (invalidated) return@dispatch
            invalidated = true
            // Iterates a snapshot. Each cancelExchange stops delivery immediately and queues its
            // teardown to run after this block.
            for (exchange in outstanding.toList()) {
                cancelExchange(exchange)
            }
            outstanding.clear()
        }
    }

    private fun startExchange(exchange: KLMonoExchange) {
        val connection = KLMonoH1Pool.takeIdle(key)
        // Assigned even when null, so a connection from an earlier attempt is not found by cancel
        // or pause.
        exchange.carrierContext = connection
        if (connection != null) {
            synchronized(connection.lock) {
                if (connection.closed) {
                    // A pooled connection that has already closed finishes the exchange with an
                    // error instead of dialing a new one.
                    exchange.deliverFinish(monoCarrierError("mono: pooled connection closed"))
                } else {
                    connection.startExchange(exchange)
                    connection.connection.sendRequest(exchange.httpRequest)
                }
            }
        } else {
            // With no idle connection, a new one is dialed that carries this exchange's request.
            exchange.carrierContext = dialFor(exchange)
        }
    }

    private fun dialFor(exchange: KLMonoExchange): KLMonoH1Connection {
        val connection = newConnection(exchange.httpRequest)
        synchronized(connection.lock) {
            connection.startExchange(exchange)
            connection.connect()
        }
        // Tracks the most recent dial and is what addressSocket returns.
        lastSocket = connection.connection.socket
        return connection
    }

    private fun newConnection(request: KLXHTTPRequest?): KLMonoH1Connection =
        KLMonoH1Connection(key, null, host, port, config, request, socketFactory)

    companion object {
        // Closes idle connections in the shared pool, not only those with this carrier's key.
        fun closeIdleConnections() {
            KLMonoH1Pool.closeIdleConnections()
        }
    }
}
