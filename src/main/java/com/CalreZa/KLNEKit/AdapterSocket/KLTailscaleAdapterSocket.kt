/*
 * Opens a TCP connection to a session's destination through a tunnel engine, either at once when
 * the engine is running or after waiting for it under a scheduled timeout. openSocket chooses the
 * path; waitForEngine and handleEngineReady lead to startTcpAndConnect, which builds the inner
 * socket, registers it with the engine and connects it. Callbacks from the inner socket come back
 * through the delegate methods and are passed on as coming from this adapter. One lock guards the
 * shared lifecycle fields, and whichever of disconnect, didDisconnect or failOpen first sets
 * terminal is the only one that runs its closing steps.
 */
package com.CalreZa.KLNEKit.AdapterSocket

import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleEngine
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleEngineState
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleRouteOptions
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleTCPSocket
import com.CalreZa.KLNEKit.Configurations.KLPolicyTransferOptions
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.RawSocket.KLSocket
import com.CalreZa.KLNEKit.RawSocket.KLSocketDelegate
import com.CalreZa.KLNEKit.RawSocket.KLSocketStatus
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * TCP adapter that forwards a connection through [KLTailscaleEngine] using a
 * [KLTailscaleTCPSocket].
 *
 * If the engine is not running yet when the session is opened, the adapter
 * waits for it up to [readyTimeoutMillis]. If the engine fails or does not
 * become ready in time, the open fails and [KLSocketDelegate.didDisconnect]
 * is delivered to the delegate.
 */
