/*
 * Builds on invoke a warning for a response whose question spelling differs from the one asked,
 * giving the server (bounded at 160) and the txid from idNum().
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager
import functions.NoArgFunction

class ProcessUpstreamNotSpelledWarning(private val fromServer: String, private val dnsObject: KLDNSObject) : NoArgFunction<String> {
    override fun invoke(): String {
        return "Ignoring a DNS response from ${KLLogManager.boundedString(
            fromServer,
            160
        )} that does not spell the question as it was asked (txid=${dnsObject.idNum()})"
    }
}
