/*
 * Builds, on invoke, a warning about a DNS response whose question is not spelled as it was sent,
 * giving the bounded server name and idNum().
 */
package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.functions.Function0
import com.CalreZa.KLNEKit.Manager.KLLogManager

class KLDNSManagerProcessUpstreamResponseDataLambda353Lambda343InlinedKLLogWarning2(
    private val fromServer: String,
    private val dnsObject: KLDNSObject
) : Function0<String> {

    override fun invoke() =
        "Ignoring a DNS response from ${KLLogManager.boundedString(fromServer, 160)}" +
            " that does not spell the question as it was asked (txid=${dnsObject.idNum()})"
}
