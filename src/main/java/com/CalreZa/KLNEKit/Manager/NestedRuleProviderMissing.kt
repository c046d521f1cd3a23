/*
 * Builds a message for an unconfigured provider named inside a logical rule, showing the
 * sub-rule's content capped at 96 characters.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.Rules.KLRule

class NestedRuleProviderMissing(private val sub: KLRule) : () -> String {
    override fun invoke(): String = "Rule provider named inside a logical rule is not configured name=" +
        KLLogManager.boundedString(sub.content, 96)
}
