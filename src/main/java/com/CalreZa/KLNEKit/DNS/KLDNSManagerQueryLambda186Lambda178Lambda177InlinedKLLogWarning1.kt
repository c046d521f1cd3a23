/*
 * Builds, on invoke, a warning that completing a joined DNS lookup failed, with the name and the
 * throwable.
 */
package com.CalreZa.KLNEKit.DNS

import functions.Thunk

class KLDNSManagerQueryLambda186Lambda178Lambda177InlinedKLLogWarning1(
    private val lookupDomain: String,
    private val throwable: Throwable
) : Thunk<String> {

    override fun invoke() = "A joined DNS lookup's completion for $lookupDomain failed: $throwable"
}
