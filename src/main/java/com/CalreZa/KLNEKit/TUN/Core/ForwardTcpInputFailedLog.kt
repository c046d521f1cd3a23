package com.CalreZa.KLNEKit.TUN.Core

import functional.Thunk

/**
 * If e.message is null, the logged text ends with "null".
 */
class ForwardTcpInputFailedLog(private val e: Exception) : Thunk<String> {
    override fun invoke(): String =
        "TUN TCP backend inputPacket failed; packet dropped: ${e.message}"
}
