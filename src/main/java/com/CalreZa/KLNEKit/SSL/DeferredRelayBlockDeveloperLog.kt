/*
 * Gives a fixed developer log line saying server-bound HTTP/2 DATA waits behind an unwritten relay
 * block.
 */
package com.CalreZa.KLNEKit.SSL

internal class DeferredRelayBlockDeveloperLog : () -> String {
    override fun invoke(): String =
        "HTTP/2 DATA to=server deferred: the tunnel has a relay block still to write"
}
