package com.CalreZa.KLNEKit.Configurations

import com.CalreZa.KLNEKit.Manager.KLLogManager

/** DNS pool notices carry the configured key plus the redacted rejected resolver. */
internal class ParseDNSPoolResolverNotice(private val key: String, private val entry: String) : () -> String {
    /**
     * Same text shape as MergeEncryptedDNSEntriesNotice: key unredacted, entry redacted to 96.
     */
    override fun invoke(): String = "$key ignored unsupported resolver: ${KLLogManager.redactedString(entry, 96)}"
}
