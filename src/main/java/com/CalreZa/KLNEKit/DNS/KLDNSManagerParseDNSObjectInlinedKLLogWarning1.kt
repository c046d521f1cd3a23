/*
 * Builds, on invoke, a warning naming a bad DNS packet's source and its exception.
 */
package com.CalreZa.KLNEKit.DNS

import functions.Thunk

class KLDNSManagerParseDNSObjectInlinedKLLogWarning1(
    private val source: String,
    private val exception: Exception
) : Thunk<String> {

    override fun invoke() = "Receive bad DNS packet from $source: $exception"
}
