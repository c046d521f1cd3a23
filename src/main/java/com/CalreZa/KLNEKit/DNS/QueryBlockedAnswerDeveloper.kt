/*
 * Builds on invoke a developer result line with fixed source=blocked-answer, cacheHit=1 and
 * count=0.
 */
package com.CalreZa.KLNEKit.DNS

import functions.NoArgFunction

class QueryBlockedAnswerDeveloper(private val name: String) : NoArgFunction<String> {
    override fun invoke(): String {
        return "DNS result qname=$name source=blocked-answer cacheHit=1 count=0"
    }
}
