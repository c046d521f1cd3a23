package com.CalreZa.KLNEKit.Configurations

import com.CalreZa.KLNEKit.Manager.KLLogManager

/** Configuration error with the message redacted and bounded before logging. */
internal class LogConfigurationErrorWarning(private val message: String) : () -> String {
    /**
     * The message is redacted with a 192 limit; the prefix is fixed.
     */
    override fun invoke(): String = "Configuration error: ${KLLogManager.redactedString(message, 192)}"
}
