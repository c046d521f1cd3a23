/*
 * Immutable value holding one sample's offset, delay, receive times, stratum and server.
 */
package com.CalreZa.KLNEKit.Manager

data class KLNTPSample(
    val offset: Double,
    val delay: Double,
    val receiveSystem: Double,
    val receiveTrue: Double,
    val receiveMonotonicNanos: Long,
    val stratum: Int,
    val server: String
)
