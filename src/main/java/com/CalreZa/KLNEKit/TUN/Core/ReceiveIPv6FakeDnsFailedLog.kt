package com.CalreZa.KLNEKit.TUN.Core

import functional.Thunk

/**
 * A null exception message is rendered as the text "null".
 */
class ReceiveIPv6FakeDnsFailedLog(private val e: Exception) : Thunk<String> {
    override fun invoke(): String =
        "Failed to build fake DNS IPv6 response packet: ${e.message}"
}
