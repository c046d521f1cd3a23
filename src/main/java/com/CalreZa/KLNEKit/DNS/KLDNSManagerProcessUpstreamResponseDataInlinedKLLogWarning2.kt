/*
 * Builds, on invoke, a warning about a malformed upstream DNS response, naming the server through
 * boundedString with a limit of 160.
 */
package com.CalreZa.KLNEKit.DNS

import functions.Thunk
import com.CalreZa.KLNEKit.Manager.KLLogManager

class KLDNSManagerProcessUpstreamResponseDataInlinedKLLogWarning2(
    private val fromServer: String
) : Thunk<String> {

    override fun invoke() = "Ignoring malformed DNS response from " +
        KLLogManager.boundedString(fromServer, 160)
}
