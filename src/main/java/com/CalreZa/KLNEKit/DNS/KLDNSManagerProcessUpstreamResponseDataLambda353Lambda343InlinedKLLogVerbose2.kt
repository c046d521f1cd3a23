package com.CalreZa.KLNEKit.DNS

import functions.Thunk

class KLDNSManagerProcessUpstreamResponseDataLambda353Lambda343InlinedKLLogVerbose2(
    private val fromServer: String,
    private val dnsObject: KLDNSObject
) : Thunk<String> {

    /**
     * The txid comes from idNum, and the server name is printed without clipping.
     */
    override fun invoke() =
        "Ignoring expired DNS response from $fromServer (txid=${dnsObject.idNum()})"
}
