package com.CalreZa.KLNEKit.DNS

import functions.Thunk

/** Verbose: a DNS request was received from [host]:[port]. */
class QueryDNSRequestDataVerboseReceive(
    private val host: String,
    private val port: Int
) : Thunk<String> {
    /**
     * host and port are joined as host:port exactly as they were given.
     */
    override fun invoke(): String =
        "Receive DNS Request from $host:$port"
}
