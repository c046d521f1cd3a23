/*
 * Builds on invoke a verbose note that an expired response was ignored, citing the server and the
 * transaction id from idNum().
 */
package com.CalreZa.KLNEKit.DNS

import functions.NoArgFunction

class ProcessUpstreamExpiredVerbose(private val fromServer: String, private val dnsObject: KLDNSObject) : NoArgFunction<String> {
    override fun invoke(): String {
        return "Ignoring expired DNS response from $fromServer (txid=${dnsObject.idNum()})"
    }
}
