/*
 * Lazily joins a reason with the domain, which is passed through KLLogManager.redactedString with
 * a limit of 96.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager

private class FailLocalReasonLog(private val reason: String, private val domain: String) : () -> String {
    override fun invoke() = "Local DNS $reason for domain ${KLLogManager.redactedString(domain, 96)}"
}
