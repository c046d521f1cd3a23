/*
 * Pools idle HTTP/1.1 connections per key and caps how many exchanges per key run at once. admit
 * starts an exchange or queues it, and gives it a settle hook that calls exchangeSettled.
 * exchangeSettled frees the slot and starts queued waiters in FIFO order. park pushes connections
 * onto an idle list, evicting the oldest past MAX_IDLE_PER_KEY, and arms a timer per connection
 * that checkIdle re-arms until IDLE_TIMEOUT_SECONDS have passed. All maps are guarded by `lock`,
 * and closes and start callbacks run outside it. checkIdle takes the connection lock before the
 * pool lock.
 */
package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.Utils.KLBackgroundQueue
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicLong

public object KLMonoH1Pool {

    /**
     * 8 on the Android runtime, 16 otherwise; requestLimit uses it unless the testing override is
     * positive.
     */
    public val MAX_REQUESTS_IN_FLIGHT: Int = if (KLXHTTPUploader.isAndroidRuntime()) 8 else 16
    public const val MAX_IDLE_PER_KEY: Int = 8
    public const val IDLE_TIMEOUT_SECONDS: Double = 30.0

    private val lock = Any()
    private val idle = HashMap<String, ArrayList<KLMonoH1Connection>>()

    /**
     * Per-key sets backed by WeakHashMap, so an exchange garbage-collected without settling stops
     * holding a slot.
     */
    private val admitted = HashMap<String, MutableSet<KLMonoExchange>>()

    /**
     * Pairs a queued exchange with the callback that starts it once a slot frees.
     */
    public class Waiter(public val exchange: KLMonoExchange, public val start: () -> Unit)

    // Requests waiting for an admission slot, per key
    private val line = HashMap<String, ArrayDeque<Waiter>>()

    public fun admit(exchange: KLMonoExchange, key: String, start: () -> Unit) {
        var runNow = false
        synchronized(lock) {
            val inFlight = admitted.getOrPut(key) { Collections.newSetFromMap(WeakHashMap<KLMonoExchange, Boolean>()) }
            val queue = line[key]
            // Queues whenever others already wait, even with a free slot, which keeps FIFO order.
            // With a limit of 16 and 16 in flight, the 17th exchange is queued.
            if (queue != null && queue.isNotEmpty() || inFlight.size >= requestLimit) {
                line.getOrPut(key) { ArrayDeque() }.addLast(Waiter(exchange, start))
            } else {
                inFlight.add(exchange)
                runNow = true
            }
        }
        // The hook is installed on both paths, and start runs after the lock is released.
        exchange.setOnSettle { exchangeSettled(exchange, key) }
        if (runNow) {
            start()
        }
    }

    private fun exchangeSettled(exchange: KLMonoExchange, origin: String) {
        val toStart = ArrayList<() -> Unit>()
        synchronized(lock) {
            admitted[origin]?.remove(exchange)
            val queue = line[origin]
            // An exchange that settles while still queued is dropped and never started.
            queue?.removeAll { it.exchange === exchange }
            // Fills freed slots in order. With a limit of 8, 7 in flight and 3 waiting, only the
            // first waiter starts.
            while (queue != null && queue.isNotEmpty()) {
                val inFlight = admitted.getOrPut(origin) { Collections.newSetFromMap(WeakHashMap<KLMonoExchange, Boolean>()) }
                if (inFlight.size >= requestLimit) break
                val next = queue.removeFirst()
                inFlight.add(next.exchange)
                toStart.add(next.start)
            }
            // Empty queues and sets are removed, so keys without traffic leave no entries behind.
            if (queue != null && queue.isEmpty()) {
                line.remove(origin)
            }
            admitted[origin]?.let { inFlight ->
                if (inFlight.isEmpty()) {
                    admitted.remove(origin)
                }
            }
        }
        for (start in toStart) start()
    }

    /**
     * Counts every scheduled idle check, re-arms included, and is read only by the testing
     * accessor.
     */
    private val idleChecksQueued: AtomicLong = AtomicLong(0L)

    internal fun idleChecksQueuedForTesting(): Long {
        return idleChecksQueued.get()
    }

    internal fun idleCountForTesting(key: String): Int {
        synchronized(lock) {
            return idle[key]?.size ?: 0
        }
    }

