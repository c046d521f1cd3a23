/*
 * Pre-warm failure warning with a 12-character key prefix; a null message shows the exception's
 * class name.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

internal class SetExitNodeKeyHexsWarning(val hex: String, private val error: Exception) : () -> String {
    override fun invoke(): String = "[Tailscale] exit-node pre-warm failed for ${hex.take(12)}: ${error.message ?: error.javaClass.simpleName}"
}
