/*
 * Traces the fallback to dialling wanted as asked when no A record is available, showing the
 * lookup's success flag and how many addresses it returned.
 */
package com.CalreZa.KLNEKit.Tunnel

class KLTunnelDialNameOnIPv4InsteadLambda51Lambda50LogDeveloper2(
    private val host: String,
    private val success: Boolean,
    private val ips: List<*>,
    private val wanted: String
) : () -> String {

    override operator fun invoke(): String =
        "[RESOLVE] No A record to dial $host on (success=$success" +
            ", ${ips.size} address(es)); dialling $wanted as asked"
}
