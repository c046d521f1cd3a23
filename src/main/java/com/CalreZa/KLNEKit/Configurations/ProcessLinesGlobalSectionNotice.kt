package com.CalreZa.KLNEKit.Configurations

import com.CalreZa.KLNEKit.Manager.KLLogManager

/** Notice that a named Tailscale section is read as the global one; the section name is redacted. */
internal class ProcessLinesGlobalSectionNotice(private val content: String) : () -> String {
    /**
     * content is redacted to 64 before the fixed [Tailscale] wording is appended.
     */
    override fun invoke(): String =
        "Section ${KLLogManager.redactedString(content, 64)} is read as the global [Tailscale] section; the instance name is ignored"
}
