/*
 * Lazily builds a notice that a host server entry, redacted to 96, was skipped because the system
 * resolver cannot go through a policy.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager

class HostServerEntrySkipped(private val entry: String) : () -> String {
    override fun invoke(): String =
        "Host server entry ${KLLogManager.redactedString(entry, 96)}: the system resolver cannot be sent through a policy; entry skipped"
}
