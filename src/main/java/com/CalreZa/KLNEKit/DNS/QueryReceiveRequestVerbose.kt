/*
 * Builds on invoke a verbose note of an incoming DNS request, joining host and port with a colon.
 */
package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.functions.Function0

class QueryReceiveRequestVerbose(private val fromHost: String, private val fromPort: Int) : Function0<String> {
    override fun invoke(): String {
        return "Receive DNS request from $fromHost:$fromPort"
    }
}
