package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager
import functions.NoArgFunction

/**
 * Only the bounded server string is printed; nothing from the response body appears.
 */
class ProcessUpstreamMalformedWarning(private val fromServer: String) : NoArgFunction<String> {
    override fun invoke(): String {
        return "Ignoring malformed DNS response from ${KLLogManager.boundedString(
            fromServer,
            160
        )}"
    }
}
