/*
 * Runs an HTTP server as the delegate of a KLTCPListener, wrapping each accepted socket in a
 * KLHTTPSession. Each session is built from the current header and body limits, the timeouts and a
 * resource budget that all sessions share. Live sessions are tracked in a set under lifecycleLock
 * and capped by maximumConcurrentSessions. start creates and binds the listener. stop, or the
 * listener closing, empties the set and closes each session outside the lock. The volatile
 * settings are read when a connection is accepted, so changing them affects only later
 * connections.
 */
package com.CalreZa.KLNEKit.HTTPServer

import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPListener
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPListenerDelegate
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocket
import kotlinx.coroutines.runBlocking
import java.util.Locale
import kotlin.math.max

class KLHTTPServer(
    private val interfaceHost: String,
    private val port: Int,
    maximumRequestBodySize: Int = DEFAULT_MAX_REQUEST_BODY_SIZE
) : KLTCPListenerDelegate {
    companion object {
        private const val DEFAULT_MAX_REQUEST_HEADER_SIZE = 64 * 1024
        private const val DEFAULT_MAX_REQUEST_BODY_SIZE = 4 * 1024 * 1024
        private const val DEFAULT_MAXIMUM_CONCURRENT_SESSIONS = 64
        private const val DEFAULT_MAXIMUM_CONCURRENT_REQUEST_HANDLERS = 4
        private const val DEFAULT_HEADER_READ_TIMEOUT_SECONDS = 10.0
        private const val DEFAULT_BODY_READ_TIMEOUT_SECONDS = 30.0
        private const val DEFAULT_HANDLER_RESPONSE_TIMEOUT_SECONDS = 30.0

        /**
         * Missing properties become empty strings, giving false; otherwise it matches lowercase
         * substrings of the runtime and VM names.
         */
        private fun isAndroidRuntime(): Boolean {
            val runtimeName = System.getProperty("java.runtime.name").orEmpty().lowercase(Locale.ROOT)
            val vmName = System.getProperty("java.vm.name").orEmpty().lowercase(Locale.ROOT)
            return "android" in runtimeName || "dalvik" in vmName || "art" in vmName
        }

        /**
         * On Android, 16 pending handlers are allowed instead of 64, and 8 MiB of resident request
         * bytes instead of 32 MiB.
         */
        private fun defaultMaximumPendingRequestHandlers(): Int = if (isAndroidRuntime()) 16 else 64

        private fun defaultMaximumResidentRequestBytes(): Long =
            if (isAndroidRuntime()) 8L * 1024L * 1024L else 32L * 1024L * 1024L
    }

    @Volatile
    var delegate: KLHTTPServerDelegate? = null
    private var listener: KLTCPListener? = null
    @Volatile
    var maximumConcurrentSessions: Int = DEFAULT_MAXIMUM_CONCURRENT_SESSIONS
    @Volatile
    var headerReadTimeout: Double = DEFAULT_HEADER_READ_TIMEOUT_SECONDS
    @Volatile
    var bodyReadTimeout: Double = DEFAULT_BODY_READ_TIMEOUT_SECONDS
    @Volatile
    var handlerResponseTimeout: Double = DEFAULT_HANDLER_RESPONSE_TIMEOUT_SECONDS
    @Volatile
    var maximumRequestHeaderSize: Int = DEFAULT_MAX_REQUEST_HEADER_SIZE
    /**
     * Clamps the constructor argument, so 0 or a negative size becomes 1.
     */
    @Volatile
    var maximumRequestBodySize: Int = max(maximumRequestBodySize, 1)
    @Volatile
    var maximumResidentRequestBytes: Long = defaultMaximumResidentRequestBytes()
    @Volatile
    var maximumPendingRequestHandlers: Int = defaultMaximumPendingRequestHandlers()
    @Volatile
    var maximumConcurrentRequestHandlers: Int = DEFAULT_MAXIMUM_CONCURRENT_REQUEST_HANDLERS
    private val lifecycleLock = Any()
    private val sessions = linkedSetOf<KLHTTPSession>()
    /**
     * Initialized from the field values at construction; later changes to those three limits reach
     * the budget only through updateLimits in start.
     */
    private val resourceBudget = KLHTTPServerResourceBudget(
        maximumResidentRequestBytes,
        maximumPendingRequestHandlers,
        maximumConcurrentRequestHandlers
    )

    fun debugResourceStats(): KLHTTPServerResourceStats = resourceBudget.snapshot()

    val localHost: String?
        get() = synchronized(lifecycleLock) { listener?.localHost }

    val localPort: Int?
        get() = synchronized(lifecycleLock) { listener?.localPort }

    fun start() {
        // An out-of-range port makes start return without any listener or error.
        if (port !in 0..65535) return
        val acceptingListener: KLTCPListener
        resourceBudget.updateLimits(
            maximumResidentRequestBytes,
            maximumPendingRequestHandlers,
            maximumConcurrentRequestHandlers
        )
        synchronized(lifecycleLock) {
            // The check-and-set under the lock makes a second start return while a listener
            // exists.
            if (listener != null) return
            acceptingListener = KLTCPListener(this, true)
            listener = acceptingListener
        }
        runCatching {
            // Blocks the calling thread until accept's result completes. On failure the listener
            // is cleared only if it is still this one, since stop may already have replaced it.
            runBlocking { acceptingListener.accept(interfaceHost, port).await() }
        }.onFailure {
            synchronized(lifecycleLock) {
                if (listener === acceptingListener) {
                    listener = null
                }
            }
            acceptingListener.close()
        }
    }

    fun stop() {
        val acceptingListener: KLTCPListener?
        val activeSessions: List<KLHTTPSession>
        synchronized(lifecycleLock) {
            acceptingListener = listener
            listener = null
            // Sessions are copied and cleared under the lock and closed after it, so their removal
            // callbacks find nothing left to remove.
            activeSessions = sessions.toList()
            sessions.clear()
        }
        activeSessions.forEach(KLHTTPSession::close)
        acceptingListener?.close()
    }

    override fun tcpListenerDidAcceptNewSocket(tcpListener: KLTCPListener, socket: KLTCPSocket) {
        socket.preserveWriteOnReadEOF = true
        // The trailing callback removes the given session from the set when it ends.
        val session = KLHTTPSession(
            socket,
            maximumRequestHeaderSize,
            maximumRequestBodySize,
            headerReadTimeout,
            bodyReadTimeout,
            handlerResponseTimeout,
            resourceBudget
        ) {
            synchronized(lifecycleLock) {
                sessions.remove(it)
            }
        }
        // The delegate is copied at accept time, so setting a new delegate does not reach sessions
        // already created.
        session.delegate = delegate
        val admitted = synchronized(lifecycleLock) {
            val limit = maximumConcurrentSessions.coerceAtLeast(1)
            // A session is admitted only if this listener is still current and the count is below
            // the limit (at least 1). For example, with a limit of 64 and 64 live sessions, the
            // new one is closed without being opened.
            listener === tcpListener && sessions.size < limit && sessions.add(session)
        }
        if (admitted) session.open() else session.close()
    }

    override fun tcpListenerDidClose(listener: KLTCPListener, error: Exception?) {
        val activeSessions: List<KLHTTPSession>
        synchronized(lifecycleLock) {
            // A close report from a listener that was already stopped or replaced is ignored, so
            // it cannot tear down the current listener's sessions.
            if (this.listener !== listener) return
            this.listener = null
            activeSessions = sessions.toList()
            sessions.clear()
        }
        activeSessions.forEach(KLHTTPSession::close)
    }
}
