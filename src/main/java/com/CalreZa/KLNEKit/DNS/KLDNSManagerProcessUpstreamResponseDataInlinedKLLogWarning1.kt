/*
 * Builds, when invoked, a warning about an oversized DNS response from an upstream server.
 */
package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.functions.Function0
import com.CalreZa.KLNEKit.Manager.KLLogManager

class KLDNSManagerProcessUpstreamResponseDataInlinedKLLogWarning1(
    private val fromServer: String,
    private val data: ByteArray
) : Function0<String> {

    /**
     * Only data.size is logged, and the server name passes through boundedString with a limit of
     * 160.
     */
    override fun invoke() = "Ignoring oversized DNS response from " +
        "${KLLogManager.boundedString(fromServer, 160)} (${data.size} bytes)"
}
