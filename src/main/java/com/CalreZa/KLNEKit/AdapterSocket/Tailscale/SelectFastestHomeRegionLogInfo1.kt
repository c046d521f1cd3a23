/*
 * Builds the text of an info log line listing DERP region round-trip times with the current and
 * best region numbers.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

internal class SelectFastestHomeRegionLogInfo1(
    private val table: String,
    private val current: Int,
    private val best: Int
) : () -> String {
    override fun invoke(): String {
        // table is inserted verbatim between the braces, with no formatting applied here.
        return "[Tailscale] DERP region RTT { $table } current=$current best=$best"
    }
}
