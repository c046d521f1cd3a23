/*
 * Builds on invoke a verbose note that a response from an unexpected source was ignored, with its
 * txid.
 */
package com.CalreZa.KLNEKit.DNS

import functions.NoArgFunction

class ProcessUpstreamUnexpectedSourceVerbose(private val fromServer: String, private val dnsObject: KLDNSObject) : NoArgFunction<String> {
    override fun invoke(): String {
        return "Ignoring DNS response from unexpected source $fromServer (txid=${dnsObject.idNum()})"
    }
}
