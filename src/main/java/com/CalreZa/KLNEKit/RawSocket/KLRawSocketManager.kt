/*
 * Singleton factory for TCP and UDP sockets and listeners. Each call builds a new instance, and
 * only the TCP listener gets the optional delegate, which goes straight to its constructor.
 */
package com.CalreZa.KLNEKit.RawSocket

import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPListener
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPListenerDelegate
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocket
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPListener
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPSocket

/**
 * 原始套接字工厂。
 */
object KLRawSocketManager {
    var useNetworkIfPossible: Boolean = false

    fun createTCPSocket(): KLTCPSocket = KLTCPSocket()

    fun createTCPListener(delegate: KLTCPListenerDelegate? = null): KLTCPListener =
        KLTCPListener(delegate)

    fun createUDPSocket(): KLUDPSocket = KLUDPSocket()

    fun createUDPListener(): KLUDPListener = KLUDPListener()
}
