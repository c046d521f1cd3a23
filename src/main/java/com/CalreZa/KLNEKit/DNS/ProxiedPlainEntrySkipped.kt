/*
 * Builds the text saying a system-resolver upstream entry was skipped because it cannot be sent
 * through a policy.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager

private class ProxiedPlainEntrySkipped(
    private val entry: String
) : () -> String {
    override fun invoke(): String {
        // The entry is passed through redactedString with a limit of 96 before it is shown.
        return "DNS upstream " +
                KLLogManager.redactedString(entry, 96) +
                ": the system resolver cannot be sent through a policy; entry skipped"
    }
}
