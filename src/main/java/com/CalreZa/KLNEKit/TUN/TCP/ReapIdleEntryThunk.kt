/*
 * Formats the per-entry reaping log line with the connection id, generation and idle time in
 * seconds.
 */
package com.CalreZa.KLNEKit.TUN.TCP

class ReapIdleEntryThunk(
    private val entry: KLLwIPTUNBackend.Entry,
    private val idleSec: Long,
) : () -> String {
    override fun invoke(): String {
        return "lwIP reaping conn=${entry.connId} gen=${entry.generation} idleSeconds=$idleSec"
    }
}
