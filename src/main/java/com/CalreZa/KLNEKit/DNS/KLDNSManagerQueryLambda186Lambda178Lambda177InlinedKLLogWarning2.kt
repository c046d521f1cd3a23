/*
 * Builds, on invoke, the same failure text as the Warning1 class, for a joined lookup whose
 * completion threw.
 */
package com.CalreZa.KLNEKit.DNS

import functions.Thunk

class KLDNSManagerQueryLambda186Lambda178Lambda177InlinedKLLogWarning2(
    private val lookupDomain: String,
    private val throwable: Throwable
) : Thunk<String> {

    override fun invoke() = "A joined DNS lookup's completion for $lookupDomain failed: $throwable"
}
