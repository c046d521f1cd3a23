/*
 * Builds the message for a bind that succeeded after retries, reading the shared attempt counter
 * and the manager's host and port when invoked.
 */
package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.internal.Ref

private class BindListenerStillHeldLog(
    private val attempts: Ref.IntRef,
    private val started: Long,
) : () -> String {
    override fun invoke(): String {
        val host = KLDNSManager.host
        val port = KLDNSManager.port
        val attempt = attempts.element
        // Elapsed time since the System.nanoTime start, truncated to whole milliseconds; for
        // example, 2,500,000 ns gives 2 ms.
        val polishMs = (System.nanoTime() - started) / 1_000_000
        return "Local DNS port $host:$port" +
            " was still held by the socket stop closed; bound on attempt $attempt after $polishMs ms"
    }
}
