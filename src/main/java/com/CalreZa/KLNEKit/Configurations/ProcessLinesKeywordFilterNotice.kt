package com.CalreZa.KLNEKit.Configurations

import com.CalreZa.KLNEKit.Manager.KLLogManager

/** Invalid keyword-filter-type values are redacted before warning emission. */
internal class ProcessLinesKeywordFilterNotice(private val value: String) : () -> String {
    /**
     * Valid values are whitelist and blacklist; the rejected value is redacted to 32.
     */
    override fun invoke(): String =
        "keyword-filter-type must be whitelist or blacklist; ignored: ${KLLogManager.redactedString(value, 32)}"
}
