/*
 * Builds, on invoke, a verbose note about a DNS response dropped because it came from an
 * unexpected source, tagged with its idNum() transaction id.
 */
package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.functions.Function0

class KLDNSManagerProcessUpstreamResponseDataLambda353Lambda343InlinedKLLogVerbose1(
    private val fromServer: String,
    private val dnsObject: KLDNSObject
) : Function0<String> {

    override fun invoke() =
        "Ignoring DNS response from unexpected source $fromServer (txid=${dnsObject.idNum()})"
}
