package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import ki.n_2

internal class SetExitNodeKeyHexsWarning(val hex: String, private val error: Exception) : () -> String {
    /**
     * When the exception has no message, its simple class name is shown.
     */
    override fun invoke(): String = "[Tailscale] exit-node pre-warm failed for ${n_2.r0(12, hex)}: ${error.message ?: error.javaClass.simpleName}"
}
