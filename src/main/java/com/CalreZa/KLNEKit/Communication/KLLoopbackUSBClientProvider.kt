/*
 * Connects the client end of the COM channel to a loopback TCP port and wraps the socket as a
 * KLComConnection. start opens a new socket on each call, records it so that stop can close it,
 * and sets isOpen only after the connect succeeds. A failed connect is logged at Developer level
 * and gives null.
 */
package com.CalreZa.KLNEKit.Communication

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean

public class KLLoopbackUSBClientProvider : KLComUSBClientProvider {

    override fun getUsbPortOffset(): Int = 0

    @Volatile
    private var socket: Socket? = null
    private val isOpen = AtomicBoolean(false)

    override fun start(
        port: Int,
        password: String,
        manager: KLComClientManager
    ): KLComConnection? {
        // Cleared first, so a failed attempt leaves isOpen false even when an earlier start had
        // set it.
        isOpen.set(false)
        val comSocket = Socket()
        try {
            comSocket.connect(
                InetSocketAddress(InetAddress.getByName("127.0.0.1"), port),
                10000
            )
            isOpen.set(true)
            socket = comSocket
            return KLComSocketConnection(comSocket)
        } catch (e: IOException) {
            val level = KLLogLevel.Developer
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ "COM[USB] loopback connect 127.0.0.1:$port failed: ${e.message}" }, level)
            }
        }
        // The socket that failed to connect is closed before returning, and any error from close
        // is swallowed, so the caller always gets null here.
        return try {
            comSocket.close()
            null
        } catch (_: Throwable) {
            null
        }
    }

    override fun stop() {
        // Takes the field and clears it before closing, so a second stop finds null and only
        // resets isOpen.
        val local = socket
        socket = null
        if (local != null) {
            try { local.close() } catch (_: Throwable) { /* ok */ }
        }
        isOpen.set(false)
    }
}
