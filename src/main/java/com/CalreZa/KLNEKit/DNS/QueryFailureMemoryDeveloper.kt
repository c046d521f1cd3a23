/*
 * Builds on invoke a developer result line with fixed source=failure-memory, cacheHit=0 and
 * count=0 for the lookup domain.
 */
package com.CalreZa.KLNEKit.DNS

import functions.NoArgFunction

class QueryFailureMemoryDeveloper(private val lookupDomain: String) : NoArgFunction<String> {
    override fun invoke(): String {
        return "DNS result qname=$lookupDomain source=failure-memory cacheHit=0 count=0"
    }
}
