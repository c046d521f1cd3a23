package com.CalreZa.KLNEKit.TUN.Core

import functional.Thunk

/**
 * Holds no state; every invoke returns the same fixed text.
 */
class ForwardTcpRejectedLog : Thunk<String> {
    override fun invoke(): String =
        "TUN TCP backend rejected packet; packet dropped"
}
