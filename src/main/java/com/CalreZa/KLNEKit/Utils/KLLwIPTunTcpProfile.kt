/*
 * Holds five Long TCP values, all zero by default, which is what the default tcpProfile() returns.
 */
package com.CalreZa.KLNEKit.Utils

data class KLLwIPTunTcpProfile(
    val listenerReceiveWindowBytes: Long = 0,
    val listenerSendBufferBytes: Long = 0,
    val listenerOptionFlags: Long = 0,
    val activeWindowScaleConnections: Long = 0,
    val activeSackConnections: Long = 0,
)
