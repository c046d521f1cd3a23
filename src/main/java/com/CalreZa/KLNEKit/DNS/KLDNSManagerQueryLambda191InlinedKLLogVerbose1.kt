/*
 * Builds, on invoke, a verbose note giving a DNS request's source host and port.
 */
package com.CalreZa.KLNEKit.DNS

import functions.Thunk

class KLDNSManagerQueryLambda191InlinedKLLogVerbose1(
    private val fromHost: String,
    private val fromPort: Int
) : Thunk<String> {

    override fun invoke() = "Receive DNS request from $fromHost:$fromPort"
}
