/*
 * Records one UDP flow association: its key, ID, local port and epoch. It also holds a mutable
 * last-activity time, a removal reason, an optional budget lease and opaque protocol state.
 */
package com.CalreZa.KLNEKit.Tunnel.UDP.Flow

class KLUDPFlowSession(
    val key: KLUDPFlowKey,
    val associationID: Long,
    val localPort: Int,
    val epoch: Long,
    val createdAt: Long,
) {

    var lastActive: Long = createdAt
        internal set
    internal var removalReason: KLUDPFlowRemovalReason = KLUDPFlowRemovalReason.StoreReset

    var lease: KLUDPBudgetLease? = null

    var protocolState: Any? = null

    override fun toString(): String {
        return "<KLUDPFlowSession #$associationID port=$localPort epoch=$epoch>"
    }
}
