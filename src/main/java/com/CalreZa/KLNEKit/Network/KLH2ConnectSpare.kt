package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket

/**
 * A spare transport socket that expires at [expiresAtNanos].
 */
internal class KLH2ConnectSpare(
    val socket: KLTCPBaseSocket,
    val expiresAtNanos: Long,
)
