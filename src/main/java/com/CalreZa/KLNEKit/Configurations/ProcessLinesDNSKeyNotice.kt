package com.CalreZa.KLNEKit.Configurations

import com.CalreZa.KLNEKit.Manager.KLLogManager

/** Unsupported DNS key names are redacted before logging. */
internal class ProcessLinesDNSKeyNotice(private val key: String) : () -> String {
    /**
     * The unrecognised key name is redacted to 64 after the fixed prefix.
     */
    override fun invoke(): String = "DNS ignored unsupported key: ${KLLogManager.redactedString(key, 64)}"
}
