/*
 * Logs that a host is dialled on its A record instead of wanted. Only the host passes through
 * boundedString; address and wanted print unbounded.
 */
package com.CalreZa.KLNEKit.Tunnel

import com.CalreZa.KLNEKit.Manager.KLLogManager

class KLTunnelDialNameOnIPv4InsteadLambda51Lambda50LogVerbose1(
    private val host: String,
    private val address: String,
    private val wanted: String
) : () -> String {

    override operator fun invoke(): String =
        "IPv6 is judged dead: " +
            KLLogManager.boundedString(host, 253) +
            " is dialled on its A record $address instead of $wanted"
}
