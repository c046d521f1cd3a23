package com.CalreZa.KLNEKit.RawSocket.UDP

import java.net.BindException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.StandardProtocolFamily
import java.net.StandardSocketOptions
import java.nio.channels.DatagramChannel

/**
 * Draws a local UDP port. On macOS an IPv4 UDP socket is bound with
 * `SO_REUSEADDR` disabled and its OS-assigned port is handed to the caller;
 * everywhere else the caller gets port 0.
 */
object KLUDPLocalPort {
    /** Number of attempts to draw a port before falling back to port 0. */
    private const val ATTEMPTS: Int = 4

    /** Whether the host OS is macOS, the only place where a real port is drawn. */
    private val drawsPortsIPv4SocketsHold: Boolean =
        System.getProperty("os.name")?.contains("Mac") == true

    /**
     * Opens an IPv4 UDP channel bound to an OS-chosen port; any failure during open, option
     * setting or bind yields null.
     */
    private fun drawIPv4Port(): DatagramChannel? = try {
        val channel = DatagramChannel.open(StandardProtocolFamily.INET)
        try {
            // The address is not shared with other sockets while this channel holds the port.
            channel.setOption(StandardSocketOptions.SO_REUSEADDR, false)
            // A null address binds the wildcard address to an ephemeral port.
            channel.bind(null)
            channel
        } catch (err: Exception) {
            // Close errors are dropped so the caller just sees null.
            runCatching { channel.close() }
            null
        }
    } catch (err: Exception) {
        null
    }

    /**
     * Bind a fresh UDP socket and call [bind] with the assigned port.
     * Closes the socket before returning. Tries up to [ATTEMPTS] times
     * while [bind] fails with a [BindException].
     *
     * @return the value of [bind]; called with port 0 when no port could be drawn.
     */
    fun <T> bindFor(address: InetAddress, bind: (Int) -> T): T {
        if (!drawsPortsIPv4SocketsHold || address !is Inet4Address) {
            return bind(0)
        }

        for (attempt in 0 until ATTEMPTS) {
            // If opening fails, the method gives up at once with port 0 and does not retry.
            val channel = drawIPv4Port() ?: return bind(0)
            // The drawn channel stays open while bind runs and is closed only afterwards.
            val result = try {
                val port = (channel.localAddress as InetSocketAddress).port
                bind(port)
            } catch (err: BindException) {
                channel.close()
                continue
            } catch (err: Throwable) {
                try {
                    channel.close()
                } catch (closeErr: Throwable) {
                    err.addSuppressed(closeErr)
                }
                throw err
            }
            channel.close()
            return result
        }
        // Reached after ATTEMPTS (4) BindExceptions in a row.
        return bind(0)
    }
}
