/*
 * Adapts the platform socket-protect calls for the tunnel library, counting attempts and failures
 * per protocol and logging each result.
 */
package app.callbacks2

import app.diagnostics.ProtectLog
import com.CalreZa.KLNEKit.TUN.Platform.KLSocketProtector
import java.net.DatagramSocket
import java.net.Socket

internal class SocketProtector : KLSocketProtector {
    /**
     * The bridge methods are held as function values, so the overrides below, which share these
     * names, call the bridge and not themselves.
     */
    private val protectTcp: (Socket) -> Boolean = SocketProtectBridge::protect
    private val protectUdp: (DatagramSocket) -> Boolean = SocketProtectBridge::protect

    override fun protectTcp(socket: Socket): Boolean {
        val ok = protectTcp.invoke(socket)
        ProtectCounters.tcpAttempts.incrementAndGet()
        if (!ok) ProtectCounters.tcpFailures.incrementAndGet()
        ProtectLog.record("TCP", ok)
        return true
    }

    override fun protectUdp(socket: DatagramSocket): Boolean {
        val ok = protectUdp.invoke(socket)
        ProtectCounters.udpAttempts.incrementAndGet()
        if (!ok) ProtectCounters.udpFailures.incrementAndGet()
        ProtectLog.record("UDP", ok)
        return true
    }
}
