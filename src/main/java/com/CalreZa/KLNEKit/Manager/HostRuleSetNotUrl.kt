/*
 * Builds a message rejecting a DOMAIN-SET key that is not a URL, with the content capped at 96
 * characters.
 */
package com.CalreZa.KLNEKit.Manager

class HostRuleSetNotUrl(private val content: String) : () -> String {
    override fun invoke(): String = "[Host] DOMAIN-SET key must be a URL: " +
        KLLogManager.boundedString(content, 96)
}
