package com.CalreZa.KLNEKit.RawSocket.QUIC

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection

import text.StringFormat

import zl.a_2
import zl.b_2
import zl.c_2
import zl.f_2

internal class QuicConnectionListener(
    private val socket: KLKwikQUICSocket,
    private val generation: Long,
    private val quic: f_2,
) : b_2 {
    override fun connected(connection: a_2) = Unit

    override fun disconnected(event: c_2) {
        // Events from a superseded generation are dropped, so a late disconnect cannot close a
        // newer connection.
        if (!socket.isGenerationCurrent(generation, quic)) {
            return
        }

        // A cause exists only when c or d_2 is set; otherwise the socket closes with null.
        val cause = event.takeIf { it.c != null || it.d_2 != null }?.let {
            IllegalStateException(
                "QUIC connection closed: ${StringFormat.reasonName(it.a)} ${it.a() ?: ""}".trim(),
            )
        }
        if (cause != null) {
            val level = KLLogLevel.Warning
            // Logged only when warnings pass the file level and some log section is enabled.
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({
                    cause.message
                        ?: "QUIC connection closed"
                }, level)
            }
        }
        socket.closeWithNotification(cause)
    }
}
