/*
 * Builds on invoke a warning for an oversized response; only data.size appears, so a 70000-byte
 * array gives "(70000 bytes)".
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager
import functions.NoArgFunction

class ProcessUpstreamOversizedWarning(private val fromServer: String, private val data: ByteArray) : NoArgFunction<String> {
    override fun invoke(): String {
        return "Ignoring oversized DNS response from ${KLLogManager.boundedString(
            fromServer,
            160
        )} (${data.size} bytes)"
    }
}
