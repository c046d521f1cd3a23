/*
 * Builds the text of an info log line for a home region switch, giving both regions with their
 * round-trip times.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

internal class SelectFastestHomeRegionLogInfo3(
    private val best: Int,
    private val bestRtt: Long,
    private val current: Int,
    private val currentRtt: Long?
) : () -> String {
    override fun invoke(): String {
        // A null currentRtt prints "unanswered" instead of a number; for example, 42 prints
        // "42ms".
        val displayCurrentRtt = if (currentRtt == null) "unanswered" else "${currentRtt}ms"
        return "[Tailscale] DERP home moving to region $best (${bestRtt}ms) from region $current ($displayCurrentRtt)"
    }
}
