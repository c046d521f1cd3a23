package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationCenter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Process-wide traffic counters. Totals and per-policy counters are atomic. The last* fields are
 * written only by onSecondPassed and restart.
 */
object KLTrafficManager : KLTimerDelegate {
    private var lastPostedServerName: String? = null
    private var lastPostedWasMoving = false
    private var lastRx = 0L
    private var lastTx = 0L
    private val rx = AtomicLong(0L)
    private val tx = AtomicLong(0L)

    /**
     * The whole object is replaced each tick, so any reader sees rx and tx from the same tick.
     */
    @Volatile
    private var speeds = Speeds(0, 0)

    private val policyRx = ConcurrentHashMap<String, AtomicLong>()
    private val policyTx = ConcurrentHashMap<String, AtomicLong>()

    class Speeds(val rx: Long, val tx: Long)

    val globalRx: Long get() = rx.get()
    val globalTx: Long get() = tx.get()
    val globalRxSpeed: Long get() = speeds.rx
    val globalTxSpeed: Long get() = speeds.tx

    /**
     * Creates counters lazily. putIfAbsent makes two threads racing on a new policy add to the
     * same counter, so neither one's bytes are lost.
     */
    private fun addPolicyCounter(counters: ConcurrentHashMap<String, AtomicLong>, policy: String, bytes: Long) {
        val counter = counters[policy] ?: AtomicLong(0L).let { counters.putIfAbsent(policy, it) ?: it }
        counter.addAndGet(bytes)
    }

    /**
     * Divides by 1024 until the value is under 1024 or reaches TB, e.g. 1536 gives "1.5 KB" and
     * 500 gives "500 B". Larger values stay in TB. The decimal separator follows the default
     * locale.
     */
    private fun formatBytes(bytes: Long): String {
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        var size = bytes.toDouble()
        var unitIndex = 0
        while (size >= 1024.0 && unitIndex < 4) {
            size /= 1024
            unitIndex++
        }
        if (unitIndex == 0) return "$bytes ${units[unitIndex]}"
        return String.format("%.1f %s", size, units[unitIndex])
    }

    private fun formatSpeed(bytes: Long): String = formatBytes(bytes) + "/s"

    private fun postTrafficStatusUpdate(serverName: String) {
        val rxTotal = rx.get()
        val txTotal = tx.get()
        val rxSpeedText = formatSpeed(globalRxSpeed)
        val txSpeedText = formatSpeed(globalTxSpeed)
        val rxTotalText = formatBytes(rxTotal)
        val txTotalText = formatBytes(txTotal)
        KLNotificationCenter.post(
            "kTrafficStatusUpdate",
            mapOf(
                "server_name" to serverName,
                "download_speed" to globalRxSpeed,
                "upload_speed" to globalTxSpeed,
                "download_total" to rxTotal,
                "upload_total" to txTotal,
                "download_speed_text" to rxSpeedText,
                "upload_speed_text" to txSpeedText,
                "download_total_text" to rxTotalText,
                "upload_total_text" to txTotalText,
                "notification_title" to serverName,
                "notification_content" to "Down $rxSpeedText  Up $txSpeedText  Total Down $rxTotalText  Up $txTotalText",
            ),
        )
    }

    fun comDictionary(): Map<String, Any> {
        // Speeds is read once so rx_speed and tx_speed come from the same tick.
        val currentSpeeds = speeds
        return mapOf(
            "pr" to policyRx.mapValues { it.value.get() },
            "pt" to policyTx.mapValues { it.value.get() },
            "rx_total" to rx.get(),
            "tx_total" to tx.get(),
            "rx_speed" to currentSpeeds.rx,
            "tx_speed" to currentSpeeds.tx,
        )
    }

    override fun onSecondPassed(time: Float) {
        val currentRx = rx.get()
        val currentTx = tx.get()
        // Speed is the change since the previous tick. For example, totals of 10000 then 15000
        // give 5000 bytes per second.
        speeds = Speeds(currentRx - lastRx, currentTx - lastTx)
        lastRx = currentRx
        lastTx = currentTx
        val endpointName = KLPolicyManager.selectPolicyFactory?.endpointName ?: "DIRECT"
        // Skip repeated idle updates for the same server
        if (globalRxSpeed != 0L || globalTxSpeed != 0L || lastPostedWasMoving || endpointName != lastPostedServerName) {
            lastPostedServerName = endpointName
            // Because moving traffic is remembered, one more update is posted after traffic stops,
            // so listeners see the speeds drop to zero.
            lastPostedWasMoving = globalRxSpeed != 0L || globalTxSpeed != 0L
            postTrafficStatusUpdate(endpointName)
        }
    }

    /**
     * Hop bytes go only to the per-policy counters, never to the global totals. Non-positive byte
     * counts and empty policies are ignored.
     */
    fun recordHopRx(bytes: Long, policy: String?) {
        if (bytes > 0 && !policy.isNullOrEmpty()) addPolicyCounter(policyRx, policy, bytes)
    }

    fun recordHopTx(bytes: Long, policy: String?) {
        if (bytes > 0 && !policy.isNullOrEmpty()) addPolicyCounter(policyTx, policy, bytes)
    }

    /**
     * Global totals always take the bytes, even without a policy, and the sign is not checked
     * here.
     */
    fun recordRx(bytes: Long, policy: String?) {
        rx.addAndGet(bytes)
        if (!policy.isNullOrEmpty()) addPolicyCounter(policyRx, policy, bytes)
    }

    fun recordTx(bytes: Long, policy: String?) {
        tx.addAndGet(bytes)
        if (!policy.isNullOrEmpty()) addPolicyCounter(policyTx, policy, bytes)
    }

    /**
     * Resets everything while unregistered, then registers again. Clearing lastPostedServerName
     * makes the next tick post an update.
     */
    fun restart() {
        KLTimerManager.unregister(this)
        rx.set(0L)
        tx.set(0L)
        lastRx = 0L
        lastTx = 0L
        speeds = Speeds(0L, 0L)
        lastPostedServerName = null
        lastPostedWasMoving = false
        policyRx.clear()
        policyTx.clear()
        KLTimerManager.register(this)
    }

    /**
     * Returns -1 for a null or empty policy and for a policy with nothing recorded, so callers can
     * tell it apart from a real count.
     */
    fun rx(policy: String?): Long {
        if (policy.isNullOrEmpty()) return -1L
        return policyRx[policy]?.get() ?: -1L
    }

    fun stop() {
        KLTimerManager.unregister(this)
    }

    fun tx(policy: String?): Long {
        if (policy.isNullOrEmpty()) return -1L
        return policyTx[policy]?.get() ?: -1L
    }
}
