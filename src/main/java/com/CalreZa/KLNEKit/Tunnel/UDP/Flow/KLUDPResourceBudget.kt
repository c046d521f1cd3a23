/*
 * Keeps running totals of UDP relay sessions, pending records and pending bytes under one lock,
 * and admits or refuses new work against configurable ceilings. reserveSessions and
 * reservePendingCount either add their whole request or add nothing, while returnReservation
 * subtracts it again. Each lease produced by reserveSessions carries its counts so they can be
 * handed back later. One shared instance is created lazily through the companion object.
 */
package com.CalreZa.KLNEKit.Tunnel.UDP.Flow

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * 管理 UDP relay 資源的全域預算。
 *
 * 追蹤三個維度，在接受新 session 或原始 payload 前
 * 先驗證是否超出容量::
 *
 *   - Active virtual-destination sessions（活躍的虛擬目標 session）
 *   - Pending 原始 record 數量
 *   - Pending 的原始 payload 字节數
 *
 * 預留不會等待容量釋出；它要么立即成功並回傳 [KLUDPBudgetLease]，
 * 要么立即以 null 拒絕。超出預算的工作會
 * 被合法拒絕，而不是排隊積壓。
 */
class KLUDPResourceBudget private constructor(private val label: String) {

    private val lock = ReentrantLock()

    /**
     * These three totals are read and written only while holding lock, so a check and the
     * following add happen as one step.
     */
    private var sessions: Long = 0
    private var pendingCount: Long = 0
    private var pendingBytes: Long = 0

    // High-water 僅用於測試/觀測 — 有助於確認預算有啟動。
    @Volatile private var highWaterSessions: Long = 0
    /**
     * Written only under lock but volatile, so the getters below can read them without locking.
     */
    @Volatile private var highWaterPendingBytes: Long = 0
    @Volatile private var rejections: Long = 0

    // 所有 active 限制讀取加鎖。可透過另一條執行緒修改。
    @Volatile
    var maximumSessions: Long = 0

    /**
     * For every maximum, a value of zero or below disables that one check; maximumSessions starts
     * at 0, so sessions are unlimited by default.
     */
    @Volatile
    var maximumPendingCount: Long = defaultPendingRecordCount()

    @Volatile
    var maximumPendingBytes: Long = defaultPendingRecordBytes()

    // 設為 true 時才強制執行預算限制。
    @Volatile
    var enforcing: Boolean = false

    // 唯讀查詢；snapshot 於鎖內取得一致的計數。
    fun snapshot(): Map<String, Long> = lock.withLock {
        mapOf(
            "sessions" to sessions,
            "pendingCount" to pendingCount,
            "pendingBytes" to pendingBytes,
            "highWaterSessions" to highWaterSessions,
            "highWaterPendingBytes" to highWaterPendingBytes,
            "rejections" to rejections,
        )
    }

    fun getCurrentSessions(): Long = lock.withLock { sessions }
    fun getCurrentPendingCount(): Long = lock.withLock { pendingCount }
    fun getCurrentPendingBytes(): Long = lock.withLock { pendingBytes }
    /**
     * These three reads skip the lock and may lag slightly behind a reservation in progress.
     */
    fun getHighWaterSessionsValue(): Long = highWaterSessions
    fun getHighWaterPendingBytesValue(): Long = highWaterPendingBytes
    fun getRejectionCount(): Long = rejections

    // 供測試使用；將所有計數與 high-water 歸零。
    internal fun resetForTesting() = lock.withLock {
        sessions = 0
        pendingCount = 0
        pendingBytes = 0
        highWaterSessions = 0
        highWaterPendingBytes = 0
        rejections = 0
    }

    fun reserveSession(): KLUDPBudgetLease? = reserveSessions(1, 0, 0)

    fun reserveSessions(
        sessionCount: Long,
        recordCount: Long,
        byteCount: Long,
    ): KLUDPBudgetLease? = lock.withLock {
        // When enforcing is false no limit is checked, but the totals and high-water marks are
        // still updated.
        if (enforcing) {
            if (maximumSessions > 0 &&
                sessions + sessionCount > maximumSessions
            ) {
                // Each refusal counts once and returns before any total changes. For example, with
                // a 4,194,304-byte limit, 4,000,000 pending and a request for 200,000 bytes, the
                // result is 4,200,000, which exceeds the limit and is refused.
                rejections++
                return null
            }

            if (maximumPendingCount > 0 &&
                pendingCount + recordCount > maximumPendingCount
            ) {
                rejections++
                return null
            }

            if (maximumPendingBytes > 0 &&
                pendingBytes + byteCount > maximumPendingBytes
            ) {
                rejections++
                return null
            }
        }

        sessions += sessionCount
        pendingCount += recordCount
        pendingBytes += byteCount

        // High-water marks only rise; only resetForTesting lowers them.
        if (sessions > highWaterSessions) {
            highWaterSessions = sessions
        }

        if (pendingBytes > highWaterPendingBytes) {
            highWaterPendingBytes = pendingBytes
        }

        KLUDPBudgetLease(this, sessionCount, recordCount, byteCount)
    }

    fun reservePendingCount(
        count: Long,
        byteCount: Long,
    ): Boolean = lock.withLock {
        // Same all-or-nothing rule as reserveSessions, applied only to records and bytes; no lease
        // is made, so the caller must release these counts itself.
        if (enforcing) {
            val nextPendingCount = pendingCount + count
            val nextPendingBytes = pendingBytes + byteCount
            if ((maximumPendingCount > 0 && nextPendingCount > maximumPendingCount) ||
                (maximumPendingBytes > 0 && nextPendingBytes > maximumPendingBytes)
            ) {
                rejections++
                return false
            }
        }

        pendingCount += count
        pendingBytes += byteCount

        if (pendingBytes > highWaterPendingBytes) {
            highWaterPendingBytes = pendingBytes
        }

        true
    }

    fun releasePendingCount(count: Long, byteCount: Long) {
        returnReservation(0, count, byteCount)
    }

    internal fun returnReservation(
        sessionCount: Long,
        recordCount: Long,
        byteCount: Long,
    ) = lock.withLock {
        // Each total is clamped at zero, so releasing more than was reserved leaves 0, not a
        // negative value; for example 100 pending bytes minus 150 gives 0.
        sessions = (sessions - sessionCount).coerceAtLeast(0)
        pendingCount = (pendingCount - recordCount).coerceAtLeast(0)
        pendingBytes = (pendingBytes - byteCount).coerceAtLeast(0)
    }

    companion object {

        /** Android 上使用較小的預設值。 */
        fun defaultPendingRecordBytes(): Long {
            // 256 KiB and 128 records on Android, 4 MiB and 1,024 records elsewhere.
            return if (isAndroidRuntime()) 256L * 1024L else 4L * 1024L * 1024L
        }

        fun defaultPendingRecordCount(): Long = if (isAndroidRuntime()) 128 else 1_024

        @Volatile
        private var shared: KLUDPResourceBudget? = null

        /**
         * 所有 UDP bind 共用的 singleton 預算，
         * 首次呼叫時以雙重檢查鎖延遲建立。
         */
        fun sharedBudget(): KLUDPResourceBudget {
            // Volatile shared plus the second null check inside synchronized means only one
            // instance is ever created and published.
            return shared ?: synchronized(KLUDPResourceBudget::class.java) {
                shared ?: KLUDPResourceBudget("udp.shared").also { shared = it }
            }
        }
    }
}
