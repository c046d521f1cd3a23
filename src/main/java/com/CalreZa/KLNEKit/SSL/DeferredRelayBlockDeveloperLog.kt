package com.CalreZa.KLNEKit.SSL

import ci.a_2

internal class DeferredRelayBlockDeveloperLog : a_2 {
    /**
     * The text is fixed and carries no stream or byte details.
     */
    override fun invoke(): String =
        "HTTP/2 DATA to=server deferred: the tunnel has a relay block still to write"
}
