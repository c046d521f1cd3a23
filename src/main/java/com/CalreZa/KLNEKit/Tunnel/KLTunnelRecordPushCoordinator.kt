/*
 * Sends tunnel record snapshots into one bounded push queue. The queue's delivery callback hands
 * each record to KLRecordManager. enqueue() and flush() pass straight through to the queue. The
 * runtime check picks the limit once.
 */
package com.CalreZa.KLNEKit.Tunnel

import com.CalreZa.KLNEKit.Manager.KLRecordManager
import com.CalreZa.KLNEKit.Record.KLTunnelRecord
import com.CalreZa.KLNEKit.Record.KLTunnelStatus
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationCenter
import java.util.Locale

internal object KLTunnelRecordPushCoordinator {
    /**
     * Android allows 256 pending snapshots; other JVMs allow 1024.
     */
    private val pendingLimit = if (isAndroidRuntime()) 256 else 1024
    // 有界推送队列；丢弃快照时发出通知。
    private val queue = KLTunnelRecordPushQueue(
        pendingLimit,
        "KLTunnelRecordPush",
        {
            // The notification is posted with an empty payload, so observers learn only that a
            // drop happened.
            KLNotificationCenter.post("klTunnelRecordSnapshotDropped", emptyMap())
        },
        { record: KLTunnelRecord ->
            KLRecordManager.updateTunnel(record, record.status == KLTunnelStatus.Closed)
        },
    )

    fun enqueue(record: KLTunnelRecord, tunnelIdentity: Any) {
        queue.enqueue(record, tunnelIdentity)
    }

    fun flush() {
        queue.flush()
    }

    internal fun pendingLimitForTesting(): Int = pendingLimit

    internal fun pendingCountForTesting(): Int = queue.pendingCountForTesting()

    private fun isAndroidRuntime(): Boolean {
        // Android 运行时使用较小的待推送容量。
        val vendor = System.getProperty("java.vendor").orEmpty().lowercase(Locale.ROOT)
        val vm = System.getProperty("java.vm.name").orEmpty().lowercase(Locale.ROOT)
        return vendor.contains("android") || vm.contains("android") || vm.contains("dalvik")
    }
}
