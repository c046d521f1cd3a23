/*
 * Builds a message for a missing DOMAIN-SET file, with the content capped at 160 characters.
 */
package com.CalreZa.KLNEKit.Manager

class ExpandRuleDomainSetMissing(private val content: String) : () -> String {
    override fun invoke(): String = "DOMAIN-SET local file not found: ${KLLogManager.boundedString(content, 160)}"
}
