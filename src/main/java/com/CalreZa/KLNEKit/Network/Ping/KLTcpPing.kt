/*
 * Measures how long a TCP connect to a host and port takes, in milliseconds, or returns a negative
 * sentinel on failure. The offline guard is checked first. Hostnames go through the replaceable
 * resolver, are registered with the redactor, and are narrowed to one preferred address. A
 * protected socket then connects within the timeout.
 */
package com.CalreZa.KLNEKit.Network.Ping

import com.CalreZa.KLNEKit.Manager.KLNetworkProtectManager
import com.CalreZa.KLNEKit.Manager.KLOfflineGuard
import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import com.CalreZa.KLNEKit.Utils.KLServerInfoRedactor
import com.CalreZa.KLNEKit.Utils.KLUtils
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

object KLTcpPing {
    private const val DEFAULT_TIMEOUT_MS = 5000
    const val RESULT_UNREACHABLE = -1L
    const val RESULT_TIMEOUT = -2L
    /**
     * Tests can replace this resolver; resetResolverForTesting restores the default lookup.
     */
    internal var resolver: (String) -> List<InetAddress> = { InetAddress.getAllByName(it).toList() }

    /**
     * 返回 RTT(ms)。
     * 失败返回 [RESULT_UNREACHABLE]，超时返回 [RESULT_TIMEOUT]。
     */
    fun ping(host: String, port: Int, timeoutMs: Int = DEFAULT_TIMEOUT_MS): Long {
        if (KLOfflineGuard.shouldRefuseOutboundToHost(host, port, "TCP ping")) {
            return RESULT_UNREACHABLE
        }
        return try {
            // IP literals skip the resolver and are never registered with the redactor.
            val tcpAddress = if (KLUtils.isIP(host)) {
                InetAddress.getByName(host)
            } else {
                val addresses = resolver(host)
                KLServerInfoRedactor.registerResolution(host, addresses)
                KLNetworkUtils.preferredAddress(addresses)
                    ?: InetAddress.getByName(host)
            }
            Socket().use { socket ->
                if (!KLNetworkProtectManager.protect(socket, tcpAddress)) {
                    // Returning inside use still closes the socket before the value leaves ping.
                    return RESULT_UNREACHABLE
                }
                val startNs = System.nanoTime()
                socket.connect(InetSocketAddress(tcpAddress, port), timeoutMs)
                // Integer division truncates, so 12_345_678 ns becomes 12 ms and any connect under
                // 1 ms reports 0.
                val rtt = (System.nanoTime() - startNs) / 1_000_000
                rtt
            }
        } catch (e: SocketTimeoutException) {
            RESULT_TIMEOUT
        } catch (e: Exception) {
            RESULT_UNREACHABLE
        }
    }

    internal fun resetResolverForTesting() {
        resolver = { InetAddress.getAllByName(it).toList() }
    }
}
