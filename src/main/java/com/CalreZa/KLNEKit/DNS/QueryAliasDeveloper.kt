/*
 * Builds on invoke a developer note that the asked domain is looked up under another domain as an
 * alias.
 */
package com.CalreZa.KLNEKit.DNS

import functions.NoArgFunction

class QueryAliasDeveloper(private val askedDomain: String, private val lookupDomain: String) : NoArgFunction<String> {
    override fun invoke(): String {
        return "DNS query qname=$askedDomain is an alias of $lookupDomain"
    }
}
