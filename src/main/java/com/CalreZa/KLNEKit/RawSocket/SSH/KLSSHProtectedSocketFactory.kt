/*
 * Creates protected sockets for a client library that builds its own connections. Each overload
 * starts from the no-argument createSocket, may bind the local side, then connects. Resolution,
 * protection and refusal therefore all happen inside KLSSHProtectedSocket.connect, and its
 * exceptions reach the caller.
 */
package com.CalreZa.KLNEKit.RawSocket.SSH

/**
 * 创建 [KLSSHProtectedSocket] 的工厂：socket 在 connect 时解析目标并受保护。
 *
 * 参见 [KLSSHPreconnectedSocketFactory]，那个是直接交出已建好 socket 的版本。
 */
object KLSSHProtectedSocketFactory : javax.net.SocketFactory() {
    override fun createSocket(): java.net.Socket = KLSSHProtectedSocket()

    override fun createSocket(host: String, port: Int): java.net.Socket {
        val s = createSocket()
        // The one-argument connect applies no timeout. An InetSocketAddress built from a hostname
        // is usually resolved on construction, so resolveEndpoint just passes it through.
        s.connect(java.net.InetSocketAddress(host, port))
        return s
    }

    override fun createSocket(
        host: String, port: Int, localHost: java.net.InetAddress,
        localPort: Int
    ): java.net.Socket {
        val s = createSocket()
        // Binding must come before connect so that the requested local address and port are used.
        s.bind(java.net.InetSocketAddress(localHost, localPort))
        s.connect(java.net.InetSocketAddress(host, port))
        return s
    }

    override fun createSocket(host: java.net.InetAddress, port: Int): java.net.Socket {
        val s = createSocket()
        s.connect(java.net.InetSocketAddress(host, port))
        return s
    }

    override fun createSocket(
        address: java.net.InetAddress, port: Int,
        localAddress: java.net.InetAddress, localPort: Int
    ): java.net.Socket {
        val s = createSocket()
        s.bind(java.net.InetSocketAddress(localAddress, localPort))
        s.connect(java.net.InetSocketAddress(address, port))
        return s
    }
}
