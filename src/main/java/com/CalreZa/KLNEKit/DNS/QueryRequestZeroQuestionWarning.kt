/*
 * Supplies a fixed warning for a DNS request that carries no question.
 */
package com.CalreZa.KLNEKit.DNS

import di.Function0

class QueryRequestZeroQuestionWarning : Function0<String> {
    override fun invoke(): String = "Receive bad DNS request - Zero Question"
}
