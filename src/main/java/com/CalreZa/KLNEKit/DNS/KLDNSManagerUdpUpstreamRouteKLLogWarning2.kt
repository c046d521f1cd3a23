/*
 * Reports a UDP upstream sent direct under the DIRECT behaviour. follow must be a
 * KLDNSFollowRoute.Policy: the cast inside invoke throws ClassCastException for any other subtype,
 * and only when invoked.
 */
package com.CalreZa.KLNEKit.DNS

class KLDNSManagerUdpUpstreamRouteKLLogWarning2(private val protocol: String, private val host: String, private val port: Int, private val follow: KLDNSManager.KLDNSFollowRoute) : () -> String {
                        override fun invoke(): String =
                            "${protocol} upstream $host:$port follows policy ${(follow as KLDNSManager.KLDNSFollowRoute.Policy).factory.name}, which cannot carry UDP; sent direct (udp-policy-not-supported-behaviour=DIRECT)"
                    }
