/*
 * Raw UDP creation warning; a null error message falls back to the error's simple class name.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

internal class CreateRawUDPTransportWarning(private val error: Throwable) : () -> String {
    override fun invoke(): String = "[Tailscale] raw UDP transport creation failed: ${error.message ?: error.javaClass.simpleName}"
}
