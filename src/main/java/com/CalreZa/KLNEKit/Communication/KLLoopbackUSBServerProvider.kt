package com.CalreZa.KLNEKit.Communication

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import java.io.IOException
import java.net.BindException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

/**
 * A [KLComUSBServerProvider] that carries the COM channel over loopback TCP: it listens on `127.0.0.1`
 * and hands over the first connection it accepts.
 */
public class KLLoopbackUSBServerProvider : KLComUSBServerProvider {

    private val lock = Any()
    private var listener: ServerSocket? = null
    /**
     * Incremented by every stop. For example, start captures 3, stop raises it to 4, and start
     * then closes whatever it opened.
     */
    private var stopGeneration = 0

    override fun start(
        port: Int,
        password: String?,
        manager: KLComServerManager
    ): KLComConnection? {
        // accept() blocks, and stop() can only close a listener that has been registered. Take the current
        // stop generation and register the listener only if no stop() arrived in between.
        val generation = synchronized(lock) { stopGeneration }

        val comSocket = try {
            ServerSocket(port, 1, InetAddress.getByName(LOOPBACK))
        } catch (e: BindException) {
            val level = KLLogLevel.Developer
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ "COM[USB] loopback listener $LOOPBACK:$port refused: ${e.message}" }, level)
            }
            return null
        } catch (e: IOException) {
            val level = KLLogLevel.Developer
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ "COM[USB] loopback listener $LOOPBACK:$port failed: ${e.message}" }, level)
            }
            return null
        }

        synchronized(lock) {
            if (stopGeneration != generation) {
                // A stop that ran during the bind could not see this listener, so it is closed
                // here instead of being left listening.
                try { comSocket.close() } catch (_: Throwable) { /* ok */ }
                return null
            }
            listener = comSocket
        }
        val readyLevel = KLLogLevel.Verbose
        if (readyLevel.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({ "COM[USB] loopback listener ready on $LOOPBACK:$port" }, readyLevel)
        }

        val accepted: Socket = try {
            comSocket.accept()
        } catch (_: IOException) {
            // stop() closing the listener ends a pending accept() here.
            val closedLevel = KLLogLevel.Verbose
            if (closedLevel.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ "COM[USB] loopback listener closed while awaiting a dashboard" }, closedLevel)
            }
            return null
        } finally {
            // Runs on both success and failure. It unregisters the listener only if stop has not
            // already taken it, then closes it, so each start serves one connection.
            synchronized(lock) {
                if (listener === comSocket) listener = null
            }
            try { comSocket.close() } catch (_: Throwable) { /* ok */ }
        }
        // A stop that lands between accept returning and this check still wins, and the accepted
        // socket is closed rather than returned.
        val cancelled = synchronized(lock) { stopGeneration != generation }
        if (cancelled) {
            try { accepted.close() } catch (_: Throwable) { /* ok */ }
            return null
        }
        return KLComSocketConnection(accepted)
    }

    override fun stop() {
        val local: ServerSocket?
        synchronized(lock) {
            stopGeneration++
            local = listener
            listener = null
        }
        try { local?.close() } catch (_: Throwable) { /* ok */ }
    }

    private companion object {
        const val LOOPBACK = "127.0.0.1"
    }
}
