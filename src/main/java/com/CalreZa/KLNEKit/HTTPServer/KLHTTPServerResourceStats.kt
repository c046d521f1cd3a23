/*
 * Immutable point-in-time copy of the budget's counters, as returned by snapshot.
 */
package com.CalreZa.KLNEKit.HTTPServer

data class KLHTTPServerResourceStats(
    val residentRequestBytes: Long,
    val pendingHandlerCount: Int,
    val activeHandlerCount: Int,
    val stalledHandlerCount: Int
)
