package com.CalreZa.KLNEKit.DNS

import functions.NoArgFunction

/**
 * Host and port are joined as host:port, with no brackets added.
 */
class QueryReceiveRequestVerbose(private val fromHost: String, private val fromPort: Int) : NoArgFunction<String> {
    override fun invoke(): String {
        return "Receive DNS request from $fromHost:$fromPort"
    }
}
