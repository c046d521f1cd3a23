/*
 * Prefers the error's cause over the error itself in the message. A null error yields just "DNS
 * UDP server close".
 */
package com.CalreZa.KLNEKit.DNS

class KLDNSManagerUdpListenerDidCloseKLLogWarning1(private val error: Error?) : () -> String {
                override fun invoke(): String {
                    val failure = error?.cause ?: error
                    return "DNS UDP server close" +
                        (failure?.let { ": $it" } ?: "")
                }
            }
