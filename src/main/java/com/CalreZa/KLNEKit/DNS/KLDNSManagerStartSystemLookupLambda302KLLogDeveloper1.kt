/*
 * Lists the system-lookup addresses comma-separated after the name. An empty list leaves nothing
 * after the arrow.
 */
package com.CalreZa.KLNEKit.DNS

class KLDNSManagerStartSystemLookupLambda302KLLogDeveloper1(private val questionSnapshot: KLDNSQuestion, private val ips: List<String>) : () -> String {
                    override fun invoke(): String = "[SYS] ${questionSnapshot.qname} -> ${ips.joinToString(", ")}"
                }
