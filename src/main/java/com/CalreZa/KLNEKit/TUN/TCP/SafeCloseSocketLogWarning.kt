/*
 * Builds, only when invoked, a warning text naming the entry's connection id, its generation and
 * the close error's message.
 */
package com.CalreZa.KLNEKit.TUN.TCP

class SafeCloseSocketLogWarning(
    private val entry: KLLwIPTUNBackend.Entry,
    private val closeError: Throwable,
) : () -> String {
    override fun invoke(): String {
        return "Failed to notify lwIP TUN socket close for conn=${entry.connId} generation=${entry.generation}: ${closeError.message}"
    }
}
