/*
 * Builds the dropped-reply message on invoke; the source host goes through
 * KLLogManager.boundedString with a limit of 253, while the port is appended unchanged after a
 * colon.
 */
package com.CalreZa.KLNEKit.TUN.Core

import com.CalreZa.KLNEKit.Manager.KLLogManager

class DidReceiveNoDestinationLog(private val fromHost: String, private val fromPort: Int) :
    () -> String {
    override fun invoke(): String =
        "[UDP]Reply has no destination address, dropped src=" +
            KLLogManager.boundedString(fromHost, 253) + ":" + fromPort
}
