/*
 * Has the same shape as Warning2 but covers REJECT, where the upstream is skipped. follow must be
 * a KLDNSFollowRoute.Policy, or the cast throws ClassCastException when invoke runs.
 */
package com.CalreZa.KLNEKit.DNS

class KLDNSManagerUdpUpstreamRouteKLLogWarning3(private val protocol: String, private val host: String, private val port: Int, private val follow: KLDNSManager.KLDNSFollowRoute) : () -> String {
                        override fun invoke(): String =
                            "${protocol} upstream $host:$port follows policy ${(follow as KLDNSManager.KLDNSFollowRoute.Policy).factory.name}, which cannot carry UDP; upstream skipped (udp-policy-not-supported-behaviour=REJECT)"
                    }
