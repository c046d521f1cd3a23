/*
 * Raw UDP unavailable warning; a null error message falls back to the error's simple class name.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

internal class ReplaceRawUDPWarning(private val error: Throwable) : () -> String {
    override fun invoke(): String = "[Tailscale] raw UDP transport unavailable: ${error.message ?: error.javaClass.simpleName}"
}
