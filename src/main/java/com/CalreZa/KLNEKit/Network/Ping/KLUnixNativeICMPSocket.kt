/*
 * Sends and receives ICMP or ICMPv6 packets for one IPv4 or IPv6 address through a libc descriptor
 * loaded via JNA. The descriptor opens during construction, so a failed open makes the constructor
 * throw. send builds a platform-specific sockaddr on each call. receive sets a receive timeout
 * before each read. The caller must call close to release the descriptor.
 */
package com.CalreZa.KLNEKit.Network.Ping

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLNetworkProtectManager
import com.sun.jna.Platform
import com.sun.jna.Structure
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress

class KLUnixNativeICMPSocket(
    private val address: InetAddress,
    private val libc: KLUnixSocketLibrary = KLUnixSocketLibrary.INSTANCE
) : KLNativeICMPSocket {
    /**
     * The domain and protocol come from address, which is already set here, so openSocket can read
     * them during initialization.
     */
    private val fd = openSocket()

    private val domain: Int
        get() = when (address) {
            is Inet4Address -> AF_INET
            is Inet6Address -> if (IS_LINUX) LINUX_AF_INET6 else AF_INET6
            else -> throw UnsupportedOperationException("Native ICMP provider supports IPv4 and IPv6 targets")
        }

    // Tries an unprivileged datagram ICMP socket first, then falls back to a raw socket.
    private fun openSocket(): Int {
        val family = domain
        val proto = protocol()
        val datagram = libc.socket(family, SOCK_DGRAM, proto)
        if (datagram >= 0) return protectedFromVpnRouting(datagram)
        // Errno is read right after each failed socket call, before the next native call can
        // overwrite it.
        val datagramError = libc.lastError()
        val raw = libc.socket(family, SOCK_RAW, proto)
        if (raw >= 0) return protectedFromVpnRouting(raw)
        val rawError = libc.lastError()
        // A permission errno from either attempt yields the dedicated exception; any other failure
        // becomes IllegalStateException.
        if (isPermissionDeniedErrno(rawError) || isPermissionDeniedErrno(datagramError)) {
            // The raw errno is preferred unless it is zero, e.g. datagram 13 and raw 0 reports 13.
            val appError = if (rawError != 0) rawError else datagramError
            throw KLNativeICMPPermissionDeniedException(appError)
        }
        throw IllegalStateException("native ICMP socket unavailable")
    }

    private fun protectedFromVpnRouting(sock: Int): Int {
        val protectApplied = KLNetworkProtectManager.protect(sock, address)
        // A declined protect is only logged; the socket is still returned and used.
        if (!protectApplied) {
            val level = KLLogLevel.Developer
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "Raw ICMP fd protect declined; sending unprotected" },
                    level
                )
            }
        }
        return sock
    }

    private fun protocol(): Int = when (address) {
        is Inet6Address -> IPPROTO_ICMPV6
        else -> IPPROTO_ICMP
    }

    private fun sockaddr(): Structure = when (address) {
        is Inet4Address -> if (Platform.isMac()) KLDarwinSockAddrIn(address) else KLSockAddrIn(address)
        is Inet6Address -> if (Platform.isMac()) KLDarwinSockAddrIn6(address) else KLSockAddrIn6(address)
        else -> throw UnsupportedOperationException("Native ICMP provider supports IPv4 and IPv6 targets")
    }

    override fun close() {
        libc.close(fd)
    }

    override fun receive(timeout: Int): ByteArray? {
        // The timeout is reapplied on every call, so consecutive receives may use different
        // limits.
        val timeval = KLTimeVal(timeout)
        libc.setsockopt(
            fd,
            if (IS_LINUX) LINUX_SOL_SOCKET else SOL_SOCKET,
            if (IS_LINUX) LINUX_SO_RCVTIMEO else SO_RCVTIMEO,
            timeval,
            timeval.size()
        )
        // A datagram longer than 2048 bytes is cut to the buffer size by recv.
        val buffer = ByteArray(2048)
        val size = libc.recv(fd, buffer, buffer.size, 0)
        // A timeout, an error or an empty read all yield null.
        return if (size > 0) buffer.copyOf(size) else null
    }

    override fun send(packet: ByteArray) {
        val target = sockaddr()
        val sent = libc.sendto(fd, packet, packet.size, 0, target, target.size())
        // A negative sendto result throws IllegalStateException through error.
        if (sent < 0) error("sendto failed")
    }

    private fun isPermissionDeniedErrno(errno: Int): Boolean {
        return errno == KLUnixSocketLibrary.EPERM || errno == KLUnixSocketLibrary.EACCES
    }

    companion object {
        const val AF_INET = 2
        const val AF_INET6 = 30
        const val SOCK_DGRAM = 2
        const val SOCK_RAW = 3
        const val IPPROTO_ICMP = 1
        const val IPPROTO_ICMPV6 = 58
        /**
         * Option level and name for non-Linux platforms; Linux and Android use the LINUX_ values
         * below.
         */
        const val SOL_SOCKET = 0xffff
        const val SO_RCVTIMEO = 0x1006
        private val IS_LINUX = Platform.isLinux() || Platform.isAndroid()
        private const val LINUX_AF_INET6 = 10
        private const val LINUX_SOL_SOCKET = 1
        private const val LINUX_SO_RCVTIMEO = 20
    }
}
