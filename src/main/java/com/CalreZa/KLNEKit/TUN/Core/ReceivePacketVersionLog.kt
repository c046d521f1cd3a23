/*
 * Formats the unsupported-version message on invoke, so version 5 gives "Unsupported TUN packet
 * version: 5".
 */
package com.CalreZa.KLNEKit.TUN.Core

class ReceivePacketVersionLog(private val version: Int) : () -> String {
    override fun invoke(): String = "Unsupported TUN packet version: $version"
}
