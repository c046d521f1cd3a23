/*
 * Builds a message for a RULE-SET key that names no configured provider, with the content capped
 * at 96 characters.
 */
package com.CalreZa.KLNEKit.Manager

class HostRuleSetProviderMissing(private val content: String) : () -> String {
    override fun invoke(): String = "[Host] RULE-SET key names an unconfigured rule provider: " +
        KLLogManager.boundedString(content, 96)
}
