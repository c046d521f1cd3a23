package com.CalreZa.KLNEKit.Configurations

import com.CalreZa.KLNEKit.Manager.KLLogManager

/** Unsupported INI sections are named with redacted labels before warning emission. */
internal class ProcessLinesUnsupportedSectionNotice(private val content: String) : () -> String {
    /**
     * Only the section label is redacted, with limit 64; the rest is fixed text.
     */
    override fun invoke(): String =
        "Section ${KLLogManager.redactedString(content, 64)} is not supported by KLNEKit; its lines are kept but ignored"
}
