package com.CalreZa.KLNEKit.TUN.Core

import functional.Thunk

/**
 * Holds no packet data, so the message carries no details.
 */
class ReceiveIPv4InvalidPacketLog : Thunk<String> {
    override fun invoke(): String = "Drop invalid IPv4 packet"
}
