/*
 * Lazily names an unusable server entry after passing it through KLLogManager.redactedString with
 * a limit of 96.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager

private class BreakdownUnusableServerLog(
    private val server: String,
) : () -> String {
    override fun invoke() = "DNS server entry unusable: " + KLLogManager.redactedString(server, 96)
}
