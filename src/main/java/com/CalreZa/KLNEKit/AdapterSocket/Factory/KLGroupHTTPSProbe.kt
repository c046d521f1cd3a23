/*
 * Runs HTTPS test requests as pseudo-sockets, with no more than MAX_CONCURRENT_PROBES in flight
 * across all instances. start either takes a slot (Promoted) or joins a shared FIFO queue
 * (Waiting). goOut then builds a KLAdapterTestTunnel and starts it on startExecutor, and
 * tunnelDidFinish either passes the reply to the delegate through didRead or reports
 * didDisconnect. Each path that gives up a held slot calls slotFreedBy, which moves the next
 * queued probe onto outExecutor. The queue, the running set and each probe's state change only
 * under the companion lock; anyPendingAmong reports outstanding and overdue probes, and
 * answerReadFrom marks a delivered reply as consumed.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory

import com.CalreZa.KLNEKit.Manager.KLTimerManager
import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.Network.KLSessionTransport
import com.CalreZa.KLNEKit.RawSocket.KLSocket
import com.CalreZa.KLNEKit.RawSocket.KLSocketDelegate
import com.CalreZa.KLNEKit.RawSocket.KLSocketStatus
import java.net.URL
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory

/**
 * The clock parameter supplies every timestamp used for deadlines, so replacing it moves all
 * timing checks together.
 */
