/*
 * Builds, on invoke, a verbose note that an expired DNS response was ignored, giving the server
 * and the idNum() transaction id.
 */
package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.functions.Function0

class KLDNSManagerProcessUpstreamResponseDataLambda353Lambda343InlinedKLLogVerbose2(
    private val fromServer: String,
    private val dnsObject: KLDNSObject
) : Function0<String> {

    override fun invoke() =
        "Ignoring expired DNS response from $fromServer (txid=${dnsObject.idNum()})"
}
