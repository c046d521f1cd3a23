/*
 * Holds the outcome of one ping with its latency in milliseconds, or -1 on failure.
 */
package com.CalreZa.KLNEKit.Network.Ping

data class KLPingResult(
    val type: KLPingResultType,
    val latency: Long
)
