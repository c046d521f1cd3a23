package com.CalreZa.KLNEKit.Manager

/** Notes that a configuration reload interrupts existing connections. */
internal class ReloadInterruptsMessage : () -> String {
    /**
     * Fixed text that gives no count of the connections interrupted.
     */
    override fun invoke(): String = "Configuration reload interrupts existing connections"
}
