package com.CalreZa.KLNEKit.AdapterSocket.Factory

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Pure decision engine behind per-policy UDP relay redial backoff.
 *
 * 隧道/中继中 UDP 重试退避的纯工具：失败、退避与重拨检测。
 *
 * 核心模块：管理 UDP 转发的重连退避策略
 * 1. [retryDelayNanosForStreak] — 指数退避计算（1s → 2s → 4s → … 上限 60s）
 * 2. [streakAfterFailure] — 更新连续失败次数（距上次失败超过 30s 后重置为 1）
 * 3. [isHeldOff] — 判断策略是否在退避窗口内（需要冷却等待）
 * 4. [redialDelayMillis] — 重拨延迟（基于失败次数的线性退避：0.25s × N，上限 2s）
 * 5. [scheduleRedial] / [now] — 调度器/时钟的辅助方法（测试可替换）
 *
 * 设计决策：
 * - 单线程的重拨执行器（守护线程）
 * - 测试用 [resetClockForTesting] / [resetRedialSchedulerForTesting] 恢复时钟和调度器
 */
internal object KLUDPRelayBackoff {

    /** 基础重拨延迟（纳秒） — 首次重试等待时间。 */
    const val RETRY_DELAY_FIRST_NANOS: Long = 1_000_000_000L
    /** 最大重拨延迟（纳秒） — 上限钳位（60s）。 */
    const val RETRY_DELAY_MAX_NANOS: Long = 60_000_000_000L
    /** 服务存活时间（纳秒） — 距上次失败超过此值后将连续失败计数重置为 1。 */
    const val SERVED_LIFETIME_NANOS: Long = 30_000_000_000L

    /**
     * Created lazily, so no thread starts until the system scheduler first runs; tests that swap
     * in their own scheduler never start it.
     */
    private val redialExecutor: ScheduledExecutorService by lazy {
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "KL.UDPRelay.Redial").apply {
                // Daemon thread, so pending redials never keep the JVM alive at shutdown.
                isDaemon = true
            }
        }
    }
    private val systemClock: () -> Long = { System.nanoTime() }

    /** Test hook: replaces the clock so backoff decisions are deterministic. Defaults to the system nano clock. */
    @Volatile
    internal var clock: () -> Long = systemClock

    /** 系统重拨调度器（一次性延时执行）。 */
    private val systemRedialScheduler: (Long, () -> Unit) -> Unit = { delayMs, action ->
        redialExecutor.schedule(Runnable { action() }, delayMs, TimeUnit.MILLISECONDS)
    }

    /** 测试用：替换实际的重拨调度器，使重拨可被模拟。 */
    @Volatile
    internal var redialScheduler: (Long, () -> Unit) -> Unit = systemRedialScheduler

    fun now(): Long = clock()

    /** [streak] is the number of consecutive failures; the delay doubles per failure from 1 s up to 60 s. */
    fun retryDelayNanosForStreak(streak: Int): Long {
        var delay = RETRY_DELAY_FIRST_NANOS
        var attempt = 1
        // Doubling stops once the cap is reached, so a huge streak cannot overflow. A streak of 0
        // or 1 gives 1 s, 3 gives 4 s, and 7 reaches 64 s.
        while (attempt < streak && delay < RETRY_DELAY_MAX_NANOS) {
            delay = (delay * 2)
            attempt++
        }
        // The last doubling can overshoot, as 32 s becomes 64 s, so clamp to 60 s.
        return minOf(delay, RETRY_DELAY_MAX_NANOS)
    }

    /** Time to wait before a redial. */
    fun redialDelayMillis(streak: Int): Long = minOf(250L * maxOf(streak, 1), 2000L)

    /** 更新连续失败次数（基于上次失败时间）。
     * @param failureStreak 当前连续失败次数
     * @param lastFailureNanosOrNull 上次失败时间，或 null
     * @param now 当前时间（纳秒）
     * @return 更新后的连续失败次数
     */
    fun streakAfterFailure(failureStreak: Int, lastFailureNanosOrNull: Long?, now: Long): Int {
        val lastFailure = lastFailureNanosOrNull
        // A gap of 30 s or more starts a new streak. For example, streak 5 with its last failure
        // 31 s ago returns 1. With no earlier failure (null), the count just increments.
        if (lastFailure != null && now - lastFailure >= SERVED_LIFETIME_NANOS) {
            return 1
        }
        // A negative count is treated as 0, so the result is at least 1.
        return maxOf(failureStreak, 0) + 1
    }

    /** True while the relay is still cooling down from its failure streak.
     * @param lastFailureNanos 该策略上次失败时间（纳秒）
     * @param failureStreak 当前连续失败次数
     * @param now 当前时间（纳秒）
     * @return 是否在退避窗口内
     */
    fun isHeldOff(lastFailureNanos: Long, failureStreak: Int, now: Long): Boolean {
        // Example: streak 2 gives a 2 s window, so a failure 1.5 s ago is still held off.
        return (now - lastFailureNanos) < retryDelayNanosForStreak(failureStreak)
    }

    /** Schedule [action] after [redialDelayMillis]. Swappable in tests so a redial can be simulated. */
    fun scheduleRedial(streak: Int, action: () -> Unit) {
        redialScheduler(redialDelayMillis(streak), action)
    }

    /** 以 Info 级别记录失败。 */
    fun logFailure(policyName: String, failures: Int, delayNanos: Long) {
        val level = KLLogLevel.Info
        // The message lambda is only built when Info passes the file level and sections are
        // enabled.
        if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
            KLLogManager.logFromCaller({
                "Policy $policyName: its UDP relay failed $failures times in a row; the next one is built in ${delayNanos / 1_000_000_000L} s"
            }, level)
        }
    }

    internal fun resetClockForTesting() {
        clock = systemClock
    }

    internal fun resetRedialSchedulerForTesting() {
        redialScheduler = systemRedialScheduler
    }
}
