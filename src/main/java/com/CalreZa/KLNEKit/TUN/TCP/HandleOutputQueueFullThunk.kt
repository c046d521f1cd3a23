/*
 * Supplies the fixed warning logged when an outgoing TUN packet is dropped on a full queue.
 */
package com.CalreZa.KLNEKit.TUN.TCP

class HandleOutputQueueFullThunk : () -> String {
    override fun invoke(): String {
        return "TUN output queue full; dropped packet for TCP retransmission"
    }
}
