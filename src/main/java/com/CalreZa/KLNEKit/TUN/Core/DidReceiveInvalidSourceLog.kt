/*
 * Builds the invalid-source message on invoke, passing the reply host through
 * KLLogManager.boundedString with a limit of 253.
 */
package com.CalreZa.KLNEKit.TUN.Core

import com.CalreZa.KLNEKit.Manager.KLLogManager

class DidReceiveInvalidSourceLog(private val fromHost: String) : () -> String {
    override fun invoke(): String =
        "UDP reply has invalid source address: " +
            KLLogManager.boundedString(fromHost, 253)
}
