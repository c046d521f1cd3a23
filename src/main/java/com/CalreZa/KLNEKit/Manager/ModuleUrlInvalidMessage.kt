package com.CalreZa.KLNEKit.Manager

/** Reports a module URL that is not valid. */
internal class ModuleUrlInvalidMessage(private val moduleUrl: String) : () -> String {
    /**
     * The URL goes through redactedString with a 160 limit rather than being printed as given.
     */
    override fun invoke(): String =
        "Invalid module URL: ${KLLogManager.redactedString(moduleUrl, 160)}"
}
