/*
 * Builds the text of an info log line explaining why the home DERP region is held despite STUN
 * silence.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

internal class SelectFastestHomeRegionLogInfo2(
    private val current: Int,
    private val silenceMillis: Long
) : () -> String {
    override fun invoke(): String {
        // Integer division truncates, so 4999 ms prints 4s and anything under 1000 ms prints 0s.
        return "[Tailscale] DERP home region $current unanswered by STUN but relay TCP alive (last frame ${silenceMillis / 1000}s ago); holding"
    }
}
