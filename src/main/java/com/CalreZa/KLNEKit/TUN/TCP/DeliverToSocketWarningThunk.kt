/*
 * Formats, on demand, the warning for a failed socket delivery, giving the entry's connection id,
 * its generation and the error message.
 */
package com.CalreZa.KLNEKit.TUN.TCP

class DeliverToSocketWarningThunk(
    private val entry: KLLwIPTUNBackend.Entry,
    private val error: Throwable,
) : () -> String {
    override fun invoke(): String {
        return "lwIP deliverToSocket failed " +
                "conn=${entry.connId} gen=${entry.generation}: ${error.message}"
    }
}
