package com.CalreZa.KLNEKit.Configurations

import ci.Thunk

class SpecialMasqueModeWarning(private val configuredMode: String) : Thunk {
    /**
     * Only the message names connect-udp; this class does not apply that mode.
     */
    override fun invoke(): String = "Unknown MASQUE mode '$configuredMode'; using connect-udp"
}
