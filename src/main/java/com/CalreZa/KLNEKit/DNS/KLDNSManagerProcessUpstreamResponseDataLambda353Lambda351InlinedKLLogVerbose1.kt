package com.CalreZa.KLNEKit.DNS

import functions.Thunk

class KLDNSManagerProcessUpstreamResponseDataLambda353Lambda351InlinedKLLogVerbose1(
    private val fromServer: String,
    private val activeRedirect: KLDNSManager.KLLocalRedirect
) : Thunk<String> {

    /**
     * The count is the size of the redirect's whole servers list when invoke runs.
     */
    override fun invoke() =
        "DNS response from " +
            "$fromServer had no answer; waiting for ${activeRedirect.servers.size}" +
            " other upstreams"
}
