/*
 * An empty policy name prints as "<default>", giving "#proxy=<default>".
 */
package com.CalreZa.KLNEKit.DNS

class KLDNSManagerUpstreamRouteForPolicyKLLogWarning1(private val name: String) : () -> String {
                override fun invoke(): String = "DNS upstream #proxy=${name.ifEmpty { "<default>" }} resolves to no usable outbound; upstream skipped"
            }
