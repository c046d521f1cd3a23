package com.CalreZa.KLNEKit.DNS

import functions.Thunk

class KLDNSManagerProcessUpstreamResponseDataLambda353Lambda343InlinedKLLogVerbose1(
    private val fromServer: String,
    private val dnsObject: KLDNSObject
) : Thunk<String> {

    /**
     * The server name is printed unclipped here, unlike in the warning messages.
     */
    override fun invoke() =
        "Ignoring DNS response from unexpected source $fromServer (txid=${dnsObject.idNum()})"
}
