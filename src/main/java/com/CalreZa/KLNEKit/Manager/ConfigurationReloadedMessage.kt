package com.CalreZa.KLNEKit.Manager

/** Notifies that the configuration was reloaded. */
internal class ConfigurationReloadedMessage : () -> String {
    /**
     * Fixed text that includes no generation or reason.
     */
    override fun invoke(): String = "Configuration reloaded"
}