class KLTailscaleAdapterSocket(
    val engine: KLTailscaleEngine,
    private val options: KLPolicyTransferOptions = KLPolicyTransferOptions(),
    private val tcpSocketProvider: (KLTailscaleEngine, Int, KLTailscaleRouteOptions) -> KLTailscaleTCPSocket = { e, mtu, route ->
        KLTailscaleTCPSocket(e, mtu, route)
    },
    private val readyTimeoutMillis: Long = COLD_START_TIMEOUT_MILLIS,
) : KLAdapterSocket(), KLSocketDelegate {

    // Guards tcpSocket, terminal, waitingForEngine and readyTimeout; delegate, engine-registration
    // and socket calls are made after the lock is released.
    private val lifecycleLock = Any()
    private var tcpSocket: KLTailscaleTCPSocket? = null
    // Set once and never cleared; later opens, engine-ready callbacks, timeouts and inner-socket
    // callbacks all check it and return early.
    private var terminal = false
    // True only between arming the timeout and either readiness, the timeout or a close; it keeps
    // a second whenReady callback from being registered.
    private var waitingForEngine = false
    private var readyTimeout: ScheduledFuture<*>? = null

    override val supportsUnderlyingProxy: Boolean = false

    /** The adapter's egress is inside the tunnel. */
    override val sourceAddressIsInsideTunnel: Boolean = true

    /** Source address of the underlying tunnel TCP socket, or null before it exists. */
    override val sourceIPAddress: String?
        get() = synchronized(lifecycleLock) { tcpSocket?.sourceIPAddress }

    // No raw socket is kept here; the only transport is the inner tunnel socket that
    // startTcpAndConnect creates.
    override fun initInternalSocket() {
        socket = null
    }

    override fun openSocket(session: KLConnectSession) {
        super.openSocket(session)
        if (isCancelled()) return
        if (name == null) name = "Tailscale"
        // A resolved IP address wins over the host name, and a blank value counts as missing.
        val host = session.ipAddress?.takeIf { !it.isBlank() }
            ?: session.host?.takeIf { !it.isBlank() }
        // An out-of-range port such as 0 or 70000 becomes null and fails the open.
        val port = session.port?.toInt()?.takeIf { it in 1..65535 }
        if (host == null || port == null) {
            failOpen("invalid destination")
            return
        }
        // Idle and Starting both take the waiting path; Failed fails at once with the engine's
        // error if there is one.
        when (engine.state) {
            KLTailscaleEngineState.Running -> startTcpAndConnect(host, port)
            KLTailscaleEngineState.Failed ->
                failOpen(engine.lastError ?: "engine failed")
            KLTailscaleEngineState.Idle, KLTailscaleEngineState.Starting ->
                waitForEngine(host, port)
        }
    }

    // Until the inner socket exists, reads and writes are silently dropped.
    override fun readData() {
        if (isCancelled()) return
        tcpSocket?.readData()
    }

    override fun write(data: ByteArray, tag: Int?) {
        if (isCancelled()) return
        tcpSocket?.write(data, tag)
    }

    override fun disconnect() {
        val current: KLTailscaleTCPSocket?
        synchronized(lifecycleLock) {
            if (terminal) return
            terminal = true
            waitingForEngine = false
            cancelReadyTimeoutLocked()
            current = tcpSocket
        }
        // The inner socket's own later didDisconnect is ignored, because terminal is already set.
        status = KLSocketStatus.Disconnecting
        current?.disconnect()
        super.disconnect()
        status = KLSocketStatus.Closed
    }

    // Readiness is forwarded only after the inner connection is established; an early call just
    // logs a warning and leaves chosen unchanged.
    override fun startAdapter() {
        if (status != KLSocketStatus.Established) {
            val manager = KLLogManager
            val level = KLLogLevel.Warning
            if (level.priority <= manager.fileLogLevel.priority &&
                manager.logSection != KLLogSection.None.mask
            ) {
                manager.logFromCaller({
                    "Tailscale adapter start ignored before lwIP TCP connection established."
                }, level)
            }
            return
        }
        chosen = true
        delegate?.didBecomeReadyToForward(this)
    }

    override fun recordDataLength(length: Long, upstream: Boolean) {
        delegate?.recordDataLength(length, upstream)
    }

    override fun didRead(data: ByteArray, socket: KLSocket) {
        // A callback from a replaced socket or one arriving after close is dropped; reads are
        // counted as downstream bytes.
        val stale = synchronized(lifecycleLock) { terminal || socket != tcpSocket }
        if (stale) return
        delegate?.recordDataLength(data.size.toLong(), false)
        delegate?.didRead(data, this)
    }

    override fun didWrite(data: ByteArray?, socket: KLSocket) {
        val stale = synchronized(lifecycleLock) { terminal || socket != tcpSocket }
        if (stale) return
        // A null write buffer is counted as 0 upstream bytes.
        delegate?.recordDataLength(data?.size?.toLong() ?: 0L, true)
        delegate?.didWrite(data, this)
    }

    override fun didConnect(socket: KLSocket) {
        // A connect that arrives after close, or from a socket that is not current, is shut down
        // at once so it does not stay open.
        val ready = synchronized(lifecycleLock) { !terminal && socket == tcpSocket }
        if (!ready) {
            socket.disconnect()
            return
        }
        status = KLSocketStatus.Established
        delegate?.didConnect(this)
    }

    override fun didReceive(session: KLConnectSession, socket: KLSocket) {
        // Only socket identity is checked here, not terminal, and tcpSocket is read without the
        // lock.
        if (socket != tcpSocket) return
        delegate?.didReceive(session, this)
    }

    override fun didBecomeReadyToForward(socket: KLSocket) {
        if (socket != tcpSocket) return
        delegate?.didBecomeReadyToForward(this)
    }

    override fun didDisconnect(socket: KLSocket) {
        synchronized(lifecycleLock) {
            if (terminal) return
            if (socket != tcpSocket) return
            terminal = true
            waitingForEngine = false
            cancelReadyTimeoutLocked()
        }
        status = KLSocketStatus.Closed
        delegate?.didDisconnect(this)
    }

    private fun waitForEngine(host: String, port: Int) {
        synchronized(lifecycleLock) {
            // Returns if the adapter is closed, already waiting or already has an inner socket, so
            // at most one wait is armed.
            if (terminal || waitingForEngine || tcpSocket != null) return
            waitingForEngine = true
            armReadyTimeoutLocked()
        }
        // The timeout is armed before registering, and the callback may run on another thread, so
        // handleEngineReady checks the state again.
        engine.whenReady {
            handleEngineReady(host, port)
        }
    }

    private fun handleEngineReady(host: String, port: Int) {
        val shouldStart = synchronized(lifecycleLock) {
            // If the timeout or a close has already run, waitingForEngine is false or terminal is
            // true, so a late readiness does nothing.
            if (terminal || !waitingForEngine) return
            waitingForEngine = false
            cancelReadyTimeoutLocked()
            // The engine may signal readiness from a state other than Running, for example Failed;
            // that case fails the open instead of connecting.
            engine.state == KLTailscaleEngineState.Running
        }
        if (shouldStart) {
            startTcpAndConnect(host, port)
        } else {
            failOpen(engine.lastError ?: "engine unavailable")
        }
    }

    private fun startTcpAndConnect(host: String, port: Int) {
        val socket = synchronized(lifecycleLock) {
            // At most one inner socket is created per adapter.
            if (terminal || tcpSocket != null) return
            waitingForEngine = false
            cancelReadyTimeoutLocked()
            val routeOptions = KLTailscaleRouteOptions.fromPolicy(options)
            tcpSocketProvider(engine, DEFAULT_MTU, routeOptions).also {
                tcpSocket = it
            }
        }
        // The socket is named, given the session and delegate, and registered with the engine
        // before connectTo, so its first callbacks already reach this adapter.
        socket.name = name
        socket.session = session
        socket.delegate = this
        engine.registerTCPSocket(socket)
        socket.connectTo(host, port)
    }

    private fun armReadyTimeoutLocked() {
        cancelReadyTimeoutLocked()
        // A zero or negative timeout is raised to 1 ms; for example, 0 becomes 1.
        val timeoutMillis = readyTimeoutMillis.coerceAtLeast(1L)
        // Runs on the shared scheduler thread; failOpen's terminal check means only the first of
        // the timeout or a close takes effect.
        readyTimeout = readyScheduler.schedule(Runnable {
            failOpen("engine startup timed out")
        }, timeoutMillis, TimeUnit.MILLISECONDS)
    }

    private fun cancelReadyTimeoutLocked() {
        // Passing false means a timeout task that is already running is not interrupted.
        readyTimeout?.cancel(false)
        readyTimeout = null
    }

    // Marks the adapter terminal under the lock, logs the reason, closes the base socket and
    // notifies the delegate once.
    private fun failOpen(reason: String) {
        val shouldNotify = synchronized(lifecycleLock) {
            if (terminal) return
            terminal = true
            waitingForEngine = false
            cancelReadyTimeoutLocked()
            true
        }
        val manager = KLLogManager
        val level = KLLogLevel.Warning
        if (level.priority <= manager.fileLogLevel.priority &&
            manager.logSection != KLLogSection.None.mask
        ) {
            manager.logFromCaller({ "Tailscale adapter open failed: $reason" }, level)
        }
        super.disconnect()
        status = KLSocketStatus.Closed
        if (shouldNotify) {
            delegate?.didDisconnect(this)
        }
    }

    companion object {
        /**
         * Fixed MTU passed to every inner socket the provider creates.
         */
        private const val DEFAULT_MTU = 1280

        /** Default time to wait for the engine to reach Running before the open fails. */
        const val COLD_START_TIMEOUT_MILLIS = 35_000L

        /**
         * One daemon thread is shared by all adapters for startup timeouts; as a daemon it does
         * not keep the JVM alive.
         */
        private val readyScheduler = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "KL.Tailscale.Adapter.Ready").apply { isDaemon = true }
        }
    }
}
