/*
 * Each second, starting at once, one scheduled executor hands every live registered listener the
 * seconds since startTime, then drops entries whose listener was collected. Listeners are held
 * weakly. The timer starts on first use of the object, stop shuts the executor down, and
 * startTimer or restart builds a new executor.
 */
package com.CalreZa.KLNEKit.Manager

import java.lang.ref.WeakReference
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import threading.newThread

/**
 * Global timer manager that dispatches 1-second ticks to all registered listeners.
 */
object KLTimerManager {
    private val threadFactory = ThreadFactory { runnable -> newThread(runnable, "KLTimerManager", true) }
    private var executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(threadFactory)
    private var started = false
    private var startTime = System.currentTimeMillis()
    /**
     * Holds weak references, and every compound access (iterate, removeIf, any) synchronizes on
     * the set itself.
     */
    private val listeners = Collections.synchronizedSet(mutableSetOf<WeakReference<KLTimerDelegate>>())

    init {
        startTimer()
    }

    private fun cleanupListeners() {
        // Drop entries whose listener has been garbage collected.
        synchronized(listeners) {
            listeners.removeIf { ref -> ref.get() == null }
        }
    }

    private fun notifyListeners() {
        // Capture live listeners under the lock so the dispatched tick body has a strongly-held
        // snapshot. Listener dispatch happens below without holding `listeners`, so a slow
        // listener cannot block concurrent register/unregister.
        val liveListeners = ArrayList<KLTimerDelegate>()
        synchronized(listeners) {
            val iterator = listeners.iterator()
            while (iterator.hasNext()) {
                val listener = iterator.next().get()
                if (listener != null) {
                    liveListeners += listener
                }
            }
        }

        for (listener in liveListeners) {
            try {
                listener.onSecondPassed(getTime())
            } catch (e: Exception) {
                val level = KLLogLevel.Warning
                // Logs only when Warning passes the file log level and some log section is
                // enabled.
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({ "Timer listener failed: ${e.message}" }, level)
                }
            }
        }
    }

    fun stop() {
        executor.shutdownNow()
        started = false
    }

    /**
     * Always resets the clock, but builds a new executor only after a stop; a running timer keeps
     * its schedule.
     */
    fun restart() {
        startTime = System.currentTimeMillis()
        if (executor.isShutdown) {
            executor = Executors.newSingleThreadScheduledExecutor(threadFactory)
            started = false
            startTimer()
        }
    }

    fun startTimer() {
        // Returns if the timer is already running; if the executor is shut down, it is replaced
        // before scheduling.
        if (started || executor.isShutdown) {
            if (!executor.isShutdown) return
            executor = Executors.newSingleThreadScheduledExecutor(threadFactory)
        }
        executor.scheduleAtFixedRate(
            {
                notifyListeners()
                cleanupListeners()
            }, 0, 1, TimeUnit.SECONDS
        )
        started = true
    }

    /**
     * For example, 1500 ms elapsed gives 1.5.
     */
    fun getTime(): Float = (System.currentTimeMillis() - startTime).toFloat() / 1000f

    fun getPreciseTime(): Double = (System.currentTimeMillis() - startTime) / 1000.0

    fun getStartTimeInterval(): Double = startTime / 1000.0

    /** Property forms of getTime, getPreciseTime and getStartTimeInterval. */
    val time: Float
        /**
         * JvmName avoids a JVM signature clash with getTime(), whose name the default getter would
         * take.
         */
        @JvmName("time") get() = getTime()

    val preciseTime: Double
        @JvmName("preciseTime") get() = getPreciseTime()

    val startTimeInterval: Double
        @JvmName("startTimeInterval") get() = getStartTimeInterval()

    /**
     * For example, a start of 1000.0 plus an uptime of 2.5 gives 1002.5.
     */
    fun wallTimeForUptime(uptimeSeconds: Double): Double = getStartTimeInterval() + uptimeSeconds

    fun getTimeString(): String = "%.3f".format(getTime())

    fun register(listener: KLTimerDelegate) {
        synchronized(listeners) {
            // Drops collected entries and any entry equal to this listener, so registering twice
            // leaves one entry.
            listeners.removeIf { ref -> ref.get() == null || ref.get() == listener }
            listeners.add(WeakReference(listener))
        }
    }

    fun unregister(listener: KLTimerDelegate) {
        synchronized(listeners) {
            listeners.removeIf { ref -> ref.get() == listener }
        }
    }

    internal fun isRegistered(listener: KLTimerDelegate): Boolean =
        synchronized(listeners) { listeners.any { ref -> ref.get() == listener } }
}
