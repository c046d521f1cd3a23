/*
 * Serves an already-built socket to whatever asks the factory for one: every createSocket overload
 * ignores the host, port and local binding it is given.
 */
package com.CalreZa.KLNEKit.RawSocket.SSH

/**
 * 总是返回同一个已建好的 socket 的工厂，不论传入什么目标地址。
 * 参见 `KLSSHProtectedSocketFactory`，那个是"自己建 socket 并保护后返回"的版本。
 */
internal class KLSSHPreconnectedSocketFactory(
    private val socket: java.net.Socket
) : javax.net.SocketFactory() {
    /**
     * No new socket is made here, so every call hands out the same instance and its current
     * connection state.
     */
    override fun createSocket(): java.net.Socket = socket
    override fun createSocket(host: String, port: Int): java.net.Socket = socket
    override fun createSocket(
        host: String, port: Int, localHost: java.net.InetAddress,
        localPort: Int
    ): java.net.Socket = socket

    override fun createSocket(host: java.net.InetAddress, port: Int): java.net.Socket = socket
    override fun createSocket(
        address: java.net.InetAddress, port: Int,
        localAddress: java.net.InetAddress, localPort: Int
    ): java.net.Socket = socket
}
