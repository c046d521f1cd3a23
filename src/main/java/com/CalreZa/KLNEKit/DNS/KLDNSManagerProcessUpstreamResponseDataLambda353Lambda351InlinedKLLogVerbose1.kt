/*
 * Builds, on invoke, a verbose note that an upstream response carried no answer.
 */
package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.functions.Function0

class KLDNSManagerProcessUpstreamResponseDataLambda353Lambda351InlinedKLLogVerbose1(
    private val fromServer: String,
    private val activeRedirect: KLDNSManager.KLLocalRedirect
) : Function0<String> {

    /**
     * servers.size is read when invoke runs, not when this object is built.
     */
    override fun invoke() =
        "DNS response from " +
            "$fromServer had no answer; waiting for ${activeRedirect.servers.size}" +
            " other upstreams"
}
