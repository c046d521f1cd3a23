/*
 * Builds the backlog warning for one connection and generation only when invoked; the 4096-request
 * and 409600-byte limits in it are fixed text.
 */
package com.CalreZa.KLNEKit.TUN.TCP

class BacklogWarningThunk(
    private val connId: Int,
    private val generation: Int,
) : () -> String {
    override fun invoke(): String {
        return "lwIP TCP write submission backlog exceeded " +
                "4096 requests or " +
                "409600 bytes for conn=$connId " +
                "generation=$generation"
    }
}
