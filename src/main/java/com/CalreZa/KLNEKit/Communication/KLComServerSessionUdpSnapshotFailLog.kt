/*
 * Builds a log line on demand for closing a session after UDP snapshot capture threw, adding the
 * summary that KLLogManager.errorSummary returns for the error.
 */
package com.CalreZa.KLNEKit.Communication

import com.CalreZa.KLNEKit.Manager.KLLogManager

internal class KLComServerSessionUdpSnapshotFailLog(
    private val error: Throwable
) : () -> String {
    override fun invoke(): String {
        val summary = KLLogManager.errorSummary(error, 160)
        return "Closing COM session after UDP snapshot capture failed: $summary"
    }
}
