/*
 * Builds on invoke a verbose note that no record exists for the lookup domain.
 */
package com.CalreZa.KLNEKit.DNS

import functions.NoArgFunction

class QueryNoRecordVerbose(private val lookupDomain: String) : NoArgFunction<String> {
    override fun invoke(): String {
        return "No record for $lookupDomain"
    }
}
