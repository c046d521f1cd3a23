/*
 * Builds a log line on demand for closing a server session after an outbound packet failed
 * formatting, adding the summary that KLLogManager.errorSummary returns for the error.
 */
package com.CalreZa.KLNEKit.Communication

import com.CalreZa.KLNEKit.Manager.KLLogManager

internal class KLComServerSessionSendPacketFailLog(
    private val error: KLComPacketFormatException
) : () -> String {
    override fun invoke(): String {
        val summary = KLLogManager.errorSummary(error, 160)
        return "Closing COM server session after an invalid outbound packet: $summary"
    }
}
