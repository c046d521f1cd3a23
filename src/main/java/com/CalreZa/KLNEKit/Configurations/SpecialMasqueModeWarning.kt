/*
 * Message names the unknown MASQUE mode and states the connect-udp fallback; this class selects
 * nothing.
 */
package com.CalreZa.KLNEKit.Configurations

class SpecialMasqueModeWarning(private val configuredMode: String) : () -> String {
    override fun invoke(): String = "Unknown MASQUE mode '$configuredMode'; using connect-udp"
}
