package com.CalreZa.KLNEKit.Configurations

import com.CalreZa.KLNEKit.Manager.KLLogManager

/** Encrypted-DNS notices include the log key plus the redacted rejected entry. */
internal class MergeEncryptedDNSEntriesNotice(private val logKey: String, private val entry: String) : () -> String {
    /**
     * logKey is interpolated as given; only the entry is redacted, with limit 96.
     */
    override fun invoke(): String = "$logKey ignored unsupported resolver: ${KLLogManager.redactedString(entry, 96)}"
}
