/*
 * Lazily builds a notice that a DNS upstream entry, redacted to 96, was skipped because the system
 * resolver cannot be sent through a policy.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager

class ProxiedPlainServerEntrySkipped(private val entry: String) : () -> String {
    override fun invoke(): String =
        "DNS upstream ${KLLogManager.redactedString(entry, 96)}: the system resolver cannot be sent through a policy; entry skipped"
}
