package com.CalreZa.KLNEKit.TUN.Core

import functional.Thunk

/**
 * The version is printed as the raw integer passed in.
 */
class ReceivePacketVersionLog(private val version: Int) : Thunk<String> {
    override fun invoke(): String = "Unsupported TUN packet version: $version"
}
