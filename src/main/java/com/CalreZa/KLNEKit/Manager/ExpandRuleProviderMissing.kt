/*
 * Builds a message for an unconfigured rule provider, naming the rule's content capped at 96
 * characters.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.Rules.KLRule

class ExpandRuleProviderMissing(private val rule: KLRule) : () -> String {
    override fun invoke(): String = "Rule provider is not configured name=" +
        KLLogManager.boundedString(rule.content, 96)
}
