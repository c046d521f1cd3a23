package com.CalreZa.KLNEKit.TUN.Core

import functional.Thunk

/**
 * Holds no state; every invoke returns the same fixed text.
 */
class ReceiveIPv6DisabledLog : Thunk<String> {
    override fun invoke(): String = "Drop IPv6 packet because IPv6 is disabled"
}
