/*
 * Provides the UDP socket used for Tailscale traffic. start() refuses to run while offline, opens
 * an IPv6 datagram channel, asks the protect manager to exempt its socket, binds it to a port
 * chosen by the system, and starts a daemon thread that passes each datagram, with its source host
 * and port, to the receiver. send() resolves the destination on each call and ignores any failure.
 * close() clears the running flag and the channel, then closes the channel, which makes a blocked
 * receive throw so the reader loop exits.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import com.CalreZa.KLNEKit.Manager.KLNetworkProtectManager
import com.CalreZa.KLNEKit.Manager.KLOfflineGuard
import com.CalreZa.KLNEKit.Manager.KLOfflineRefusedException
import com.CalreZa.KLNEKit.Manager.KLProtectRefusedException
import java.io.IOException
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.StandardProtocolFamily
import java.net.StandardSocketOptions
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.util.concurrent.atomic.AtomicBoolean

class KLTailscaleProductionRawUDPTransport : KLTailscaleRawUDPTransport {
    @Volatile
    private var channel: DatagramChannel? = null
    private var readThread: Thread? = null
    private val running = AtomicBoolean(false)
    @Volatile
    private var receiver: ((ByteArray, String, Int) -> Unit)? = null

    @Throws(IOException::class)
    override fun start(onReceive: (ByteArray, String, Int) -> Unit) {
        // A restart first tears down the previous channel, so the old reader's identity check
        // against its own channel fails and that thread stops.
        close()
        if (KLOfflineGuard.isOffline()) {
            throw KLOfflineRefusedException("Tailscale UDP")
        }
        receiver = onReceive
        val created = DatagramChannel.open(StandardProtocolFamily.INET6)
        try {
            created.setOption(StandardSocketOptions.SO_REUSEADDR, true)
            // A refused protect throws inside the try, so the unbound channel gets closed below.
            if (!KLNetworkProtectManager.protect(created.socket())) {
                throw KLProtectRefusedException("Tailscale UDP")
            }
            // Port 0 means the system picks a free port on the wildcard address.
            created.bind(InetSocketAddress(0))
        } catch (error: Throwable) {
            runCatching { created.close() }
            receiver = null
            throw error
        }
        channel = created
        running.set(true)
        readThread = Thread(
            {
                val buffer = ByteBuffer.allocate(READ_BUFFER_BYTES)
                // Comparing against the channel this thread created means a later start() with a
                // new channel also stops this loop.
                while (running.get() && channel === created) {
                    try {
                        buffer.clear()
                        // Datagrams with no socket address as their source, or with no resolved
                        // address, are skipped.
                        val source = created.receive(buffer) as? InetSocketAddress ?: continue
                        val address = source.address ?: continue
                        // After receive, the buffer position equals the datagram length, so
                        // exactly those bytes are copied out.
                        val bytes = ByteArray(buffer.position())
                        buffer.flip()
                        buffer.get(bytes)
                        receiver?.invoke(bytes, normalizeSource(address), source.port)
                    } catch (_: Exception) {
                        // While still running, an error only skips that datagram. After close(),
                        // the exception caused by the closed channel ends the loop.
                        if (!running.get() || channel !== created) break
                    }
                }
            },
            "KL.Tailscale.UDP"
        ).apply {
            isDaemon = true
            start()
        }
    }

    override fun send(packet: ByteArray, dstHost: String, port: Int) {
        val activeChannel = channel ?: return
        try {
            // Literal addresses are parsed directly, while host names trigger a lookup on every
            // send.
            val address = java.net.InetAddress.getByName(dstHost)
            activeChannel.send(ByteBuffer.wrap(packet), InetSocketAddress(address, port))
        } catch (_: Exception) {
            // Send failures are ignored.
        }
    }

    override fun getLocalEndpoint(): String? {
        val localAddress = try {
            // Reading the address of a closed channel throws, and that is reported as null.
            channel?.localAddress as? InetSocketAddress
        } catch (_: Exception) {
            null
        }
        val port = localAddress?.port ?: return null
        if (port <= 0) return null
        return "0.0.0.0:$port"
    }

    override fun close() {
        // The flag is cleared before closing so that the reader treats the resulting receive
        // exception as a shutdown.
        running.set(false)
        val activeChannel = channel
        channel = null
        try {
            activeChannel?.close()
        } catch (_: Exception) {
        }
        receiver = null
        // The reader is not joined; it exits by itself once receive fails or the next loop check
        // runs.
        readThread = null
    }

    private fun normalizeSource(address: InetAddress): String {
        if (address is Inet6Address) {
            val bytes = address.address
            // IPv4-mapped IPv6 addresses (::ffff:a.b.c.d) are reported in dotted IPv4 form.
            if (bytes.size == 16 && bytes.indices.take(10).all { bytes[it] == 0.toByte() } &&
                bytes[10] == 0xff.toByte() && bytes[11] == 0xff.toByte()
            ) {
                // toUByte keeps bytes above 127 positive, so 0xC0 prints as 192 and not -64.
                return "${bytes[12].toUByte()}.${bytes[13].toUByte()}.${bytes[14].toUByte()}.${bytes[15].toUByte()}"
            }
        }
        // All other addresses use their standard textual form.
        return address.hostAddress ?: ""
    }

    companion object {
        private const val READ_BUFFER_BYTES = 65600
    }
}
