/*
 * Builds a message saying a built-in RULE-SET cannot key a DNS mapping, with the content left
 * uncapped.
 */
package com.CalreZa.KLNEKit.Manager

class RuleSetCannotKeyDns(private val content: String) : () -> String {
    override fun invoke(): String = "[Host] RULE-SET:$content cannot key a DNS mapping (built-in set); entry ignored"
}
