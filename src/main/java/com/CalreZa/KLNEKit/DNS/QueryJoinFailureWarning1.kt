/*
 * Builds on invoke a warning that a joined lookup's completion failed, inserting the throwable's
 * toString after the domain.
 */
package com.CalreZa.KLNEKit.DNS

import functions.NoArgFunction

class QueryJoinFailureWarning1(private val lookupDomain: String, private val failure: Throwable) : NoArgFunction<String> {
    override fun invoke(): String {
        return "A joined DNS lookup's completion for $lookupDomain failed: $failure"
    }
}
