/*
 * Lazily formats the warning for a backend async task that threw.
 */
package com.CalreZa.KLNEKit.TUN.TCP

class DispatchAsyncWarningThunk(
    private val e: Exception,
) : () -> String {
    override fun invoke(): String {
        return "lwIP backend async task failed: ${e.message}"
    }
}
