/*
 * Limits tunnel cleanup work with a counted admission and runs cleanup blocks on a small pool of
 * daemon threads. Callers call reserve() first. It returns a Reservation while the count is below
 * reservationLimit, and null once the count reaches it. Each Reservation gives its slot back
 * through release(). dispatch() does not touch the count, so callers release their own
 * Reservation. The runtime check sets both capacities once, when the object is initialized.
 */
package com.CalreZa.KLNEKit.Tunnel

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

internal object KLTunnelCleanupCoordinator {
    /**
     * Android gets 1024 reservations and 4 workers; other JVMs get 8192 and 16.
     */
    private val reservationLimit = if (isAndroidRuntime()) 1024 else 8192
    private val workerCount = if (isAndroidRuntime()) 4 else 16
    // 有界 admission：reservation 计数不超过 reservationLimit。
    private val reservationLock = Any()
    private val threadCounter = AtomicInteger()
    // 有界执行器：队列容量与 reservation 上限一致，使用守护线程。
    private val executor = ThreadPoolExecutor(
        workerCount,
        workerCount,
        10L,
        TimeUnit.SECONDS,
        LinkedBlockingQueue(reservationLimit),
        ThreadFactory { runnable ->
            Thread(runnable, "KLTunnelCleanup-${threadCounter.incrementAndGet()}").apply {
                isDaemon = true
            }
        },
    ).apply {
        // Core threads may time out too, so after 10 idle seconds the pool can shrink to zero
        // threads.
        allowCoreThreadTimeOut(true)
    }

    /**
     * This count is read or changed only while holding reservationLock.
     */
    private var reservationCount = 0

    fun reserve(): Reservation? {
        return synchronized(reservationLock) {
            // When admission is full, reserve() returns null instead of blocking. For example,
            // with the Android limit the 1025th outstanding reserve() gets null.
            if (reservationCount >= reservationLimit) {
                return@synchronized null
            }
            reservationCount += 1
            Reservation()
        }
    }

    fun dispatch(block: () -> Unit) {
        try {
            executor.execute { block() }
        } catch (e: RejectedExecutionException) {
            // 执行器拒绝时内联执行清理，避免任务丢失。
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "Tunnel cleanup executor rejected an admitted task; running it inline" },
                    level,
                )
            }
            // The block runs on the caller's thread here, so dispatch() can block until the
            // cleanup finishes.
            block()
        }
    }

    internal fun reservationCountForTesting(): Int =
        synchronized(reservationLock) { reservationCount }

    internal fun reservationLimitForTesting(): Int = reservationLimit

    internal fun <T> withAdmissionExhaustedForTesting(block: () -> T): T {
        // 持有 admission 锁临时填满计数，执行 block 后归还全部 reservation。
        synchronized(reservationLock) {
            val reservations = ArrayList<Reservation>()
            while (true) {
                reservations += reserve() ?: break
            }
            try {
                return block()
            } finally {
                reservations.forEach { it.release() }
            }
        }
    }

    private fun isAndroidRuntime(): Boolean {
        // 用 vendor 和 VM 名称判断是否为 Android 运行时，以选择容量。
        val vendor = System.getProperty("java.vendor").orEmpty().lowercase(Locale.ROOT)
        val vm = System.getProperty("java.vm.name").orEmpty().lowercase(Locale.ROOT)
        return vendor.contains("android") || vm.contains("android") || vm.contains("dalvik")
    }

    class Reservation {
        private val released = AtomicBoolean(false)

        fun release() {
            // compareAndSet 让 reservation 计数只归还一次。
            if (!released.compareAndSet(false, true)) {
                return
            }
            // 计数归还与 admission 判断使用同一把锁。
            synchronized(reservationLock) {
                // If this check fails it throws IllegalStateException. The released flag is
                // already set by then, so a later call returns early.
                check(reservationCount > 0) { "Tunnel cleanup reservation count underflow" }
                reservationCount -= 1
            }
        }
    }
}
