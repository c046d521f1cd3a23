/*
 * Traces the start of an A-record lookup for host, made because IPv6 is judged dead.
 */
package com.CalreZa.KLNEKit.Tunnel

class KLTunnelDialNameOnIPv4InsteadLogDeveloper1(
    private val host: String,
    private val wanted: String
) : () -> String {

    override operator fun invoke(): String =
        "[RESOLVE] IPv6 is judged dead: looking $host up for an A record to dial instead of $wanted"
}
