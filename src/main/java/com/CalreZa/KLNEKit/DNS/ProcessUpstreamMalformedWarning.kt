/*
 * Builds on invoke a warning that a malformed response was ignored; it implements Function0
 * directly and bounds the server string at 160.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager
import kotlin.jvm.functions.Function0

class ProcessUpstreamMalformedWarning(private val fromServer: String) : Function0<String> {
    override fun invoke(): String {
        return "Ignoring malformed DNS response from ${KLLogManager.boundedString(
            fromServer,
            160
        )}"
    }
}
