package com.CalreZa.KLNEKit.Network

/**
 * Record for a set of tunnels sharing one endpoint.
 */
internal class KLH2ConnectPoolEntry(var endpoint: KLH2ConnectEndpoint) {
    val slots = ArrayList<KLH2ConnectPoolSlot>()
    val spares = ArrayList<KLH2ConnectSpare>()
    /**
     * MAX_VALUE stands for no learned limit.
     */
    var learnedPeerStreamLimit = Long.MAX_VALUE
    /**
     * Both deadlines start at 0, meaning none set.
     */
    var noHTTP2UntilNanos = 0L
    var http1OnlyUntilNanos = 0L
}
