/*
 * Bridges kwik connection events to the socket: establishment is ignored, and termination closes
 * the socket with notification. Each listener is bound to one generation and one connection, so
 * events from a replaced connection are dropped. A termination carrying a transport or application
 * error code becomes an exception that may be logged as a warning and is then passed as the close
 * cause.
 */
package com.CalreZa.KLNEKit.RawSocket.QUIC

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection

import tech.kwik.core.ConnectionEstablishedEvent
import tech.kwik.core.ConnectionListener
import tech.kwik.core.ConnectionTerminatedEvent
import tech.kwik.core.QuicClientConnection

internal class QuicConnectionListener(
    private val socket: KLKwikQUICSocket,
    private val generation: Long,
    private val quic: QuicClientConnection,
) : ConnectionListener {
    override fun connected(connection: ConnectionEstablishedEvent) = Unit

    override fun disconnected(event: ConnectionTerminatedEvent) {
        // Events from an older generation or connection are ignored so they cannot close the
        // socket's current connection.
        if (!socket.isGenerationCurrent(generation, quic)) {
            return
        }

        // A cause exists only when a transport or application error code is set; otherwise the
        // socket closes with null.
        val cause = event.takeIf { it.transportErrorCode() != null || it.applicationErrorCode() != null }?.let {
            IllegalStateException(
                "QUIC connection closed: ${it.closeReason().name} ${it.errorDescription() ?: ""}".trim(),
            )
        }
        if (cause != null) {
            val level = KLLogLevel.Warning
            // The warning is logged only if its priority is at most the file log level's and
            // logging sections are not set to the None mask.
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({
                    cause.message
                        ?: "QUIC connection closed"
                }, level)
            }
        }
        // Runs for every current-generation termination, with a null cause for a close without
        // error codes.
        socket.closeWithNotification(cause)
    }
}
