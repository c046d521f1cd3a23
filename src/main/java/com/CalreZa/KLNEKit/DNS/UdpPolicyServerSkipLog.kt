/*
 * Lazily logs that a proxied upstream was skipped because qname is a policy server host.
 */
package com.CalreZa.KLNEKit.DNS

internal class UdpPolicyServerSkipLog(
    private val qname: String,
    private val protocol: String
) : (() -> String) {
    override fun invoke(): String =
        "$qname is a policy server host; proxied $protocol upstream skipped"
}
