package com.CalreZa.KLNEKit.TUN.Core

import functional.Thunk

/**
 * A null exception message is rendered as the text "null".
 */
class ReceiveIPv4FakeDnsFailedLog(private val e: Exception) : Thunk<String> {
    override fun invoke(): String =
        "Failed to build fake DNS response packet: ${e.message}"
}
