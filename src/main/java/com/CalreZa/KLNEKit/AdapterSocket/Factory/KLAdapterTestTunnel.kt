package com.CalreZa.KLNEKit.AdapterSocket.Factory

/**
 * Plain search for the first index at or after startingAt where pattern occurs, or null. An empty
 * pattern gives null. Example: [1,2,3,2,3] searched for [2,3] from 2 gives 3.
 */
internal fun ByteArray.indexOf(pattern: ByteArray, startingAt: Int = 0): Int? {
    if (pattern.isEmpty() || startingAt > size - pattern.size) {
        return null
    }
    var index = startingAt
    val maxIndex = size - pattern.size
    while (index <= maxIndex) { // 从起点起以 maxIndex 为界, 不越界比较
        var match = true
        for (offset in pattern.indices) {
            if (this[index + offset] != pattern[offset]) {
                match = false
                break
            }
        }
        if (match) {
            return index
        }
        // This stops here, so index never passes maxIndex.
        if (index == maxIndex) { // 已到最后一个起点
            break
        }
        index += 1
    }
    return null
}

internal val KLAdapterTestTunnelStatus.description: String
    get() {
        return when (this) {
            KLAdapterTestTunnelStatus.Idle -> "idle"
            KLAdapterTestTunnelStatus.ConnectingAdapter -> "connecting-adapter"
            KLAdapterTestTunnelStatus.ConnectingTLS -> "connecting-tls"
            KLAdapterTestTunnelStatus.Requesting -> "requesting"
            KLAdapterTestTunnelStatus.Completed -> "completed"
            KLAdapterTestTunnelStatus.Failed -> "failed"
            KLAdapterTestTunnelStatus.Cancelled -> "cancelled"
        }
    }
