/*
 * Builds on invoke a verbose note that a server's response had no answer, quoting servers.size of
 * the redirect as read at that moment.
 */
package com.CalreZa.KLNEKit.DNS

import functions.NoArgFunction

class ProcessUpstreamNoAnswerVerbose(private val fromServer: String, private val activeRedirect: KLDNSManager.KLLocalRedirect) : NoArgFunction<String> {
    override fun invoke(): String {
        return "DNS response from $fromServer had no answer; waiting for ${activeRedirect.servers.size} other upstreams"
    }
}
