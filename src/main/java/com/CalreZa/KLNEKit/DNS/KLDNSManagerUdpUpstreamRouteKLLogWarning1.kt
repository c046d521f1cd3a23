/*
 * Warns that an upstream entry was skipped because its #proxy policy route cannot carry UDP. The
 * entry passes through redactedString with limit 96, while the policy name is printed unaltered.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager

class KLDNSManagerUdpUpstreamRouteKLLogWarning1(private val protocol: String, private val entry: String, private val route: KLDNSManager.KLUpstreamPolicyRoute) : () -> String {
                    override fun invoke(): String = "${protocol} upstream " + KLLogManager.redactedString(entry, 96) + ": #proxy policy ${route.policyName} cannot carry UDP; upstream skipped rather than sent directly"
                }
