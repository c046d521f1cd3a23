/*
 * Formats the warning for a failure to open the tunnel for one connection id and generation,
 * including the error message.
 */
package com.CalreZa.KLNEKit.TUN.TCP

class OpenEntryWarningThunk(
    private val connId: Int,
    private val generation: Int,
    private val error: Throwable,
) : () -> String {
    override fun invoke(): String {
        return "Failed to open lwIP TUN tunnel for conn=$connId generation=$generation: " +
                "${error.message}"
    }
}
