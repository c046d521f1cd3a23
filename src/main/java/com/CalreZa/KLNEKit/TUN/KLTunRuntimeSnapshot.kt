/*
 * Holds lists of active TCP connections and UDP flows, with counts equal to each list's size.
 */
package com.CalreZa.KLNEKit.TUN

data class KLTunRuntimeSnapshot(
    val tcpConnections: List<KLTunTcpMetadata>,
    val udpFlows: List<KLTunUdpMetadata>
) {
    val tcpCount: Int
        get() = tcpConnections.size

    val udpCount: Int
        get() = udpFlows.size
}
