package com.CalreZa.KLNEKit.Configurations

import com.CalreZa.KLNEKit.Manager.KLLogManager

/** Include warnings carry the redacted, bounded directive. */
internal class ProcessLinesIncludeWarning(private val directive: String) : () -> String {
    /**
     * The directive is redacted with a limit of 192.
     */
    override fun invoke(): String =
        "Configuration include not expanded: ${KLLogManager.redactedString(directive, 192)}"
}