    public fun takeIdle(key: String): KLMonoH1Connection? {
        synchronized(lock) {
            val list = idle[key] ?: return null
            while (list.isNotEmpty()) {
                // Pops from the end, so the most recently parked connection is reused first;
                // closed ones met on the way are discarded.
                val connection = list.removeAt(list.size - 1)
                if (!connection.closed) {
                    return connection
                }
            }
            return null
        }
    }

    public fun park(connection: KLMonoH1Connection) {
        var evicted: KLMonoH1Connection? = null
        var scheduleIdleCheck = false
        synchronized(lock) {
            val list = idle.getOrPut(connection.key) { ArrayList() }
            // Parking an already idle connection changes nothing, including its idleSince.
            if (list.any { it === connection }) return
            connection.idleSince = System.nanoTime()
            list.add(connection)
            // The oldest entry is evicted, so parking a ninth connection pushes out the first.
            if (list.size > MAX_IDLE_PER_KEY) {
                evicted = list.removeAt(0)
            }
            // One timer at most per connection; checkIdle clears the flag when it stops watching.
            if (!connection.idleTimerArmed) {
                connection.idleTimerArmed = true
                scheduleIdleCheck = true
            }
        }
        evicted?.let { connection ->
            KLBackgroundQueue.dispatch {
                synchronized(connection.lock) { connection.closeNow() }
            }
        }
        if (scheduleIdleCheck) {
            scheduleIdleCheck(connection, IDLE_TIMEOUT_SECONDS)
        }
    }

    public fun forget(connection: KLMonoH1Connection) {
        synchronized(lock) {
            idle[connection.key]?.removeIf { it === connection }
        }
    }

    public fun closeIdleConnections() {
        // The idle lists are emptied under the lock and the connections are closed afterwards on
        // the background queue.
        val toClose = synchronized(lock) {
            val all = idle.values.flatten()
            idle.clear()
            all
        }
        for (connection in toClose) {
            KLBackgroundQueue.dispatch {
                synchronized(connection.lock) {
                    // A connection that has an exchange bound when the task runs stays open,
                    // though it is no longer pooled.
                    if (connection.exchange == null) {
                        connection.closeNow()
                    }
                }
            }
        }
    }

    private fun scheduleIdleCheck(connection: KLMonoH1Connection, after: Double) {
        idleChecksQueued.incrementAndGet()
        KLMonoTimer.after(after) {
            KLBackgroundQueue.dispatch { checkIdle(connection) }
        }
    }

    private fun checkIdle(connection: KLMonoH1Connection) {
        synchronized(connection.lock) {
            var closeIdle = false
            var rearm = 0.0
            synchronized(lock) {
                val list = idle[connection.key]
                val inIdle = list?.any { it === connection } == true
                // Stops watching once the connection is closed or taken out of the idle list.
                if (connection.closed || !inIdle) {
                    connection.idleTimerArmed = false
                } else {
                    val idleFor = (System.nanoTime() - connection.idleSince).toDouble() / 1_000_000_000.0
                    // 0.01 s of slack lets a slightly early timer still close: idle for 29.995 s
                    // gives 30.005 ≥ 30.
                    if (idleFor + 0.01 >= IDLE_TIMEOUT_SECONDS) {
                        connection.idleTimerArmed = false
                        list?.removeIf { it === connection }
                        closeIdle = true
                    } else {
                        // Re-parking resets idleSince, so a connection idle for 12 s is checked
                        // again in 18 s.
                        rearm = IDLE_TIMEOUT_SECONDS - idleFor
                    }
                }
            }
            // Already removed from the idle list, but left open if an exchange was bound
            // meanwhile.
            if (closeIdle && connection.exchange == null) {
                connection.closeNow()
            }
            if (rearm > 0) {
                scheduleIdleCheck(connection, rearm)
            }
        }
    }

    public val requestLimit: Int
        get() { val override = requestLimitForTesting
            return if (override > 0) override else MAX_REQUESTS_IN_FLIGHT
        }

    @Volatile
    internal var requestLimitForTesting: Int = 0

    internal fun requestsInFlightForTesting(key: String): Int {
        synchronized(lock) {
            return admitted[key]?.size ?: 0
        }
    }

    internal fun requestsWaitingForTesting(key: String): Int {
        synchronized(lock) {
            return line[key]?.size ?: 0
        }
    }

}
