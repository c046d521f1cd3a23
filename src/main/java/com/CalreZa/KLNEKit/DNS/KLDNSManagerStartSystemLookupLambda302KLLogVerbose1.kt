/*
 * Reports a system lookup that gave no result while offline. The qname runs straight into the
 * parenthesized qtype with no space between them.
 */
package com.CalreZa.KLNEKit.DNS

class KLDNSManagerStartSystemLookupLambda302KLLogVerbose1(private val questionSnapshot: KLDNSQuestion) : () -> String {
                    override fun invoke(): String = "[SYS]No result" +
                        " for " + questionSnapshot.qname + "(" + questionSnapshot.qtype + ")" +
" with no network: a failure, not an answer"
                }
