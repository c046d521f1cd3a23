/*
 * Builds a developer note, naming the qname and protocol, that a proxied upstream was skipped for
 * a policy server host.
 */
package com.CalreZa.KLNEKit.DNS

class KLDNSManagerUdpUpstreamRouteKLLogDeveloper1(private val qname: String, private val protocol: String) : () -> String {
                        override fun invoke(): String =
"$qname is a policy server host; proxied $protocol upstream skipped"
                    }
