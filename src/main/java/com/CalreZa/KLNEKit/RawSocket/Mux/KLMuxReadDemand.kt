/*
 * Records whether a read is wanted and how many bytes are held.
 */
package com.CalreZa.KLNEKit.RawSocket.Mux

data class KLMuxReadDemand(
    val wanted: Boolean,
    val heldBytes: Long,
)
