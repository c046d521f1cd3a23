/*
 * Builds on invoke a developer result line with source=literal, cacheHit=1 and count equal to the
 * literal list's size.
 */
package com.CalreZa.KLNEKit.DNS

import functions.NoArgFunction

class QueryLiteralDeveloper(private val domain: String, private val literal: List<*>) : NoArgFunction<String> {
    override fun invoke(): String {
        return "DNS result qname=$domain source=literal cacheHit=1 count=${literal.size}"
    }
}
