/*
 * Builds a log line naming the host and port a request came from.
 */
package com.CalreZa.KLNEKit.DNS

import di.Function0

class QueryRequestDataLog(
    private val host: String,
    private val port: Int,
) : Function0<String> {
    override fun invoke(): String {
        return "Receive DNS Request from $host:$port"
    }
}
