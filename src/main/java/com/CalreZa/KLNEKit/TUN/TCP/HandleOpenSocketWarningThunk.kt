/*
 * Formats the warning for a failure to create the socket for one connection id and generation,
 * including the error message.
 */
package com.CalreZa.KLNEKit.TUN.TCP

class HandleOpenSocketWarningThunk(
    private val connId: Int,
    private val generation: Int,
    private val error: Throwable,
) : () -> String {
    override fun invoke(): String {
        return "Failed to create lwIP TUN socket for conn=$connId generation=$generation: " +
                "${error.message}"
    }
}
