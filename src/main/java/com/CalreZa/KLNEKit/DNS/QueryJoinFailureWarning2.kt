/*
 * Yields the same text as QueryJoinFailureWarning1 but implements Function0 rather than
 * NoArgFunction.
 */
package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.functions.Function0

class QueryJoinFailureWarning2(private val lookupDomain: String, private val failure: Throwable) : Function0<String> {
    override fun invoke(): String {
        return "A joined DNS lookup's completion for $lookupDomain failed: $failure"
    }
}