class KLGroupHTTPSProbe(
    private val factory: KLAdapterFactory,
    private val url: URL,
    baseTimeout: Double,
    private val clock: () -> Float = { KLTimerManager.getTime() },
) : KLSocket() {

    companion object {
        /**
         * Caps the shared running set, which holds Promoted and Running probes from every
         * instance.
         */
        const val MAX_CONCURRENT_PROBES: Int = 16
        private const val DEFAULT_TIMEOUT_SECONDS: Double = 10.0

        // A promoted probe that has not started is given up after twice its timeout, at least 30 seconds.
        private fun promotedLimit(timeout: Double): Float =
            maxOf(2 * timeout, 30.0).toFloat()

        /**
         * Guards waiting, running and each probe's state, tunnel, waitedForSlot, windowStartTime
         * and promotedAt.
         */
        private val lock: Any = Any()
        // Probes beyond the concurrency limit queue here until a running probe frees its slot.
        private val waiting = ArrayDeque<KLGroupHTTPSProbe>()
        private val running = mutableSetOf<KLGroupHTTPSProbe>()

        /**
         * One thread runs goOut for probes promoted from the queue, so those tunnels are built one
         * at a time.
         */
        private val defaultOutExecutor: Executor =
            Executors.newSingleThreadExecutor(daemon("KL.GroupHTTPSProbe"))
        private val defaultStartExecutor: Executor =
            Executors.newCachedThreadPool(daemon("KL.GroupHTTPSProbe.Start"))

        /**
         * These executors and the TLS flag can be replaced internally; resetForTesting puts back
         * the defaults.
         */
        @Volatile internal var outExecutor: Executor = defaultOutExecutor
        @Volatile internal var startExecutor: Executor = defaultStartExecutor
        @Volatile internal var tunnelUsesTLS: Boolean = true

        private fun daemon(name: String): ThreadFactory =
            ThreadFactory { Thread(it, name).apply { isDaemon = true } }

        /**
         * Removes the probe and promotes at most one successor, since one freed slot admits one
         * probe; goOut runs after the lock is released because goOut takes the lock itself.
         */
        private fun slotFreedBy(probe: KLGroupHTTPSProbe) {
            val next: KLGroupHTTPSProbe?
            synchronized(lock) {
                running.remove(probe)
                next = promoteNextLocked()
            }
            if (next != null) outExecutor.execute { goOut(next) }
        }

        private fun promoteNextLocked(): KLGroupHTTPSProbe? {
            // Entries that are no longer Waiting are discarded without using a slot, so a stale
            // entry cannot block the queue.
            while (waiting.isNotEmpty() && running.size < MAX_CONCURRENT_PROBES) {
                val next = waiting.removeFirst()
                if (next.state == State.Waiting) {
                    next.state = State.Promoted
                    next.promotedAt = next.clock()
                    running.add(next)
                    return next
                }
            }
            return null
        }

        private fun goOut(probe: KLGroupHTTPSProbe) {
            probe.goOut()
        }

        /**
         * Only a Delivered probe becomes Finished, so anyPendingAmong stops counting it as
         * pending; other sockets and states are ignored.
         */
        fun answerReadFrom(socket: KLSocket) {
            val groupProbe = socket as? KLGroupHTTPSProbe ?: return
            synchronized(lock) {
                if (groupProbe.state == State.Delivered) groupProbe.state = State.Finished
            }
        }

        /**
         * Queued probes are drained in one locked pass, with a set used to remove them from the
         * queue. Their later disconnect call then sees Finished and returns at once, while every
         * other socket goes through its normal disconnect.
         */
        fun disconnectAll(sockets: Collection<KLSocket>) {
            val drained = mutableListOf<KLGroupHTTPSProbe>()
            synchronized(lock) {
                for (connection in sockets) {
                    val probe = connection as? KLGroupHTTPSProbe ?: continue
                    if (probe.state != State.Waiting) continue
                    probe.state = State.Finished
                    drained.add(probe)
                }
                if (drained.isNotEmpty()) {
                    val drainedSet = drained.toSet()
                    waiting.removeAll { it in drainedSet }
                }
            }
            for (probe in drained) {
                probe.disconnected = true
                probe.status = KLSocketStatus.Closed
            }
            for (connection in sockets) connection.disconnect()
        }

        /**
         * A null URL or a protocol other than https, compared case-insensitively, gives false.
         */
        fun probesURL(url: URL?): Boolean =
            url?.protocol.equals("https", ignoreCase = true)

        /**
         * Returns true if any probe is still waiting or unexpired. Expired probes are added to
         * dropped but keep their state. Example: a Running probe with windowStartTime 100 and
         * timeout 10 is dropped once now reaches 110. A Promoted probe at 50 with timeout 10 gets
         * max(20, 30) = 30, so it is dropped at 80.
         */
        fun anyPendingAmong(
            probes: Collection<KLSocket>,
            now: Float,
            dropped: MutableList<KLSocket>?,
        ): Boolean = synchronized(lock) {
            var pending = false
            for (connection in probes) {
                val probe = connection as? KLGroupHTTPSProbe ?: continue
                when (probe.state) {
                    State.Waiting, State.Delivered -> pending = true
                    State.Promoted ->
                        if (now >= probe.promotedAt + promotedLimit(probe.timeout)) dropped?.add(connection)
                        else pending = true
                    State.Running ->
                        if (now >= probe.windowStartTime + probe.timeout.toFloat()) dropped?.add(connection)
                        else pending = true
                    State.Idle, State.Finished -> {}
                }
            }
            pending
        }

        /**
         * Empties the queue and the running set but leaves the state of existing probes unchanged.
         */
        internal fun resetForTesting() {
            synchronized(lock) { waiting.clear(); running.clear() }
            outExecutor = defaultOutExecutor
            startExecutor = defaultStartExecutor
            tunnelUsesTLS = true
        }
    }

    enum class State { Idle, Waiting, Promoted, Running, Delivered, Finished }

    // A zero or negative baseTimeout falls back to 10 seconds.
    val timeout: Double = if (baseTimeout > 0) baseTimeout else DEFAULT_TIMEOUT_SECONDS

    private var state: State = State.Idle
    private var tunnel: KLAdapterTestTunnel? = null
    // Set only when the probe had to queue, and never cleared.
    private var waitedForSlot = false
    private var windowStartTime: Float = 0f
    private var promotedAt: Float = 0f
    // Volatile because isDisconnected reads it without the lock.
    @Volatile
    private var disconnected = false

    // The session endpoint comes from the URL, and portForProbeURL supplies the default port.
    init {
        name = factory.name
        status = KLSocketStatus.Connecting
        session = KLConnectSession().apply {
            transport = KLSessionTransport.TCP
            host = this@KLGroupHTTPSProbe.url.host
            port = KLGroupProbeExpectation.portForProbeURL(this@KLGroupHTTPSProbe.url)
        }
    }

    val waited: Boolean
        get() = synchronized(lock) { waitedForSlot }

    val windowStart: Float
        get() = synchronized(lock) { windowStartTime }

    // Acts only from Idle, so repeated calls do nothing. A probe promoted here goes out on the
    // caller's thread.
    fun start(windowStartTime: Float) {
        val now = clock()
        val promoteNow = synchronized(lock) {
            if (state != State.Idle) return@synchronized false
            this.windowStartTime = windowStartTime
            if (running.size < MAX_CONCURRENT_PROBES) {
                state = State.Promoted
                promotedAt = now
                running.add(this)
                true
            } else {
                state = State.Waiting
                waitedForSlot = true
                waiting.addLast(this)
                false
            }
        }
        if (promoteNow) goOut()
    }

    // Without a delegate there is nothing to report to, so the slot is released and the probe
    // finishes.
    private fun goOut() {
        val delegate = this.delegate
        if (delegate == null) {
            var releasedSlot = false
            synchronized(lock) {
                if (state == State.Promoted) {
                    state = State.Finished
                    releasedSlot = true
                }
            }
            if (releasedSlot) slotFreedBy(this)
            return
        }

        // The tunnel is built outside the lock. If disconnect changes the state in the meantime,
        // the unused tunnel is cancelled below.
        val innerTunnel = KLAdapterTestTunnel(factory, url, timeout, tunnelUsesTLS) { tunnelDidFinish(it) }
        val openTime = clock()
        val launchNow = synchronized(lock) {
            if (state != State.Promoted) return@synchronized false
            state = State.Running
            tunnel = innerTunnel
            // Moves the deadline to the open time so queueing time does not count. Example:
            // start(100), dequeued at 130, so the window starts at 130.
            windowStartTime = maxOf(windowStartTime, openTime)
            true
        }
        if (!launchNow) {
            innerTunnel.cancel()
            return
        }
        startExecutor.execute { innerTunnel.start() }
    }

    // Acts only while Running, so a result that arrives after disconnect is dropped. An answer
    // requires success and non-empty data.
    private fun tunnelDidFinish(result: KLAdapterTestTunnelResult) {
        val delegate = this.delegate
        val data = result.responseData
        val answered = result.success && data != null && data.isNotEmpty()

        val deliver = synchronized(lock) {
            if (state != State.Running) return
            // Delivered is kept only when there is a delegate to read the reply, and
            // answerReadFrom clears it later.
            state = if (answered && delegate != null) State.Delivered else State.Finished
            answered && delegate != null
        }
        // The slot is freed before the delegate callbacks, so the next probe is not held up by
        // them.
        slotFreedBy(this)

        if (answered) {
            status = KLSocketStatus.Established
            if (delegate != null && deliver) {
                delegate.didRead(data!!, this)
            }
        } else {
            status = KLSocketStatus.Closed
            disconnected = true
            if (delegate != null) delegate.didDisconnect(this)
        }
    }

    override fun isDisconnected(): Boolean = disconnected

    override fun readData() {
    }

    override fun write(data: ByteArray, tag: Int?) {
    }

    // Finished returns without touching the flags. Delivered and Idle just finish. The slot is
    // freed only when it was held, and the tunnel is cancelled outside the lock.
    override fun disconnect() {
        var innerTunnel: KLAdapterTestTunnel? = null
        var slotWasHeld = false
        synchronized(lock) {
            when (state) {
                State.Waiting -> waiting.remove(this)
                State.Promoted -> slotWasHeld = true
                State.Running -> {
                    slotWasHeld = true
                    innerTunnel = tunnel
                }
                State.Delivered, State.Idle -> {}
                State.Finished -> return
            }
            state = State.Finished
        }
        disconnected = true
        status = KLSocketStatus.Closed
        innerTunnel?.cancel()
        if (slotWasHeld) slotFreedBy(this)
    }
}
