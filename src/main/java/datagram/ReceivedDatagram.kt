package datagram

import java.net.InetSocketAddress
import java.net.SocketAddress

/**
 * The sender of a datagram that a UDP socket or listener received. The engine's UDP delegates
 * (socket, listener, DNS server, SOCKS5 relay, UDP proxy) all take this one type.
 */
class ReceivedDatagram(val socketAddress: SocketAddress) {
    /** The sender's IP address, or null when the address is not an IP socket address. */
    val host: String?
        get() = (socketAddress as? InetSocketAddress)?.address?.hostAddress

    /** The sender's port, or -1 when the address is not an IP socket address. */
    val port: Int
        get() = (socketAddress as? InetSocketAddress)?.port ?: -1

    override fun toString(): String = socketAddress.toString()
}
