package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.TUN.Platform.KLSocketProtector
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Socket

/**
 * Keeps the engine's own outbound sockets out of the TUN. The platform hands in either a
 * [KLSocketProtector] (TUN mode) or plain protect functions; with neither, a socket passes unless
 * protection is required, in which case it is refused and the refusal time is kept.
 */
object KLNetworkProtectManager {
    @Volatile
    var socketProtector: KLSocketProtector? = null

    @Volatile
    private var protectSocket: ((Socket) -> Boolean)? = null

    @Volatile
    private var protectDatagramSocket: ((DatagramSocket) -> Boolean)? = null

    @Volatile
    private var protectionRequired = false

    /** Engine time (KLTimerManager) of the last refusal, or null when none happened. */
    @Volatile
    private var lastRefusalTime: Float? = null

    fun setProtectSocket(protect: ((Socket) -> Boolean)?) {
        protectSocket = protect
    }

    fun setProtectDatagramSocket(protect: ((DatagramSocket) -> Boolean)?) {
        protectDatagramSocket = protect
    }

    /** Returns the previous value, so a caller can put it back. */
    fun setProtectionRequired(required: Boolean): Boolean {
        val previous = protectionRequired
        protectionRequired = required
        return previous
    }

    /** True when a protect was refused at or after [since] (KLTimerManager time). */
    fun refusedSince(since: Float): Boolean {
        val last = lastRefusalTime ?: return false
        return last >= since
    }

    fun protect(socket: Socket, address: InetAddress? = null): Boolean {
        val protector = socketProtector
        val result = when {
            protector != null -> runCatching {
                if (address != null) protector.protectTcp(socket, address) else protector.protectTcp(socket)
            }.getOrDefault(false)
            protectSocket != null -> runCatching { protectSocket?.invoke(socket) ?: false }.getOrDefault(false)
            else -> !protectionRequired
        }
        return noted(result)
    }

    fun protect(socket: DatagramSocket, address: InetAddress? = null): Boolean {
        val protector = socketProtector
        val result = when {
            protector != null -> runCatching {
                if (address != null) protector.protectUdp(socket, address) else protector.protectUdp(socket)
            }.getOrDefault(false)
            protectDatagramSocket != null -> runCatching { protectDatagramSocket?.invoke(socket) ?: false }.getOrDefault(false)
            else -> !protectionRequired
        }
        return noted(result)
    }

    /** A raw descriptor (native ICMP); only a [KLSocketProtector] can protect one. */
    fun protect(fd: Int, address: InetAddress? = null): Boolean {
        val protector = socketProtector
        val result = if (protector != null) {
            runCatching {
                if (address != null) protector.protectRawFd(fd, address) else protector.protectRawFd(fd)
            }.getOrDefault(false)
        } else {
            !protectionRequired
        }
        return noted(result)
    }

    private fun noted(result: Boolean): Boolean {
        if (!result) lastRefusalTime = KLTimerManager.getTime()
        return result
    }
}
