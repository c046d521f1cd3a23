/*
 * Builds the exit-node hot-swap failure message, using the class simple name when the throwable
 * has no message.
 */
package com.CalreZa.KLNEKit.Manager

class TailscaleHotSwapFailedLog(private val it: Throwable) : () -> String {
    override fun invoke() = "Tailscale exit-node hot-swap failed: ${it.message ?: it.javaClass.simpleName}"
}
