/*
 * Builds a message rejecting a DOMAIN-SET sub-rule that is not a URL, with its content capped at
 * 96 characters.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.Rules.KLRule

class NestedRuleSetNotUrl(private val sub: KLRule) : () -> String {
    override fun invoke(): String = "DOMAIN-SET inside a logical rule must be a URL: " +
        KLLogManager.boundedString(sub.content, 96)
}
